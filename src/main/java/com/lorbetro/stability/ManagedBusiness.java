/*
 * Obtains and releases a tunnel session from a business HTTP service, keeping the session id,
 * request key, core config and lease expiry in the stored session between calls. prepare creates a
 * session or refreshes credentials for the stored one, and close deletes it on the server before
 * clearing those keys. managedOnly reads a flag from a bundled asset, and enabled checks for a
 * stored base URL.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

final class ManagedBusiness {
    /**
     * Cached after the first lookup, including the false set on any read or parse error, so the
     * asset is read at most once per process.
     */
    private static Boolean managedOnly;

    static synchronized boolean managedOnly(Context context) {
        if (managedOnly == null) {
            try (InputStream input = context.getAssets().open("business-default.json")) {
                managedOnly = new JSONObject(SessionStore.read(input, 4096)).optBoolean("managed_only", false);
            } catch (Exception ignored) {
                managedOnly = false;
            }
        }
        return managedOnly;
    }

    static boolean enabled(Context context) {
        return !ProxyBridge.preferences(context, "business-session").getString("base_url", "").isEmpty();
    }

    static JSONObject prepare(Context context) throws Exception {
        String country = ProxyBridge.preferences(context, "settings").getString("selected_country", "");
        return prepare(context, country);
    }

    static JSONObject prepare(Context context, String country) throws Exception {
        BusinessSession session = BusinessSession.get(context);
        SharedPreferences prefs = ProxyBridge.preferences(context, "business-session");
        HttpBusinessApi api = new HttpBusinessApi(context, new ApiCatalog(context), prefs.getString("base_url", ""));
        // The request key persists across calls, so repeated prepares send the same key until a
        // rotation replaces it.
        String requestKey = session.string("tunnel_request_key");
        if (requestKey.isEmpty()) {
            requestKey = UUID.randomUUID().toString();
            session.merge(ApiCatalog.object("tunnel_request_key", requestKey));
        }
        String id = session.string("tunnel_session_id");
        JSONObject body = ApiCatalog.object("request_key", requestKey);
        // A null country, an empty code or "00" sends no country_code.
        String code = country == null ? "" : RegionCatalog.code(country);
        if (!code.isEmpty() && !code.equals("00")) {
            body.put("country_code", code);
        }
        JSONObject response;
        try {
            response = api.endpoint("POST", id.isEmpty() ? "api/app/v1/tunnel-sessions" : "api/app/v1/tunnel-sessions/" + id + "/credentials", body);
        } catch (HttpBusinessApi.Failure failure) {
            // Only these two codes start over with a fresh key and a new session; any other code,
            // and a failure of the retry itself, propagates.
            if (failure.code.equals("session_rotation_required") || failure.code.equals("session_revoked")) {
                requestKey = UUID.randomUUID().toString();
                session.merge(ApiCatalog.object("tunnel_request_key", requestKey));
                body.put("request_key", requestKey);
                response = api.endpoint("POST", "api/app/v1/tunnel-sessions", body);
            } else {
                throw failure;
            }
        }
        // All three values are read before merge runs, so a response lacking any of them throws
        // and leaves the stored session untouched.
        session.merge(ApiCatalog.object(
                "tunnel_session_id", response.getString("id"),
                "tunnel_config", response.getJSONObject("core_config").toString(),
                "tunnel_expires_at", response.getLong("lease_expires_at")));
        return response;
    }

    static void close(Context context) throws Exception {
        BusinessSession session = BusinessSession.get(context);
        String id = session.string("tunnel_session_id");
        if (id.isEmpty()) {
            return;
        }
        SharedPreferences prefs = ProxyBridge.preferences(context, "business-session");
        new HttpBusinessApi(context, new ApiCatalog(context), prefs.getString("base_url", ""))
                .endpoint("DELETE", "api/app/v1/tunnel-sessions/" + id, new JSONObject());
        // Cleared only after the DELETE returns; if it throws, the stored session stays for a
        // later attempt.
        session.remove("tunnel_session_id", "tunnel_request_key", "tunnel_config", "tunnel_expires_at");
    }

}
