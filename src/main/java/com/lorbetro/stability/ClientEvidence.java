package com.lorbetro.stability;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The evidence ledger: a bounded timeline of process events (start, crash, screen, memory,
 * selection, connection, diagnostics) and the system's exit records, sealed on disk by the owner
 * process. Other processes stamp their rows here and forward them through ProxyStateProvider's
 * diagnostics "evidence". Rows carry the same context keys as diagnosticContext().
 */
final class ClientEvidence {
    private static final int MAX_ROWS = 200;
    private static final int MAX_BYTES = 256 * 1024;
    private static final int MAX_EXITS = 16;
    /** One id per process, so rows of different processes can be told apart. */
    private static final String PROCESS_ID = UUID.randomUUID().toString();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static ClientEvidence instance;
    private final Context context;
    private final SecureLogFile file;
    /** Loaded on the first owner use; null until then. */
    private JSONArray rows;
    private JSONArray exits;
    private long exitsSeen;

    static synchronized ClientEvidence get(Context context) {
        // Holds the application context so the singleton never keeps an activity alive.
        if (instance == null) instance = new ClientEvidence(context.getApplicationContext());
        return instance;
    }

    private ClientEvidence(Context app) {
        context = app;
        file = new SecureLogFile(app, "client-evidence-v2.bin");
    }

    /** Records an uncaught exception. Never throws: the crash handler runs it. */
    static void crash(Context context, Throwable error) {
        try {
            Throwable cause = SelectionDiagnostics.root(error);
            JSONObject fields = ApiCatalog.object("state", "crashed", "error_code", "process_crash");
            String name = cause.getClass().getName();
            if (name.matches("[A-Za-z0-9_.$]{1,160}")) fields.put("exception", name);
            JSONArray frames = new JSONArray();
            for (StackTraceElement frame : cause.getStackTrace()) {
                String safe = safeFrame(frame.toString());
                if (!safe.isEmpty()) frames.put(safe);
                if (frames.length() >= 8) break;
            }
            emit(context, "crash", fields.put("frames", frames));
        } catch (Throwable ignored) {
        }
    }

    static void emit(Context context, String kind, String state) {
        emit(context, kind, ApiCatalog.object("state", state));
    }

