package com.lorbetro.stability;

import org.json.JSONObject;

/** The business backend as the screens call it: HttpBusinessApi, or UnconfiguredBusinessApi. */
interface BusinessApi {
    String mode();

    JSONObject call(String operation, JSONObject params) throws Exception;
}
