/*
 * Records diagnostics for switching a selection, which is either a mode or a country. fields()
 * builds a whitelisted JSON record. event() emits progress records, and failure() routes failure
 * records. When ProxyBridge.owner is false, failure() appends the record to a file queue of at
 * most 8 rows and asks ProxyBridge to run "diagnostics". Where owner is true, flushPending()
 * drains that queue into ClientEvidence and ClientDiagnostics and deletes it. Both queue
 * operations hold the class monitor and a file lock on the same lock file. message() turns an
 * error into user-facing text, optionally followed by a short record number.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SelectionDiagnostics {
    /**
     * Only values with an expected shape are kept. The id must be UUID-shaped, the region a
     * two-letter uppercase code or "00", and negative durations become 0. A JSONException is
     * swallowed, so the fields added up to that point are still returned.
     */
    static JSONObject fields(String id, String kind, String region, Boolean global, String state, String stage, Throwable error, long durationMs) {
        JSONObject value = ApiCatalog.object("state", state, "stage", stage, "duration_ms", Math.max(0, durationMs));
        try {
            // An 8-4-4-4-12 hex id such as 123e4567-e89b-12d3-a456-426614174000 is kept; any other
            // id, or null, is dropped.
            if (id != null && id.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) {
                value.put("selection_id", id);
            }
            // Any kind other than "mode", including null, is recorded as "country".
            value.put("selection_kind", "mode".equals(kind) ? "mode" : "country");
            if (region != null) {
                // An empty region is recorded as "00"; a null region adds no key.
                String code = region.isEmpty() ? "00" : RegionCatalog.code(region);
                if (code.matches("[A-Z]{2}|00")) {
                    value.put("target_region", code);
                }
            }
            // A null Boolean leaves target_mode out; true gives "global" and false gives "smart".
            if (global != null) {
                value.put("target_mode", global ? "global" : "smart");
            }
            if (error != null) {
                // The class name and stack frames come from the deepest cause, while error_code is
                // computed from the outer error.
                Throwable cause = root(error);
                String name = cause.getClass().getName();
                if (name.matches("[A-Za-z0-9_.$]{1,160}")) {
                    value.put("exception", name);
                }
                JSONArray frames = new JSONArray();
                // Each frame is passed through safeFrame and empty results are skipped. The loop
                // stops once 8 frames have been kept.
                for (StackTraceElement frame : cause.getStackTrace()) {
                    String safe = ClientEvidence.safeFrame(frame.toString());
                    if (!safe.isEmpty()) {
                        frames.put(safe);
                    }
                    if (frames.length() >= 8) {
                        break;
                    }
                }
                value.put("frames", frames).put("error_code", ClientDiagnostics.code(error));
            }
        } catch (JSONException ignored) {
        }
        return value;
    }

    /**
     * Follows getCause at most 12 steps. The identity set stops the walk when a cause repeats: for
     * A→B→C it returns C, and for a loop A→B→A it stops at A.
     */
    static Throwable root(Throwable error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int depth = 0; depth < 12 && error.getCause() != null && seen.add(error.getCause()); depth++) {
            error = error.getCause();
        }
        return error;
    }

    static void event(Context context, String id, String kind, String region, Boolean global, String state, String stage) {
        ClientEvidence.emit(context, "selection", fields(id, kind, region, global, state, stage, null, 0L));
    }

    static void failure(Context context, String id, String kind, String region, Boolean global, String stage, Throwable error, long durationMs) {
        // When not the owner, the record is stored for the owner to collect; this path returns
        // only if storing succeeded.
        if (!ProxyBridge.owner) {
            Bundle data = null;
            try {
                // kind is set before the body is copied in; the body has no kind key, so it is not
                // overwritten.
                JSONObject value = ClientEvidence.stamp();
                JSONObject body = fields(id, kind, region, global, "failed", stage, error, durationMs);
                value.put("kind", "selection");
                Iterator<String> keys = body.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    value.put(key, body.get(key));
                }
                // If persisting throws, data stays null and control falls through to the local
                // recording below.
                persistPending(context, value);
                data = new Bundle();
                data.putString("name", "selection_failures");
            } catch (Exception ignored) {
            }
            if (data != null) {
                try {
                    // A failed bridge call is ignored and the method still returns, because the
                    // row is already queued on disk.
                    ProxyBridge.call(context, "diagnostics", data);
                } catch (Exception ignored) {
                }
                return;
            }
            // The pending row could not be stored; record the failure in this process instead.
        }
        try {
            ClientEvidence.emit(context, "selection", fields(id, kind, region, global, "failed", stage, error, durationMs));
            // The request ID is taken only from HttpBusinessApi.Failure; other errors pass an
            // empty string.
            ClientDiagnostics.get(context).failure("connect", stage, error, durationMs,
                    error instanceof HttpBusinessApi.Failure ? ((HttpBusinessApi.Failure) error).requestID : "");
        } catch (Exception ignored) {
        }
    }

    /**
     * The class monitor serialises threads in this process, and the FileLock serialises other
     * processes using the same files dir. A missing or unreadable log starts a new array.
     * Appending and then trimming from the front keeps the newest 8: with 8 stored rows, a 9th
     * drops row 0. Write errors propagate to the caller.
     */
    static void persistPending(Context context, JSONObject event) throws Exception {
        synchronized (SelectionDiagnostics.class) {
            try (RandomAccessFile file = new RandomAccessFile(new File(context.getFilesDir(), "selection-failure.lock"), "rw");
                 FileLock ignored = file.getChannel().lock()) {
                SecureLogFile log = new SecureLogFile(context, "selection-failures-main.bin");
                JSONArray rows;
                try {
                    rows = log.read().getJSONArray("rows");
                } catch (Exception ignoredEmpty) {
                    rows = new JSONArray();
                }
                rows.put(event);
                while (rows.length() > 8) {
                    rows.remove(0);
                }
                log.write(ApiCatalog.object("rows", rows));
            }
        }
    }

    static void flushPending(Context context) {
        // Returns at once unless this side is the owner and the queue file exists.
        if (!ProxyBridge.owner || !new File(context.getFilesDir(), "selection-failures-main.bin").exists()) {
            return;
        }
        synchronized (SelectionDiagnostics.class) {
            try (RandomAccessFile file = new RandomAccessFile(new File(context.getFilesDir(), "selection-failure.lock"), "rw");
                 FileLock ignored = file.getChannel().lock()) {
                SecureLogFile log = new SecureLogFile(context, "selection-failures-main.bin");
                JSONArray rows = log.read().getJSONArray("rows");
                // Each row goes to ClientEvidence and then to ClientDiagnostics. Its status is
                // "cancelled" when error_code is "cancelled" and "failed" otherwise.
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject event = rows.getJSONObject(index);
                    ClientEvidence.get(context).append(event);
                    String code = event.getString("error_code");
                    ClientDiagnostics.get(context).record("connect", event.getString("stage"),
                            code.equals("cancelled") ? "cancelled" : "failed",
                            code, event.optLong("duration_ms"), "", 0);
                }
                // Delete runs only after every row has been handled. Any exception, such as a row
                // without error_code, skips it and leaves the file in place.
                log.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The timeout, DNS and TLS/certificate codes, and SecurityException, each get a fixed text.
     * Otherwise the error's own message is used if it contains a CJK character; if not, a
     * stage-specific phrase is used for storage, control, api_connect or any other stage. The text
     * is then passed through SessionStore.clean.
     */
    static String message(Context context, Throwable error, String stage, String requestID) {
        String code = ClientDiagnostics.code(error);
        String message;
        if (code.equals("timeout")) {
            message = "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        } else if (code.equals("dns_failed")) {
            message = "\u65e0\u6cd5\u89e3\u6790\u670d\u52a1\u5668\u5730\u5740\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
        } else if (code.equals("certificate_invalid") || code.equals("tls_handshake_failed")) {
            message = "\u5b89\u5168\u8fde\u63a5\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        } else if (error instanceof SecurityException) {
            message = "\u7cfb\u7edf\u6682\u4e0d\u5141\u8bb8\u6b64\u6b21\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5e94\u7528\u540e\u91cd\u8bd5";
        } else {
            String value = error.getMessage();
            // A blank outer message falls back to the root cause's message.
            if (value == null || value.trim().isEmpty()) {
                value = root(error).getMessage();
            }
            // (?s) lets the CJK check match anywhere, including after line breaks.
            message = value != null && value.matches("(?s).*[\\u4e00-\\u9fff].*") ? value
                    : (stage.equals("storage") ? "\u4fdd\u5b58\u9009\u62e9" : stage.equals("control") ? "\u63d0\u4ea4\u5207\u6362" : stage.equals("api_connect") ? "\u83b7\u53d6\u8282\u70b9\u914d\u7f6e" : "\u9a8c\u8bc1\u8282\u70b9\u8fde\u63a5") + "\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        }
        // A 36-character hex-and-hyphen request ID adds a second line with its first 8 characters
        // uppercased, for example 123e4567-… becomes 123E4567.
        return SessionStore.get(context).clean(message)
                + (requestID != null && requestID.matches("[a-fA-F0-9-]{36}")
                ? "\n\u8bb0\u5f55\u7f16\u53f7\uff1a" + requestID.substring(0, 8).toUpperCase(Locale.ROOT) : "");
    }
}
