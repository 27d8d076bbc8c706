/*
 * Builds a connection diagnostics report from the session snapshot, cutting each recorded event
 * down to allow-listed labels, well-formed ids and clamped numbers. collect builds it locally when
 * this process is the ProxyBridge owner, and otherwise asks over the bridge and parses the JSON
 * reply. freeze and restore hand a report to SecureLogFile's encode and decode under the same
 * fixed file name. contentKey gives a SHA-256 hex key that is equal for reports that differ only
 * in their random id or their counters.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogReport {
    /**
     * Only the newest MAX_EVENTS entries of the recent list are considered.
     */
    static final int MAX_EVENTS = 200;
    private static final String OPERATIONS = "connect,probe,renew,account,device,login,refresh,session,catalog,orders,other,runtime";
    private static final String STAGES = "api_dns,api_connect,api_tls,api_http,node_dns,node_tcp,node_tls,websocket,inf,tun,system_route,dns,tcp,probe_target_dns,probe_tcp,probe_tls,probe_http,session_renewal,connect,control,storage,process";
    private static final String CODES = "none,timeout,connection_refused,dns_failed,certificate_invalid,tls_handshake_failed,http_status,invalid_response,unavailable,network_unavailable,permission_denied,auth_rejected,cancelled,unknown,sdk_stopped,tun_failed,process_crash,process_anr,process_low_memory";

    /**
     * Checks exact, case-sensitive membership in the comma list, so a stage of "DNS" is not listed
     * and becomes the fallback "connect".
     */
    private static String label(String value, String allowed, String fallback) {
        return Arrays.asList(allowed.split(",")).contains(value) ? value : fallback;
    }

    /**
     * Clamps into 0..maximum before narrowing to int, so negative or oversized longs cannot wrap:
     * -5 gives 0, and 400000 against 300000 gives 300000.
     */
    private static int bounded(long value, int maximum) {
        return (int) Math.max(0L, Math.min(maximum, value));
    }

    /**
     * Returns the value only if it is 1 to 64 letters, digits, underscores or hyphens; empty,
     * longer or otherwise shaped values become the empty string.
     */
    private static String identifier(String value) {
        return value.matches("[A-Za-z0-9_-]{1,64}") ? value : "";
    }

    static String freeze(Context context, JSONObject report) throws Exception {
        return new SecureLogFile(context, "manual-log-report-v2.bin").encode(report);
    }

    static JSONObject restore(Context context, String envelope) throws Exception {
        return new SecureLogFile(context, "manual-log-report-v2.bin").decode(envelope);
    }

    /**
     * When this process is not the owner, the owning process builds the report, and its reply
     * carries the report JSON under "json".
     */
    static JSONObject collect(Context context) throws Exception {
        if (!ProxyBridge.owner) {
            Bundle request = new Bundle();
            request.putString("name", "manual");
            Bundle reply = ProxyBridge.call(context, "diagnostics", request);
            return new JSONObject(reply.getString("json"));
        }
        return build(context, SessionStore.get(context).snapshot());
    }

    static JSONObject build(Context context, JSONObject snapshot) throws Exception {
        JSONObject diagnostics = snapshot.optJSONObject("connection_diagnostics");
        if (diagnostics == null) {
            diagnostics = new JSONObject();
        }
        JSONArray recent = diagnostics.optJSONArray("recent");
        JSONArray events = new JSONArray();
        if (recent != null) {
            // Starting at max(0, length - MAX_EVENTS) keeps only the tail, so 250 recent entries
            // start at index 50.
            for (int index = Math.max(0, recent.length() - MAX_EVENTS); index < recent.length(); index++) {
                JSONObject event = recent.optJSONObject(index);
                // Events that are missing, have an unknown outcome or lack a UUID-shaped event_id
                // are dropped rather than filled with defaults.
                if (event == null || !Arrays.asList("failed", "ok", "cancelled").contains(event.optString("outcome"))) {
                    continue;
                }
                String eventId = event.optString("event_id");
                if (!eventId.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) {
                    continue;
                }
                String at = event.optString("at");
                Object timestamp = JSONObject.NULL;
                // Only timestamps with millisecond precision and an explicit zone are kept. A
                // trailing Z is rewritten to +00:00, so every kept value uses a numeric offset,
                // and anything else becomes JSON null.
                if (at.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}(Z|[+-][0-9]{2}:[0-9]{2})")) {
                    timestamp = at.endsWith("Z") ? at.substring(0, at.length() - 1) + "+00:00" : at;
                }
                // Each field is rebuilt through a filter from the event, so keys outside this list
                // never reach the report.
                JSONObject safe = ApiCatalog.object(
                    "event_id", eventId,
                    "connection_id", identifier(event.optString("connection_id")),
                    "session_id", identifier(event.optString("session_id")),
                    "request_id", identifier(event.optString("request_id")),
                    "operation", label(event.optString("operation"), OPERATIONS, "other"),
                    "stage", label(event.optString("stage"), STAGES, "connect"),
                    "outcome", label(event.optString("outcome"), "failed,ok,cancelled", "failed"),
                    "error_code", label(event.optString("error_code"), CODES, "unknown"),
                    "duration_ms", bounded(event.optLong("duration_ms"), 300000),
                    "http_status", bounded(event.optLong("http_status"), 599),
                    "at", timestamp
                );
                // The client block is included only when ClientEvidence.reportContext returns a
                // non-null context for it.
                JSONObject causalContext = event.optJSONObject("client");
                JSONObject clientContext = causalContext == null ? null : ClientEvidence.reportContext(causalContext);
                if (clientContext != null) {
                    safe.put("client", clientContext);
                }
                events.put(safe);
            }
        }
        // The model name is kept only if it is 1 to 60 plain characters and is otherwise replaced
        // by the generic label, matching the brand and release checks below.
        String deviceModel = Build.MODEL == null ? "Android" : Build.MODEL;
        if (!deviceModel.matches("[A-Za-z0-9 ._-]{1,60}")) {
            deviceModel = "Android";
        }
        int state = snapshot.optInt("service_state");
        // Maps the numeric service state onto VpnState's four constants; any other value becomes
        // "unknown".
        String serviceState = state == VpnState.CONNECTING ? "connecting" : state == VpnState.CONNECTED ? "connected" : state == VpnState.DISCONNECTING ? "disconnecting" : state == VpnState.DISCONNECTED ? "disconnected" : "unknown";
        // pending_count is clamped to 100 and dropped_count to Integer.MAX_VALUE; missing counts
        // read as 0.
        JSONObject metadata = ApiCatalog.object(
            "app_version", "1.5.90",
            "android_sdk", Build.VERSION.SDK_INT,
            "device_model", deviceModel,
            "network", ClientEvidence.get(context).environment().optString("network", "other"),
            "vpn_state", serviceState,
            "core_state", label(snapshot.optString("core_state"), "running,stopped", "unknown"),
            "pending_count", bounded(diagnostics.optLong("pending_count"), 100),
            "dropped_count", bounded(diagnostics.optLong("dropped_count"), Integer.MAX_VALUE)
        );
        metadata.put("brand", Build.MANUFACTURER != null && Build.MANUFACTURER.matches("[A-Za-z0-9 ._-]{1,60}") ? Build.MANUFACTURER : "Android")
            .put("core_version", "0.18.2")
            .put("android_release", Build.VERSION.RELEASE.matches("[A-Za-z0-9._-]{1,32}") ? Build.VERSION.RELEASE : "unknown")
            .put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)))
            .put("environment", ClientEvidence.get(context).environment());
        // Each call gets a fresh random report_id, which contentKey leaves out.
        return ApiCatalog.object(
            "report_id", UUID.randomUUID().toString(),
            "schema_version", 2,
            "topic", "connection",
            "metadata", metadata,
            "events", events,
            "timeline", ClientEvidence.get(context).tail(150),
            "exits", ClientEvidence.get(context).exits()
        );
    }

    /**
     * Rebuilds objects with their keys inserted in sorted order, recursing into arrays and nested
     * objects. Android's org.json keeps insertion order, so toString then emits keys in one fixed
     * order; all other values pass through unchanged.
     */
    private static Object canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject input = (JSONObject) value;
            JSONObject output = new JSONObject();
            TreeSet<String> names = new TreeSet<>();
            Iterator<String> keys = input.keys();
            while (keys.hasNext()) {
                names.add(keys.next());
            }
            for (String name : names) {
                output.put(name, canonical(input.get(name)));
            }
            return output;
        }
        if (value instanceof JSONArray) {
            JSONArray input = (JSONArray) value;
            JSONArray output = new JSONArray();
            for (int index = 0; index < input.length(); index++) {
                output.put(canonical(input.get(index)));
            }
            return output;
        }
        return value;
    }

    /**
     * Removes report_id and the two counters, so reports with the same events and metadata give
     * the same key. Parsing toString() yields a deep copy, so the caller's report is not changed.
     */
    static String contentKey(JSONObject report) throws Exception {
        JSONObject copy = new JSONObject(report.toString());
        copy.remove("report_id");
        JSONObject metadata = copy.optJSONObject("metadata");
        if (metadata != null) {
            metadata.remove("pending_count");
            metadata.remove("dropped_count");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical(copy).toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, so each of the 32 digest
        // bytes becomes exactly two hex digits, 64 in all.
        for (byte value : digest) {
            key.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return key.toString();
    }
}
