/*
 * Client side of a content provider whose authority is the package name plus a fixed suffix. Every
 * request here goes through call, which sends a method name with a Bundle, turns error replies
 * into exceptions and clears cached preferences after any call other than a preference read.
 * store, session and api put JSON text into that Bundle and parse the reply's json field. The
 * owner flag decides whether settings are read from local SharedPreferences or through the
 * provider-backed ProxyPreferences.
 */
package com.lorbetro.stability;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProxyBridge {
    static volatile boolean owner;

    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".proxy-state");
    }

    static Bundle call(Context context, String method, Bundle extras) throws Exception {
        // An unstable client is used, so a crash of the provider process does not also kill this
        // process.
        ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(uri(context));
        if (client == null) throw new IOException("VPN 状态服务暂时不可用");
        try {
            Bundle result = client.call(method, null, extras == null ? new Bundle() : extras);
            // Any call other than a preference read may have changed state on the other side, so
            // every cached preference map is cleared. This runs before the reply is checked, so it
            // also happens on error replies.
            if (!method.equals("prefs.read")) ProxyPreferences.invalidateAll();
            if (result == null) throw new IOException("VPN 状态服务没有响应");
            // A reply carrying http_status becomes a Failure with that status, a code defaulting
            // to unavailable and a request id defaulting to empty. This check wins over a plain
            // error key.
            if (result.containsKey("http_status")) throw new HttpBusinessApi.Failure(result.getInt("http_status"), result.getString("code", "unavailable"), result.getString("request_id", ""));
            if (result.containsKey("error")) throw new IOException(result.getString("error"));
            return result;
        } finally {
            // From API 24 the client is AutoCloseable and is closed through ResourceCloser; older
            // releases call release directly.
            if (Build.VERSION.SDK_INT >= 24) ResourceCloser.close(client);
            else client.release();
        }
    }

    static Object store(Context context, String name, Object... values) {
        try {
            Bundle request = new Bundle();
            request.putString("name", name);
            // Arguments travel as one JSON array string, and the answer is the value field of the
            // returned json. Any failure, including a missing field, is rethrown unchecked.
            request.putString("args", new JSONArray(Arrays.asList(values)).toString());
            Bundle response = call(context, "store", request);
            return new JSONObject(response.getString("json")).get("value");
        } catch (Exception e) {
            throw new IllegalStateException("VPN 状态同步失败", e);
        }
    }

    static JSONObject session(Context context, String method, JSONObject request) throws Exception {
        Bundle payload = new Bundle();
        payload.putString("name", method);
        payload.putString("json", request == null ? "{}" : request.toString());
        return new JSONObject(call(context, "session", payload).getString("json"));
    }

    static JSONObject api(Context context, String base, String operation, String method, String path, JSONObject body) throws Exception {
        Bundle request = new Bundle();
        request.putString("base", base);
        request.putString("operation", operation);
        request.putString("method", method);
        request.putString("path", path);
        request.putString("json", body.toString());
        return new JSONObject(call(context, "api", request).getString("json"));
    }

    static SharedPreferences preferences(Context context, String name) {
        return owner ? context.getSharedPreferences(name, Context.MODE_PRIVATE) : ProxyPreferences.get(context, name);
    }

    /**
     * Only String, Boolean, Integer, Long, Float and Set entries are copied; any other type is
     * dropped. Sets go out as string array lists, which ProxyPreferences turns back into sets on
     * read.
     */
    static Bundle bundle(Map<String, ?> values) {
        Bundle result = new Bundle();
        for (Map.Entry<String, ?> item : values.entrySet()) {
            Object value = item.getValue();
            String key = item.getKey();
            if (value instanceof String) result.putString(key, (String) value);
            else if (value instanceof Boolean) result.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) result.putInt(key, (Integer) value);
            else if (value instanceof Long) result.putLong(key, (Long) value);
            else if (value instanceof Float) result.putFloat(key, (Float) value);
            else if (value instanceof Set) result.putStringArrayList(key, new ArrayList<>((Set<String>) value));
        }
        return result;
    }
}
