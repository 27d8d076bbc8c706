/*
 * Keeps a diagnostic log of connection operations and uploads selected events to a server. record
 * stamps each event with the current connection id and client context, adds it to a recent list
 * bounded by size and age, and decides per operation whether to queue it for upload. flush sends
 * that queue in batches of up to two events on one background thread, with backoff on errors.
 * Mutable state is guarded by this object's monitor and saved through SecureLogFile after each
 * recorded event and each answered upload. When ProxyBridge.owner is false, no local state is kept
 * and record, snapshot and flush are forwarded through ProxyBridge.call as diagnostics requests.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClientDiagnostics {
    /**
     * Byte budget for the recent list, measured as its encoded JSON size (512 KiB).
     */
    static final int RECENT_BYTES = 512 * 1024;
    /**
     * Upper bound on the number of events kept in the recent list.
     */
    static final int RECENT_LIMIT = 1000;
    /**
     * Events older than this many milliseconds (seven days) are dropped from the recent list.
     */
    static final long RECENT_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    private final Context context;
    private final AtomicFile file;
    private final SecureLogFile encrypted;
    /**
     * Runs every upload on a single thread, so at most one upload executes at a time.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set while an upload task is queued or running; flush uses compareAndSet on it so that a
     * second upload is not started.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    private static ClientDiagnostics instance;
    private JSONArray recent = new JSONArray();
    /**
     * Events waiting for upload, oldest first; capped at 100 entries and 1 MiB of JSON by record.
     */
    private JSONArray pending = new JSONArray();
    /**
     * Per-operation state keyed by operation name: failed flag, failure count, last send time and
     * the id of the last uploaded failure.
     */
    private JSONObject states = new JSONObject();
    /**
     * Count of queued events lost, either pushed out by the pending cap or rejected by the server.
     */
    private long dropped;
    /**
     * Number of consecutive failed uploads; it sets the backoff delay and is reset to zero after
     * any answered upload.
     */
    private int retries;
    /**
     * Earliest time for the next upload, in SystemClock.elapsedRealtime milliseconds.
     */
    private long nextSend;
    /**
     * Wall-clock time after which snapshot trims the recent list again.
     */
    private long nextRecentTrim;
    /**
     * Empty until newConnection runs; every recorded event is tagged with this value.
     */
    private String connection = "";

    /**
     * Lazily creates one shared instance under the class lock and keeps the application context,
     * not the caller's context.
     */
    synchronized static ClientDiagnostics get(Context app) {
        if (instance == null) instance = new ClientDiagnostics(app.getApplicationContext());
        return instance;
    }

    private ClientDiagnostics(Context app) {
        context = app;
        encrypted = new SecureLogFile(app, "connection-diagnostics-v2.bin");
        file = new AtomicFile(new File(app.getFilesDir(), "connection-diagnostics.json"));
        // A non-owner never reads the stored files and keeps empty state, because all of its work
        // is forwarded.
        if (!ProxyBridge.owner) {
            recent = new JSONArray();
            pending = new JSONArray();
            states = new JSONObject();
            return;
        }
        // Any read or parse failure leaves the fields as they were, and the null checks below fill
        // in empty values.
        try (InputStream input = file.openRead()) {
            JSONObject value = new JSONObject(SessionStore.read(input, 2 * 1024 * 1024));
            recent = value.optJSONArray("recent");
            pending = value.optJSONArray("pending");
            states = value.optJSONObject("states");
            dropped = value.optLong("dropped");
        } catch (Exception ignored) {
        }
        if (recent == null) recent = new JSONArray();
        if (pending == null) pending = new JSONArray();
        if (states == null) states = new JSONObject();
        // The encrypted store replaces the plain file's values key by key, so a missing key stops
        // the replacement at that point and later keys keep their plain-file values.
        try {
            JSONObject value = encrypted.read();
            recent = value.getJSONArray("recent");
            pending = value.getJSONArray("pending");
            states = value.getJSONObject("states");
            dropped = value.optLong("dropped");
        } catch (Exception ignored) {
        }
        // Trims old or oversized history right after loading, so snapshot and persist start from a
        // bounded list.
        recent = boundedRecent(recent, System.currentTimeMillis());
    }

    /**
     * Starts a new connection id, reports it to ClientEvidence together with the selected_country
     * setting, and returns it.
     */
    synchronized String newConnection() {
        connection = UUID.randomUUID().toString();
        ClientEvidence.get(context).connection(connection,
                ProxyBridge.preferences(context, "settings").getString("selected_country", ""));
        return connection;
    }

    synchronized String connection() {
        return connection;
    }

    /**
     * Maps an error to a short code by walking its cause chain from the outside in; the first
     * matching type wins. An IOException wrapping a SocketTimeoutException gives timeout, and an
     * SSLException with no more specific cause gives tls_handshake_failed.
     */
    static String code(Throwable error) {
        boolean tls = false;
        int depth = 0;
        // Walk at most 12 levels of the cause chain.
        for (Throwable current = error; current != null && depth++ < 12; current = current.getCause()) {
            // HTTP failures are classified by status alone: 401 or 403 give auth_rejected, any
            // other status gives http_status.
            if (current instanceof HttpBusinessApi.Failure) {
                int status = ((HttpBusinessApi.Failure) current).status;
                return status == 401 || status == 403 ? "auth_rejected" : "http_status";
            }
            // SSLPeerUnverifiedException is also an SSLException, so it is checked here before the
            // plain TLS flag is set.
            if (current instanceof CertificateException
                    || current instanceof SSLPeerUnverifiedException) return "certificate_invalid";
            // SocketTimeoutException extends InterruptedIOException, so timeouts are checked before cancellation.
            if (current instanceof SocketTimeoutException || current instanceof TimeoutException)
                return "timeout";
            if (current instanceof UnknownHostException) return "dns_failed";
            // TLS is only remembered, because a more specific cause deeper in the chain, such as a
            // timeout, still takes precedence.
            if (current instanceof SSLException) tls = true;
            if (current instanceof InterruptedIOException || current instanceof CancellationException)
                return "cancelled";
            // Stops on a self-referencing cause, which would otherwise repeat the same throwable
            // until the depth limit.
            if (current == current.getCause()) break;
        }
        return tls ? "tls_handshake_failed" : "unavailable";
    }

    /**
     * Turns a stage key into a display label; several stage keys share one label, and unknown keys
     * get the generic default.
     */
    static String stageLabel(String stage) {
        switch (stage) {
            case "node_dns":
            case "api_dns":
            case "probe_target_dns":
                return "域名解析";
            case "node_tcp":
            case "api_connect":
                return "入口连接";
            case "node_tls":
            case "api_tls":
            case "probe_tls":
                return "TLS 握手／证书";
            case "inf":
                return "节点配置 INF";
            case "websocket":
                return "WebSocket 升级";
            case "tun":
            case "system_route":
                return "系统 VPN 接入";
            case "dns":
                return "隧道 DNS";
            case "tcp":
            case "probe_tcp":
                return "隧道 TCP";
            case "probe_http":
            case "api_http":
                return "HTTPS 响应";
            case "session_renewal":
                return "会话续期";
            default:
                return "连接检查";
        }
    }

    /**
     * Stores one event and queues it for upload when the send rules below allow it; non-owners
     * forward the raw values instead. Any exception leaves the event unstored, but flush still
     * runs afterwards.
     */
    synchronized void record(String operation, String stage, String result, String error, long duration, String requestId, int httpStatus) {
        if (!ProxyBridge.owner) {
            try {
                Bundle input = new Bundle();
                input.putString("name", "record");
                input.putString("json", ApiCatalog.object("operation", operation, "stage", stage, "outcome", result,
                        "error_code", error, "duration_ms", duration, "request_id", requestId == null ? "" : requestId,
                        "http_status", httpStatus).toString());
                ProxyBridge.call(context, "diagnostics", input);
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            // Duration is clamped to 0..300000 ms and status to 0..599, so a duration of -5 is
            // stored as 0 and 400000 as 300000.
            JSONObject event = ApiCatalog.object("event_id", UUID.randomUUID().toString(), "connection_id", connection,
                    "session_id", BusinessSession.get(context).string("tunnel_session_id"), "request_id", requestId == null ? "" : requestId,
                    "operation", operation, "stage", stage, "outcome", result, "error_code", error,
                    "duration_ms", Math.max(0L, Math.min(300_000L, duration)), "http_status", Math.max(0, Math.min(599, httpStatus)));
            ClientEvidence ledger = ClientEvidence.get(context);
            JSONObject clientContext = ledger.diagnosticContext();
            event.put("client", clientContext);
            ledger.append(ApiCatalog.object("kind", "diagnostic", "state", result,
                    "stage", stage, "error_code", error, "duration_ms", event.getLong("duration_ms"),
                    "connection_id", connection, "occurred_at", clientContext.getLong("occurred_at"),
                    "process_id", clientContext.getString("process_id"),
                    "sequence", clientContext.getLong("sequence"),
                    "monotonic_ms", clientContext.getLong("monotonic_ms"),
                    "uptime_ms", clientContext.getLong("uptime_ms"), "pid", clientContext.getInt("pid"),
                    "process", clientContext.getString("process")));
            // The recent copy is taken before recover_from and timeline are added, so recover_from
            // is also written into it separately below.
            JSONObject stored = new JSONObject(event.toString());
            stored.put("at", SessionStore.now())
                    .put("at_ms", System.currentTimeMillis());
            recent.put(stored);
            recent = boundedRecent(recent, System.currentTimeMillis());
            nextRecentTrim = System.currentTimeMillis() + 60_000;

            JSONObject previous = states.optJSONObject(operation);
            if (previous == null) previous = new JSONObject();
            boolean failed = result.equals("failed");
            // A cancelled result leaves the stored failed flag and failure count unchanged,
            // because the put below skips it.
            int failures = failed ? previous.optInt("failures") + 1 : 0;
            long lastSent = previous.optLong("sent_at");
            // Upload the first few failures (then at most every 5 minutes) and the first success after a failure.
            boolean send = (failed && (failures <= 3 || System.currentTimeMillis() - lastSent >= 300_000))
                    || (result.equals("ok") && previous.optBoolean("failed"));
            if (!result.equals("cancelled")) previous.put("failed", failed).put("failures", failures);
            if (failed && send) previous.put("failure_event_id", event.getString("event_id"));
            else if (result.equals("ok") && send) {
                String failureId = previous.optString("failure_event_id");
                if (!failureId.isEmpty()) {
                    // clientContext is the same object held by event, so the queued copy made
                    // below also carries recover_from.
                    clientContext.put("recover_from", failureId);
                    stored.getJSONObject("client").put("recover_from", failureId);
                }
            }
            if (send) {
                JSONObject queued = new JSONObject(event.toString());
                // Only the uploaded copy carries the last twelve ledger entries and the exits,
                // which keeps the recent list smaller.
                queued.getJSONObject("client")
                        .put("timeline", ledger.tail(12)).put("exits", ledger.exits());
                pending.put(queued);
                previous.put("sent_at", System.currentTimeMillis());
                // Drops the oldest queued events until both limits hold, counting each one as
                // dropped.
                while (pending.length() > 100 || pending.toString().getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) {
                    pending.remove(0);
                    dropped++;
                }
            }
            states.put(operation, previous);
            persist();
        } catch (Exception ignored) {
        }
        flush();
    }

    /**
     * The HTTP status comes only from the outermost error, while code searches the whole cause
     * chain, so a wrapped HttpBusinessApi.Failure gives http_status with status 0.
     */
    void failure(String operation, String stage, Throwable error, long duration, String requestId) {
        int status = error instanceof HttpBusinessApi.Failure
                ? ((HttpBusinessApi.Failure) error).status : 0;
        String code = code(error);
        record(operation, stage, code.equals("cancelled") ? "cancelled" : "failed",
                code, duration, requestId, status);
    }

    /**
     * Walks from the newest event to the oldest and keeps events until 1000 are kept or the byte
     * budget is exceeded, then restores oldest-first order. Events with no usable timestamp or
     * older than seven days are skipped.
     */
    static JSONArray boundedRecent(JSONArray input, long now) {
        ArrayList<JSONObject> retained = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setLenient(false);
        // Starts at 2 for the array brackets and adds 1 per item for its separating comma, to
        // approximate the encoded array size.
        int used = 2;
        for (int index = input.length() - 1; index >= 0 && retained.size() < RECENT_LIMIT; index--) {
            JSONObject item = input.optJSONObject(index);
            if (item == null) continue;
            try {
                long timestamp = item.optLong("at_ms");
                if (timestamp == 0) {
                    // Older entries carry only the formatted at string; its parsed time is written
                    // back into the item so later trims skip the parse.
                    timestamp = format.parse(item.getString("at")).getTime();
                    item.put("at_ms", timestamp);
                }
                if (timestamp < now - RECENT_AGE_MS) continue;
            } catch (Exception ignored) {
                continue;
            }
            used += item.toString().getBytes(StandardCharsets.UTF_8).length + 1;
            // Stops at the first event that does not fit, so older and smaller events behind it
            // are not kept.
            if (used > RECENT_BYTES) break;
            retained.add(item);
        }
        JSONArray output = new JSONArray();
        for (int index = retained.size() - 1; index >= 0; index--) output.put(retained.get(index));
        return output;
    }

    /**
     * Returns the newest 200 recent events plus counts and the upload setting; any error gives an
     * empty object.
     */
    synchronized JSONObject snapshot() {
        try {
            if (!ProxyBridge.owner) {
                Bundle input = new Bundle();
                input.putString("name", "snapshot");
                return new JSONObject(ProxyBridge.call(context, "diagnostics", input).getString("json"));
            }
            // Trims the history at most once a minute, because trimming re-encodes every kept
            // event.
            if (System.currentTimeMillis() >= nextRecentTrim) {
                recent = boundedRecent(recent, System.currentTimeMillis());
                nextRecentTrim = System.currentTimeMillis() + 60_000;
            }
            JSONArray visibleRecent = new JSONArray();
            for (int index = Math.max(0, recent.length() - 200); index < recent.length(); index++)
                visibleRecent.put(recent.opt(index));
            return new JSONObject().put("recent", visibleRecent).put("retained_count", recent.length())
                    .put("pending_count", pending.length()).put("dropped_count", dropped)
                    .put("upload_enabled", ProxyBridge.preferences(context, "settings").getBoolean("diagnostic_upload", true));
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    synchronized private void persist() {
        try {
            // The plain file is deleted only after the encrypted write succeeds; a failed write
            // leaves memory and files unchanged.
            encrypted.write(ApiCatalog.object("recent", recent, "pending", pending, "states", states, "dropped", dropped));
            file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts an upload when the setting allows it, events are waiting, the backoff time has passed
     * and no upload is running. The network call runs without holding the lock, so record can keep
     * adding events meanwhile.
     */
    void flush() {
        if (!ProxyBridge.owner) {
            try {
                Bundle input = new Bundle();
                input.putString("name", "flush");
                ProxyBridge.call(context, "diagnostics", input);
            } catch (Exception ignored) {
            }
            return;
        }
        if (!ProxyBridge.preferences(context, "settings").getBoolean("diagnostic_upload", true)) return;
        synchronized (this) { if (pending.length() == 0 || SystemClock.elapsedRealtime() < nextSend) return; }
        if (!sending.compareAndSet(false, true)) return;
        sender.execute(() -> {
            try {
                BusinessSession session = BusinessSession.get(context);
                String device = session.string("device_token");
                String base = ProxyBridge.preferences(context, "business-session").getString("base_url", "");
                // Without a device token or base URL the upload is retried in 30 seconds; finally
                // still runs and schedules that retry.
                if (device.isEmpty() || base.isEmpty()) { synchronized (this) { nextSend = SystemClock.elapsedRealtime() + 30_000; } return; }
                JSONArray batch = new JSONArray();
                // Sends at most the two oldest queued events per request.
                synchronized (this) { for (int i = 0; i < Math.min(2, pending.length()); i++) batch.put(pending.get(i)); }
                JSONObject body = new HttpBusinessApi(context, new ApiCatalog(context), base).sendDiagnostics(batch, device);
                JSONArray accepted = body.getJSONArray("accepted");
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < accepted.length(); i++) ids.add(accepted.getString(i));
                synchronized (this) {
                    JSONArray next = new JSONArray();
                    // The server has answered for the whole batch: its rejected events are dropped
                    // and counted, while events queued during the upload stay in the queue.
                    Set<String> sent = new HashSet<>();
                    for (int i = 0; i < batch.length(); i++) sent.add(batch.getJSONObject(i).getString("event_id"));
                    // Keeps events that the server did not accept and that were not in this batch;
                    // a batch event that was not accepted is dropped and counted.
                    for (int i = 0; i < pending.length(); i++) { JSONObject event = pending.getJSONObject(i); String id = event.getString("event_id"); if (!ids.contains(id) && !sent.contains(id)) next.put(event); else if (!ids.contains(id)) dropped++; }
                    pending = next; retries = 0; nextSend = SystemClock.elapsedRealtime() + 1000; persist();
                }
            } catch (Exception ignored) {
                // Backoff doubles from 5 s per consecutive failure up to a 300 s cap: 5, 10, 20,
                // 40, 80, 160, then 300 s.
                synchronized (this) { nextSend = SystemClock.elapsedRealtime() + Math.min(300_000, 5000L << Math.min(retries++, 6)); }
            } finally {
                // Cleared before the retry is scheduled, so the scheduled flush can take the flag
                // again.
                sending.set(false);
                synchronized (this) {
                    // Reschedules itself while events remain, at least one second ahead, so an
                    // upload never repeats faster than that.
                    if (pending.length() > 0 && ProxyBridge.preferences(context, "settings").getBoolean("diagnostic_upload", true))
                        sender.schedule(this::flush, Math.max(1000, nextSend - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
                }
            }
        });
    }
}
