package com.lorbetro.stability;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API session: tokens, device identity, installation secret and tunnel/purchase keys. The
 * owner process keeps it in a sealed file (SecureLogFile); every other process reaches it through
 * ProxyBridge.session, which ProxyStateProvider serves from the owner. The "business-session"
 * preferences (base_url, logged_in, regions_cache) are kept apart and survive clear().
 * Failures surface as unchecked IllegalStateException, as ProxyBridge.store does.
 */
final class BusinessSession {
    private static BusinessSession instance;
    private final Context context;
    private final SecureLogFile file;
    /** Loaded on the first owner call; null until then. */
    private JSONObject values;

    static synchronized BusinessSession get(Context context) {
        // Holds the application context so the singleton never keeps an activity alive.
        if (instance == null) instance = new BusinessSession(context.getApplicationContext());
        return instance;
    }

    private BusinessSession(Context app) {
        context = app;
        file = new SecureLogFile(app, "business-session-v2.bin");
    }

    /** "" when the key is absent. */
    String string(String key) {
        return snapshot().optString(key, "");
    }

    /** A copy, so callers cannot change the stored values. */
    JSONObject snapshot() {
        if (!ProxyBridge.owner) return remote("snapshot", null);
        synchronized (this) {
            return copy();
        }
    }

    void merge(JSONObject update) {
        if (!ProxyBridge.owner) { remote("merge", update); return; }
        synchronized (this) {
            JSONObject next = copy();
            try {
                Iterator<String> keys = update.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    next.put(key, update.get(key));
                }
            } catch (Exception error) {
                throw new IllegalStateException("会话保存失败", error);
            }
            save(next);
        }
    }

    void remove(String... keys) {
        if (!ProxyBridge.owner) {
            JSONArray list = new JSONArray();
            for (String key : keys) list.put(key);
            remote("remove", ApiCatalog.object("keys", list));
            return;
        }
        synchronized (this) {
            JSONObject next = copy();
            for (String key : keys) next.remove(key);
            save(next);
        }
    }

    /** Drops every session value; the "business-session" preferences are left alone. */
    void clear() {
        if (!ProxyBridge.owner) { remote("clear", null); return; }
        synchronized (this) {
            file.delete();
            values = new JSONObject();
        }
    }

    /** A missing or unreadable file starts an empty session. */
    private JSONObject loaded() {
        if (values == null) {
            try {
                values = file.read();
            } catch (Exception ignored) {
                values = new JSONObject();
            }
        }
        return values;
    }

    private JSONObject copy() {
        try {
            return new JSONObject(loaded().toString());
        } catch (Exception error) {
            throw new IllegalStateException("会话读取失败", error);
        }
    }

    /** The file is written first, so memory never holds values that did not reach disk. */
    private void save(JSONObject next) {
        try {
            file.write(next);
        } catch (Exception error) {
            throw new IllegalStateException("会话保存失败", error);
        }
        values = next;
    }

    private JSONObject remote(String method, JSONObject request) {
        try {
            return ProxyBridge.session(context, method, request);
        } catch (Exception error) {
            throw new IllegalStateException("会话同步失败", error);
        }
    }
}
