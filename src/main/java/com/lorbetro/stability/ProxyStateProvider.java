/*
 * Serves one app's cross-process state over ContentProvider.call: a method name picks a
 * SharedPreferences namespace read or write, a SessionStore or BusinessSession operation, an
 * HttpBusinessApi request, a diagnostics action or a process identity report, and the reply
 * travels back in a Bundle. Only callers running under this process's UID are served. onCreate
 * hooks every listed preference namespace so that a change is announced as a content URI
 * notification, which lets other processes refresh. Failures inside call are folded into the reply
 * bundle instead of being thrown. The query, insert, update and delete entry points are not
 * supported.
 */
package com.lorbetro.stability;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProxyStateProvider extends ContentProvider {
    /**
     * Allow-list of SharedPreferences files exposed through prefs.read and prefs.write; any other
     * name is refused.
     */
    private static final List<String> namespaces =
            Arrays.asList("settings", "business-session", "business-local", "api-transport");
    /**
     * Holds the listeners strongly because SharedPreferences keeps registered listeners only
     * weakly; without this list they could be collected and notifications would stop.
     */
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> preferenceObservers =
            new ArrayList<>();

    @Override
    public boolean onCreate() {
        ProxyBridge.owner = true;
        for (String namespace : namespaces) {
            // On any key change the listener notifies the URI from ProxyBridge.uri extended with
            // /prefs/<namespace>, for example .../prefs/settings; the changed key itself is not
            // part of the URI.
            SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (preferences, key) -> getContext().getContentResolver().notifyChange(
                            ProxyBridge.uri(getContext()).buildUpon().appendPath("prefs").appendPath(namespace).build(),
                            null);
            getContext().getSharedPreferences(namespace, Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(listener);
            preferenceObservers.add(listener);
        }
        return true;
    }

    @Override
    public Bundle call(
            String method, String unused,
            Bundle argument) {
        // The UID check sits outside the try block, so a foreign caller gets a thrown
        // SecurityException, while every later failure comes back as bundle fields.
        if (Binder.getCallingUid() != android.os.Process.myUid())
            throw new SecurityException("Private VPN state");
        // Runs for each accepted call before the method is parsed, so it also runs for calls that
        // fail afterwards.
        SelectionDiagnostics.flushPending(getContext());
        Bundle out = new Bundle();
        try {
            if (method.startsWith("prefs.")) {
                String namespace = argument.getString("name", "");
                // This SecurityException is inside the try, so the caller sees it as an error
                // entry such as "SecurityException: Unknown preference namespace" rather than an
                // exception.
                if (!namespaces.contains(namespace)) throw new SecurityException("Unknown preference namespace");
                SharedPreferences preferences =
                        getContext().getSharedPreferences(namespace, Context.MODE_PRIVATE);
                if (method.equals("prefs.read")) {
                    out.putBundle("values", ProxyBridge.bundle(preferences.getAll()));
                    return out;
                }
                if (!method.equals("prefs.write")) throw new IllegalArgumentException("Unknown preference method");
                SharedPreferences.Editor editor = preferences.edit();
                // clear, removed and values all go into one editor and land in a single commit;
                // the keys "removed" and "values" must be present even when empty, otherwise the
                // loop fails and nothing is committed.
                if (argument.getBoolean("clear")) editor.clear();
                for (String key : argument.getStringArrayList("removed")) editor.remove(key);
                Bundle values = argument.getBundle("values");
                for (String key : values.keySet()) {
                    // Each bundle value maps to the matching typed put, and an ArrayList becomes a
                    // string set; any other type, such as a Double, aborts the whole write before
                    // commit.
                    Object value = values.get(key);
                    if (value instanceof String) editor.putString(key, (String) value);
                    else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                    else if (value instanceof Long) editor.putLong(key, (Long) value);
                    else if (value instanceof Float) editor.putFloat(key, (Float) value);
                    else if (value instanceof ArrayList) editor.putStringSet(key, new HashSet<>((ArrayList<String>) value));
                    else throw new IllegalArgumentException("Unsupported preference value");
                }
                // commit writes synchronously, so ok reports whether the change reached storage
                // before the reply is sent.
                out.putBoolean("ok", editor.commit());
                return out;
            }
            // Operations with no return value leave this as JSONObject.NULL, which the shared
            // wrapper at the end turns into {"value":null}.
            Object result = JSONObject.NULL;
            // Store arguments arrive as a JSON array string under args, defaulting to an empty
            // array; store maps positions to parameters.
            if (method.equals("store"))
                result = store(
                        argument.getString("name"), new JSONArray(argument.getString("args", "[]")));
            else if (method.equals("session")) {
                // Session replies skip the value wrapper: json carries the snapshot text, or "{}"
                // for merge, remove and clear, which do not set result.
                BusinessSession session = BusinessSession.get(getContext());
                JSONObject payload = new JSONObject(argument.getString("json", "{}"));
                switch (argument.getString("name", "")) {
                    case "snapshot":
                        result = session.snapshot();
                        break;
                    case "merge":
                        session.merge(payload);
                        break;
                    case "remove":
                        // remove expects a payload like {"keys":["a","b"]}, converted to a String
                        // array for BusinessSession.remove.
                        JSONArray keys = payload.getJSONArray("keys");
                        String[] values = new String[keys.length()];
                        for (int i = 0; i < values.length; i++) values[i] = keys.getString(i);
                        session.remove(values);
                        break;
                    case "clear":
                        session.clear();
                        break;
                    default: throw new IllegalArgumentException("Unknown session method");
                }
                out.putString("json", result != JSONObject.NULL ? result.toString() : "{}");
                return out;
            } else if (method.equals("api")) {
                // A new HttpBusinessApi is built for every call using the caller's base. With an
                // empty or missing operation the request goes to the raw method and path;
                // otherwise the named operation is called, and its result is returned unwrapped
                // under json.
                HttpBusinessApi api = new HttpBusinessApi(
                        getContext(), new ApiCatalog(getContext()), argument.getString("base"));
                JSONObject body = new JSONObject(argument.getString("json", "{}"));
                result = argument.getString("operation", "").isEmpty()
                                ? api.endpoint(
                                        argument.getString("method"), argument.getString("path"), body)
                                : api.call(argument.getString("operation"), body);
                out.putString("json", result.toString());
                return out;
            } else if (method.equals("diagnostics")) {
                ClientDiagnostics diagnostics = ClientDiagnostics.get(getContext());
                // selection_failures is answered with an empty bundle and no action beyond the
                // flushPending already done above.
                if ("selection_failures".equals(argument.getString("name")))
                    return out;
                if ("snapshot".equals(argument.getString("name"))) {
                    out.putString("json", diagnostics.snapshot().toString());
                    return out;
                }
                if ("manual".equals(argument.getString("name"))) {
                    out.putString("json", LogReport.collect(getContext()).toString());
                    return out;
                }
                if ("evidence".equals(argument.getString("name"))) {
                    ClientEvidence.get(getContext()).append(new JSONObject(argument.getString("json")));
                    return out;
                }
                if ("record".equals(argument.getString("name"))) {
                    JSONObject event = new JSONObject(argument.getString("json"));
                    // operation, stage, outcome, error_code and duration_ms are required and fail
                    // the call when absent; request_id and http_status fall back to empty text and
                    // 0.
                    diagnostics.record(
                            event.getString("operation"), event.getString("stage"),
                            event.getString("outcome"), event.getString("error_code"),
                            event.getLong("duration_ms"), event.optString("request_id"),
                            event.optInt("http_status"));
                    return out;
                }
                // flush is the only diagnostics action that continues to the shared wrapper below,
                // so it replies {"value":null}.
                if (!"flush".equals(argument.getString("name")))
                    throw new IllegalArgumentException("Unknown diagnostics method");
                diagnostics.flush();
            } else if (method.equals("identity"))
                result = new JSONObject()
                                 .put("pid", android.os.Process.myPid())
                                 .put("uid", android.os.Process.myUid())
                                 .put("process", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                                         ? Application.getProcessName()
                                                         : "proxy");
            else throw new IllegalArgumentException("Unknown IPC method");
            // Store results, diagnostics flush and identity share this wrapper; identity, for
            // instance, yields {"value":{"pid":…,"uid":…,"process":…}}, where process is the real
            // process name from API 28 onward and the literal proxy before that.
            out.putString("json", new JSONObject().put("value", result).toString());
        } catch (HttpBusinessApi.Failure failure) {
            // API failures return http_status, code and request_id with no json or error key, so
            // callers can tell a server rejection from a local error.
            out.putInt("http_status", failure.status);
            out.putString("code", failure.code);
            out.putString("request_id", failure.requestID);
        } catch (Exception error) {
            // Any other failure becomes one text field of class name and message, for example
            // "IllegalArgumentException: Unknown IPC method".
            out.putString("error", error.getClass().getSimpleName() + ": " + error.getMessage());
        }
        return out;
    }

    /**
     * Runs a SessionStore method chosen by name with positional JSON arguments. Methods without a
     * result return JSONObject.NULL.
     */
    private Object store(String name, JSONArray args) throws Exception {
        SessionStore store = SessionStore.get(getContext());
        switch (name) {
            case "snapshot": return store.snapshot();
            case "homeNotified": store.homeNotified(); break;
            // text and bool turn missing or JSON-null positions into null, so ["a"] calls
            // readConfig("a", null, null); positions read with getString are required.
            case "readConfig": return store.readConfig(text(args, 0), bool(args, 1), text(args, 2));
            case "readPreparedConfig":
                return store.readPreparedConfig(
                        args.getString(0), text(args, 1), bool(args, 2), text(args, 3));
            case "applyPreparedSelection":
                store.applyPreparedSelection(
                        args.getString(0), text(args, 1), bool(args, 2), text(args, 3));
                break;
            case "lines": return store.lines();
            case "lineLabel": return store.lineLabel();
            case "selectLine": store.selectLine(args.getString(0)); break;
            case "applySelection":
                store.applySelection(text(args, 0), bool(args, 1), text(args, 2));
                break;
            case "reconcileRegions":
                store.reconcileRegions(args.getJSONArray(0));
                break;
            case "selectionResult":
                store.selectionResult(
                        args.getString(0), args.getString(1), args.getString(2),
                        args.getString(3), bool(args, 4));
                break;
            case "globalProxy":
                // With no arguments globalProxy is read and its value returned; with one boolean
                // it is set and the call returns JSONObject.NULL.
                if (args.length() == 0) return store.globalProxy();
                store.globalProxy(args.getBoolean(0));
                break;
            case "importConfig": store.importConfig(args.getString(0)); break;
            case "configure": store.configure(args.getString(0)); break;
            case "phase": store.phase(args.getString(0), args.getString(1)); break;
            case "error": store.error(args.getString(0)); break;
            case "log": store.log(args.getString(0), args.getString(1)); break;
            case "clearLogs": store.clearLogs(); break;
            case "persist": store.persist(); break;
            default: throw new IllegalArgumentException("Unknown store method");
        }
        return JSONObject.NULL;
    }

    private Boolean bool(JSONArray args, int i) throws Exception {
        // isNull is also true past the end of the array, so a short argument list reads as null
        // rather than failing.
        return args.isNull(i) ? null : args.getBoolean(i);
    }

    private String text(JSONArray args, int i) {
        // optString converts a non-string value to its text, so a number 5 becomes "5".
        return args.isNull(i) ? null : args.optString(i, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only call is served; the table-style entry points all throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(
            Uri uri, String[] projection, String selection,
            String[] selectionArguments, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri, ContentValues values, String selection,
            String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }
}
