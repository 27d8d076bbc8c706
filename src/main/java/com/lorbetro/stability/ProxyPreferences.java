/*
 * Implements SharedPreferences over the proxy-state content provider, with one instance per file
 * name for the whole process. Reads fetch the whole file in one prefs.read call and serve later
 * gets from an immutable cache. That cache is cleared by invalidateAll, by a commit, or by a
 * change notice on the file's prefs URI. Edits are gathered locally and sent in one prefs.write
 * call. Listeners hear about every key present before or after a change, not only the keys that
 * changed.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ProxyPreferences implements SharedPreferences {
    /**
     * Keyed by file name alone; the first context given for a name is the one its instance keeps.
     */
    private static final Map<String, ProxyPreferences> instances = new HashMap<>();

    static synchronized ProxyPreferences get(Context context, String name) {
        ProxyPreferences value = instances.get(name);
        if (value == null) {
            value = new ProxyPreferences(context.getApplicationContext(), name);
            instances.put(name, value);
        }
        return value;
    }

    static synchronized void invalidateAll() {
        // Nulling the field is enough, since the next read on each instance fetches again from the
        // provider.
        for (ProxyPreferences value : instances.values()) value.cache = null;
    }

    private final Context context;
    private final String name;
    private final Set<OnSharedPreferenceChangeListener> listeners = new HashSet<>();
    private volatile Map<String, Object> cache;

    private ProxyPreferences(Context context, String name) {
        this.context = context;
        this.name = name;
        // Only this file's exact URI is watched (no descendants), and notices arrive on the main
        // thread.
        context.getContentResolver().registerContentObserver(
                ProxyBridge.uri(context).buildUpon().appendPath("prefs").appendPath(name).build(), false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override public void onChange(boolean selfChange) {
                        // The old map is kept so keys removed by the change are still reported.
                        Map<String, Object> previous = cache;
                        cache = null;
                        Set<OnSharedPreferenceChangeListener> current;
                        synchronized (listeners) {
                            // Listeners are copied under the lock so one can register or
                            // unregister during the callbacks.
                            current = new HashSet<>(listeners);
                        }
                        if (current.isEmpty()) return;
                        // all() fetches the new contents at once. Example: previous keys {a, b}
                        // and new keys {b, c} notify each listener for a, b and c.
                        HashSet<String> names = new HashSet<>(all().keySet());
                        if (previous != null) names.addAll(previous.keySet());
                        for (OnSharedPreferenceChangeListener listener : current) {
                            for (String key : names) listener.onSharedPreferenceChanged(ProxyPreferences.this, key);
                        }
                    }
                });
    }

    private Map<String, Object> all() {
        Map<String, Object> current = cache;
        if (current != null) return current;
        try {
            Bundle request = new Bundle();
            request.putString("name", name);
            Bundle values = ProxyBridge.call(context, "prefs.read", request).getBundle("values");
            Map<String, Object> result = new HashMap<>();
            for (String key : values.keySet()) {
                Object value = values.get(key);
                // Sets arrive as ArrayLists because ProxyBridge.bundle sends them that way, and
                // are turned back into unmodifiable sets.
                if (value instanceof ArrayList) value = Collections.unmodifiableSet(new HashSet<>((ArrayList<String>) value));
                result.put(key, value);
            }
            // There is no lock here, so concurrent readers with an empty cache may each fetch, and
            // the last write wins.
            cache = Collections.unmodifiableMap(result);
            return cache;
        } catch (Exception e) {
            throw new IllegalStateException("读取 VPN 设置失败", e);
        }
    }

    /**
     * getAll returns a mutable copy. The typed getters cast the cached value, so a key of another
     * type throws ClassCastException instead of giving the fallback.
     */
    @Override public Map<String, ?> getAll() { return new HashMap<>(all()); }
    @Override public String getString(String key, String fallback) { Object value = all().get(key); return value == null ? fallback : (String) value; }
    @Override public Set<String> getStringSet(String key, Set<String> fallback) { Object value = all().get(key); return value == null ? fallback : (Set<String>) value; }
    @Override public int getInt(String key, int fallback) { Object value = all().get(key); return value == null ? fallback : (Integer) value; }
    @Override public long getLong(String key, long fallback) { Object value = all().get(key); return value == null ? fallback : (Long) value; }
    @Override public float getFloat(String key, float fallback) { Object value = all().get(key); return value == null ? fallback : (Float) value; }
    @Override public boolean getBoolean(String key, boolean fallback) { Object value = all().get(key); return value == null ? fallback : (Boolean) value; }
    @Override public boolean contains(String key) { return all().containsKey(key); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) { listeners.add(listener); }
    }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) { listeners.remove(listener); }
    }

    @Override public Editor edit() {
        return new Editor() {
            final Map<String, Object> values = new HashMap<>();
            final ArrayList<String> removed = new ArrayList<>();
            boolean clear;

            private Editor put(String key, Object value) {
                // A null value turns the put into a remove of that key.
                if (value == null) return remove(key);
                values.put(key, value);
                // A put cancels an earlier remove of the same key, so the key is sent only in
                // values.
                removed.remove(key);
                return this;
            }
            @Override public Editor putString(String key, String value) { return put(key, value); }
            // The set is copied so later changes by the caller do not alter the pending edit.
            @Override public Editor putStringSet(String key, Set<String> value) { return put(key, value == null ? null : new HashSet<>(value)); }
            @Override public Editor putInt(String key, int value) { return put(key, value); }
            @Override public Editor putLong(String key, long value) { return put(key, value); }
            @Override public Editor putFloat(String key, float value) { return put(key, value); }
            @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }
            @Override public Editor remove(String key) { values.remove(key); if (!removed.contains(key)) removed.add(key); return this; }
            // clear only sets a flag sent with the puts and removals in commit. It keeps entries
            // already put in this editor.
            @Override public Editor clear() { clear = true; return this; }
            @Override public boolean commit() {
                try {
                    Bundle request = new Bundle();
                    request.putString("name", name);
                    request.putBundle("values", ProxyBridge.bundle(values));
                    request.putStringArrayList("removed", removed);
                    request.putBoolean("clear", clear);
                    // Blocks on the provider call, and a failure is rethrown unchecked rather than
                    // returned as false. call has already cleared every cache for this write, and
                    // clearing here repeats that for this instance.
                    boolean ok = ProxyBridge.call(context, "prefs.write", request).getBoolean("ok");
                    cache = null;
                    return ok;
                } catch (Exception e) {
                    throw new IllegalStateException("保存 VPN 设置失败", e);
                }
            }
            // apply does the same blocking write as commit and discards its result.
            @Override public void apply() { commit(); }
        };
    }
}