    /** Never throws; evidence is best effort. */
    static void emit(Context context, String kind, JSONObject fields) {
        try {
            JSONObject row = stamp().put("kind", kind);
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                row.put(key, fields.get(key));
            }
            get(context).append(row);
        } catch (Exception ignored) {
        }
    }

    /** The context of this process at this moment. */
    static JSONObject stamp() {
        return ApiCatalog.object(
                "occurred_at", System.currentTimeMillis(),
                "process_id", PROCESS_ID,
                "sequence", SEQUENCE.incrementAndGet(),
                "monotonic_ms", SystemClock.elapsedRealtime(),
                "uptime_ms", SystemClock.uptimeMillis(),
                "pid", android.os.Process.myPid(),
                "process", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? Application.getProcessName() : ProxyBridge.owner ? "proxy" : "main");
    }

    /**
     * A stack frame as text when it holds only class, method, file and line characters; ""
     * otherwise, so no message or user text rides along.
     */
    static String safeFrame(String frame) {
        String value = frame == null ? "" : frame.trim();
        return value.matches("[A-Za-z0-9_.$<>/@-]{1,200}\\((Native Method|Unknown Source|[A-Za-z0-9_.$-]{1,120})(:[0-9]{1,7})?\\)")
                ? value : "";
    }

    /**
     * The checked copy of an event's client context for a log report, or null when a context key
     * is missing or malformed.
     */
    static JSONObject reportContext(JSONObject client) {
        try {
            String process = client.getString("process");
            String processId = client.getString("process_id");
            if (!process.matches("[A-Za-z0-9_.:-]{1,128}")
                    || !processId.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) return null;
            JSONObject result = ApiCatalog.object(
                    "occurred_at", client.getLong("occurred_at"),
                    "process_id", processId,
                    "sequence", client.getLong("sequence"),
                    "monotonic_ms", client.getLong("monotonic_ms"),
                    "uptime_ms", client.getLong("uptime_ms"),
                    "pid", client.getInt("pid"),
                    "process", process);
            String recover = client.optString("recover_from");
            if (recover.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) result.put("recover_from", recover);
            return result;
        } catch (Exception error) {
            return null;
        }
    }

    JSONObject diagnosticContext() {
        return stamp();
    }

    /** Stores a row in the owner; other processes forward it. */
    void append(JSONObject row) {
        if (!ProxyBridge.owner) {
            try {
                Bundle input = new Bundle();
                input.putString("name", "evidence");
                input.putString("json", row.toString());
                ProxyBridge.call(context, "diagnostics", input);
            } catch (Exception ignored) {
            }
            return;
        }
        synchronized (this) {
            load();
            rows.put(row);
            // Oldest rows go first until the count and size bounds hold.
            while (rows.length() > MAX_ROWS || rows.length() > 1 && rows.toString().length() > MAX_BYTES) rows.remove(0);
            persist();
        }
    }

    /** The newest rows, oldest first. Empty outside the owner. */
    synchronized JSONArray tail(int count) {
        JSONArray result = new JSONArray();
        if (!ProxyBridge.owner) return result;
        load();
        for (int index = Math.max(0, rows.length() - count); index < rows.length(); index++) result.put(rows.opt(index));
        return copy(result);
    }

    /** The collected exit records, oldest first. Empty outside the owner. */
    synchronized JSONArray exits() {
        if (!ProxyBridge.owner) return new JSONArray();
        load();
        return copy(exits);
    }

    /**
     * Stores the exit records (API 30 and later) that appeared since the last call. Crashes, ANRs
     * and low-memory kills are also reported as failed runtime/process diagnostics.
     */
    void collectExits() {
        if (!ProxyBridge.owner || Build.VERSION.SDK_INT < 30) return;
        List<String> failures = new ArrayList<>();
        synchronized (this) {
            try {
                load();
                List<ApplicationExitInfo> infos = context.getSystemService(ActivityManager.class)
                        .getHistoricalProcessExitReasons(null, 0, MAX_EXITS);
                long newest = exitsSeen;
                // The system lists the newest first; they are stored oldest first.
                for (int index = infos.size() - 1; index >= 0; index--) {
                    ApplicationExitInfo info = infos.get(index);
                    if (info.getTimestamp() <= exitsSeen) continue;
                    newest = Math.max(newest, info.getTimestamp());
                    String reason = reason(info.getReason());
                    exits.put(ApiCatalog.object("reason", reason, "occurred_at", info.getTimestamp(),
                            "pid", info.getPid(), "process", info.getProcessName(),
                            "status", info.getStatus(), "importance", info.getImportance()));
                    if (reason.equals("crash") || reason.equals("crash_native")) failures.add("process_crash");
                    else if (reason.equals("anr")) failures.add("process_anr");
                    else if (reason.equals("low_memory")) failures.add("process_low_memory");
                }
                while (exits.length() > MAX_EXITS) exits.remove(0);
                exitsSeen = newest;
                persist();
            } catch (Exception ignored) {
            }
        }
        // Outside the lock: ClientDiagnostics.record appends to this ledger while holding its own.
        for (String code : failures)
            ClientDiagnostics.get(context).record("runtime", "process", "failed", code, 0L, "", 0);
    }

    /** Power and network state of the device now; "network" is the physical network's kind. */
    JSONObject environment() {
        String network;
        try {
            NetworkCapabilities capabilities = context.getSystemService(ConnectivityManager.class)
                    .getNetworkCapabilities(ApiTransport.physicalNetwork(context));
            network = capabilities == null ? "other"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        } catch (Exception error) {
            network = "none";
        }
        JSONObject result = ApiCatalog.object("network", network);
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            result.put("power_save", power.isPowerSaveMode())
                    .put("device_idle", power.isDeviceIdleMode())
                    .put("interactive", power.isInteractive());
        } catch (Exception ignored) {
        }
        return result;
    }

    /** Marks the start of a VPN connection attempt on the timeline. */
    void connection(String id, String country) {
        String code = country == null || country.isEmpty() ? "00" : RegionCatalog.code(country);
        // Only a plain region code, as SelectionDiagnostics writes it, reaches the timeline; a null
        // value leaves the key out.
        emit(context, "connection", ApiCatalog.object("state", "started", "connection_id", id,
                "target_region", code.matches("[A-Z]{2}|00") ? code : null));
    }

    private static String reason(int reason) {
        String[] names = {"unknown", "exit_self", "signaled", "low_memory", "crash", "crash_native", "anr",
                "initialization_failure", "permission_change", "excessive_resource_usage", "user_requested",
                "user_stopped", "dependency_died", "other", "freezer", "package_state_change", "package_updated"};
        return reason >= 0 && reason < names.length ? names[reason] : "other";
    }

    /** A missing or unreadable file starts an empty ledger. */
    private void load() {
        if (rows != null) return;
        try {
            JSONObject value = file.read();
            rows = value.getJSONArray("rows");
            exits = value.getJSONArray("exits");
            exitsSeen = value.optLong("exits_seen");
        } catch (Exception ignored) {
            rows = new JSONArray();
            exits = new JSONArray();
            exitsSeen = 0;
        }
    }

    private void persist() {
        try {
            file.write(ApiCatalog.object("rows", rows, "exits", exits, "exits_seen", exitsSeen));
        } catch (Exception ignored) {
        }
    }

    private static JSONArray copy(JSONArray value) {
        try {
            return new JSONArray(value.toString());
        } catch (Exception error) {
            return new JSONArray();
        }
    }
}
