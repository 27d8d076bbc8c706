/*
 * Supplies the client id, brand and model sent as device metadata. The id comes from the session
 * store first. When that is empty, ANDROID_ID is read and trimmed, and if it is 1 to 128
 * characters long it is stored so later calls reuse it.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

final class DeviceIdentity {
    static JSONObject metadata(Context application, BusinessSession store) throws Exception {
        String client = store.string("client_id");
        if (client.isEmpty()) {
            try {
                client = Settings.Secure.getString(
                    application.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                );
            } catch (Exception ignored) {
                client = "";
            }
            // A null or failed read leaves the id empty, and an empty id is sent without being
            // stored.
            client = client == null ? "" : client.trim();
            if (client.length() > 128) {
                client = "";
            }
            if (!client.isEmpty()) {
                store.merge(ApiCatalog.object("client_id", client));
            }
        }
        return ApiCatalog.object(
            "client_id", client,
            "brand", Build.BRAND,
            "alias", Build.MODEL
        );
    }
}
