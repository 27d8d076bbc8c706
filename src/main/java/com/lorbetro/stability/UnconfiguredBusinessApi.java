/*
 * Reports mode "unconfigured" and fails every `call` with an `IOException` asking for an HTTPS
 * backend address and login.
 */
package com.lorbetro.stability;

import java.io.IOException;

import org.json.JSONObject;

final class UnconfiguredBusinessApi implements BusinessApi {
    @Override public String mode() { return "unconfigured"; }

    @Override public JSONObject call(String endpoint, JSONObject payload) throws IOException {
        throw new IOException("请先配置自建后台的 HTTPS 地址并登录");
    }
}
