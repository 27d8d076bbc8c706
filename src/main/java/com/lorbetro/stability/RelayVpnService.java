/*
 * Runs the VPN session for the app: onStartCommand sorts each request into start, region switch,
 * stop or refusal, and hands the session steps to the single worker so they never overlap. connect
 * leases credentials in managed mode, establishes the interface, watches the physical network and
 * starts a Tunnel. The Tunnel's callbacks are routed back to the worker and dropped once that
 * tunnel is no longer the current core. A failed core is restarted on the same interface a limited
 * number of times, and a region switch or renewal swaps in a new config. fail and stop both run
 * teardown and then leave the foreground, while SessionStore records every state change.
 */
package com.lorbetro.stability;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import core.Tunnel;

/**
 * The app's VpnService (process :proxy, beside ProxyStateProvider). CONNECT and RECOVER arrive
 * through startForegroundService, STOP through startService, CONTROL is the binding ProxyConnection
 * holds. All session work (connect, core events, renewals, region switches, stop) runs one task at
 * a time on one worker thread; the monitor samples stats, probes and schedules renewals.
 */
public final class RelayVpnService extends VpnService {
    /**
     * CONNECT and RECOVER both start a session, STOP ends one, and CONTROL only selects the binder
     * returned by onBind.
     */
    static final String CONNECT = "com.lorbetro.stability.CONNECT";
    static final String RECOVER = "com.lorbetro.stability.RECOVER";
    static final String STOP = "com.lorbetro.stability.STOP";
    static final String CONTROL = "com.lorbetro.stability.CONTROL";
    /**
     * The channel id and notification id stay fixed, so each foreground call replaces the same
     * notification.
     */
    private static final String CHANNEL = "vpn_status";
    private static final int NOTIFICATION = 1;
    /** The backend origin's probe path: it answers 200 with the address the request came from. */
    private static final String PROBE_PATH = "api/app/v1/probe";

    private final Binder control = new Binder();
    /**
     * Tasks run in submission order, so a STOP queued behind a connect runs only after that
     * connect returns.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor(r -> new Thread(r, "vpn-session"));
    /**
     * Created on the first connected event and reused across core replacements; teardown shuts it
     * down and sets it back to null, so the next session starts a fresh one.
     */
    private ScheduledExecutorService monitor;
    /** A session is wanted in this service: from an accepted start until stop or error. */
    private volatile boolean active;
    /** A STOP arrived: a connect still under way gives up at its next step. */
    private volatile boolean cancelled;
    /**
     * Volatile because monitor threads and core callbacks read it. It is null between cores and
     * after teardown, and Events compare against it to drop stale callbacks.
     */
    private volatile Tunnel core;
    private ParcelFileDescriptor tun;
    /**
     * The config the current core was started with. replaceCore, renew and region switches replace
     * it.
     */
    private String config;
    /**
     * Id of a region switch waiting for the new core's ready or failure, so the outcome can be
     * reported against it.
     */
    private String selection;
    /**
     * Elapsed-realtime start of the current connect or core replacement; connect and failure
     * durations are measured from it.
     */
    private long connectStarted;
    /**
     * Elapsed-realtime deadline for renewal, where 0 means none is scheduled. The monitor reads
     * and clears it from its own thread.
     */
    private volatile long renewAt;
    /**
     * Counts consecutive core failures. It is reset by connect and by a ready core.
     */
    private int failures;
    /**
     * Empty until the first network is noted, so that first note never counts as a change.
     */
    private String network = "";
    private ConnectivityManager.NetworkCallback networkWatch;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which ServiceRestartPolicy judges like any other
        // action.
        String action = intent == null ? null : intent.getAction();
        // Every startForegroundService start enters the foreground, even one that is then refused.
        if (CONNECT.equals(action) || RECOVER.equals(action)) foreground("正在连接");
        // The decision combines the action, the saved wanted flag, and whether VPN permission is
        // already granted (prepare returns null in that case).
        boolean wanted = ProxyBridge.preferences(this, "settings").getBoolean("wanted", false);
        if (!ServiceRestartPolicy.mayStart(action, wanted, VpnService.prepare(this) == null)) {
            if (STOP.equals(action)) {
                // Set before queuing, so a connect already running sees it at its next check and
                // leaves cleanup to the queued stop.
                cancelled = true;
                work.execute(this::stop);
            } else if (!active) {
                leave();
            }
            return START_NOT_STICKY;
        }
        // A selection_id extra marks a region switch rather than a connect.
        String id = intent == null ? null : intent.getStringExtra("selection_id");
        if (id != null) {
            String country = intent.getStringExtra("country");
            String line = intent.getStringExtra("line");
            if (active) {
                // A null country becomes empty before the switch runs on the worker.
                work.execute(() -> switchRegion(id, country == null ? "" : country, line));
                return START_STICKY;
            }
            // With no session, the selection is reported as failed and the saved choice stays.
            SessionStore.get(this).selectionResult(id, "country", "failed", "VPN 未连接，保留原选择", null);
            leave();
            return START_NOT_STICKY;
        }
        // A repeated CONNECT or RECOVER while active queues nothing, so only one connect runs per
        // session.
        if (!active) {
            active = true;
            cancelled = false;
            work.execute(this::connect);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // ProxyConnection detaches on a null binder, so CONTROL always gets one.
        if (intent != null && CONTROL.equals(intent.getAction())) return control;
        // Any other intent, including the system's VPN binding, gets VpnService's own binder.
        return super.onBind(intent);
    }

    @Override
    public void onRevoke() {
        // Handled like STOP: the flag stops an unfinished connect, and the queued stop tears down.
        cancelled = true;
        work.execute(this::stop);
    }

    @Override
    public void onDestroy() {
        work.shutdown();
        super.onDestroy();
    }

    /**
     * store.begin resets the session record before anything else. In managed mode the lease step
     * runs first and sets renewAt, and readConfig then takes the managed session's tunnel_config.
     */
    private void connect() {
        SessionStore store = SessionStore.get(this);
        ClientDiagnostics diagnostics = ClientDiagnostics.get(this);
        store.begin("all");
        store.coreVersion(Tunnel.version());
        diagnostics.newConnection();
        connectStarted = SystemClock.elapsedRealtime();
        failures = 0;
        // Names the step a failure is reported under: "connect" until the interface is built, then
        // "tun".
        String stage = "connect";
        try {
            if (ManagedBusiness.enabled(this)) lease(ManagedBusiness.prepare(this));
            if (cancelled) return;
            config = store.readConfig();
            store.configure(config);
            stage = "tun";
            tun = builder(new JSONObject(config)).establish();
            // establish returns null when the app is not prepared for VPN or consent was revoked.
            if (tun == null) throw new IOException("系统未允许建立 VPN 接口");
            if (cancelled) return;
            watchNetwork();
            startCore();
        } catch (Exception error) {
            // After a STOP, errors are not reported, because the queued stop will record idle.
            if (cancelled) return;
            diagnostics.failure("connect", stage, error, SystemClock.elapsedRealtime() - connectStarted,
                    error instanceof HttpBusinessApi.Failure ? ((HttpBusinessApi.Failure) error).requestID : "");
            fail(error.getMessage());
        }
    }

    /** Routes: everything, less the country's CIDRs under smart routing (API 33+; below, the core splits). */
    private Builder builder(JSONObject config) throws Exception {
        Builder builder = new Builder()
                .setSession("HopLink VPN")
                .setMtu(1500)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addDnsServer(InetAddress.getByName("172.19.0.2"))
                .addRoute(InetAddress.getByName("0.0.0.0"), 0);
        JSONObject dns = config.optJSONObject("dns");
        JSONObject rules = dns == null ? null : dns.optJSONObject("rules");
        JSONArray cidrs = rules == null ? null : rules.optJSONArray("country_cidrs");
        // excludeRoute needs API 33. Under global proxy or on older releases, every address stays
        // routed into the interface.
        if (!config.optBoolean("proxy_all") && cidrs != null && Build.VERSION.SDK_INT >= 33) {
            for (int i = 0; i < cidrs.length(); i++) {
                String[] cidr = cidrs.getString(i).split("/");
                builder.excludeRoute(new IpPrefix(InetAddress.getByName(cidr[0]), Integer.parseInt(cidr[1])));
            }
        }
        return builder;
    }

    private void startCore() throws Exception {
        Events events = new Events();
        // Callbacks raised during start are queued to this same worker, so they run only after
        // this task has assigned core and their identity check sees it.
        events.tunnel = Tunnel.start(config, tun.getFileDescriptor(), events);
        core = events.tunnel;
    }

    /** Core events come on the core's threads and are handled on the worker, for the current core only. */
    private final class Events implements Tunnel.Callback {
        Tunnel tunnel;

        @Override public boolean protect(Socket socket) {
            // Protecting the core's own sockets keeps its traffic off the VPN, so it cannot loop
            // back into the interface.
            return RelayVpnService.this.protect(socket);
        }

        @Override public void ready() {
            // A core that replaceCore or teardown has already swapped out no longer equals core,
            // so its late events do nothing.
            work.execute(() -> { if (core == tunnel) connected(); });
        }

        @Override public void failed(String error) {
            work.execute(() -> { if (core == tunnel) coreFailed(error); });
        }
    }

    /**
     * Records success time from connectStarted, reports any pending region switch as applied and
     * updates the notification. The monitor is started once per session.
     */
    private void connected() {
        SessionStore store = SessionStore.get(this);
        failures = 0;
        store.coreState("running");
        store.dnsStatus(core.dnsStatus());
        store.phase("connected", "已连接 · " + store.lineLabel());
        ClientDiagnostics.get(this).record("connect", "connect", "ok", "none",
                SystemClock.elapsedRealtime() - connectStarted, "", 0);
        if (selection != null) {
            store.selectionResult(selection, "country", "applied", "已切换到" + store.lineLabel(), null);
            selection = null;
        }
        store.persist();
        foreground("已连接 · " + store.lineLabel());
        if (monitor == null) startMonitor();
    }

    private void coreFailed(String raw) {
        SessionStore store = SessionStore.get(this);
        JSONObject failure;
        try {
            // Unparseable text becomes an empty object, so the defaults apply: stage "connect" and
            // code "unknown".
            failure = new JSONObject(raw);
        } catch (Exception error) {
            failure = new JSONObject();
        }
        String stage = failure.optString("stage", "connect");
        store.coreFailure(raw);
        ClientDiagnostics.get(this).record("connect", stage, "failed", failure.optString("error_code", "unknown"),
                SystemClock.elapsedRealtime() - connectStarted, "", failure.optInt("http_status"));
        String reason = "连接失败（" + ClientDiagnostics.stageLabel(stage) + "）：" + failure.optString("message");
        String phase = store.snapshot().optString("phase");
        // Only a session that was up reconnects, at most three times in a row.
        if (!phase.equals("connected") && !phase.equals("reconnecting") || ++failures > 3) {
            fail(reason);
            return;
        }
        store.reconnect(reason);
        store.phase("reconnecting", "正在重新连接");
        try {
            // A terminal failure takes a fresh lease and config; otherwise the same config
            // restarts.
            replaceCore(failure.optBoolean("terminal") ? renewedConfig() : config);
        } catch (Exception error) {
            fail(error.getMessage());
        }
    }

    /** Stops the current core (its counters go to closedStats) and starts a new one on the same interface. */
    private void replaceCore(String next) throws Exception {
        SessionStore store = SessionStore.get(this);
        Tunnel old = core;
        // Cleared before stopping, so the old core's final callbacks fail the identity check and
        // the monitor skips sampling.
        core = null;
        if (old != null) {
            old.stop();
            store.closedStats(old.stats());
        }
        // Moves the byte baselines so session totals keep growing across the restart.
        store.newCore();
        config = next;
        connectStarted = SystemClock.elapsedRealtime();
        startCore();
    }

    /** A new lease for the session: fresh credentials, and the config built from them. */
    private String renewedConfig() throws Exception {
        SessionStore store = SessionStore.get(this);
        lease(ManagedBusiness.prepare(this));
        String next = store.readConfig();
        store.configure(next);
        return next;
    }

    /** The lease is renewed once two thirds of it have passed. */
    private void lease(JSONObject response) throws Exception {
        // Converts the wall-clock expiry into elapsed-realtime terms. For example, expiry 90 s
        // ahead gives renewal after 60 s, and an expired lease still waits at least 1 s.
        long remaining = response.getLong("lease_expires_at") - System.currentTimeMillis();
        renewAt = SystemClock.elapsedRealtime() + Math.max(1000L, remaining * 2 / 3);
    }

    private void renew() {
        // Renewal is dropped when there is no core or no wanted session.
        if (core == null || !active) return;
        long started = SystemClock.elapsedRealtime();
        try {
            // The running core keeps its old config; the renewed one is used only at the next
            // replaceCore.
            config = renewedConfig();
            ClientDiagnostics.get(this).record("renew", "session_renewal", "ok", "none",
                    SystemClock.elapsedRealtime() - started, "", 0);
            SessionStore.get(this).log("info", "隧道会话已续期");
        } catch (Exception error) {
            ClientDiagnostics.get(this).failure("renew", "session_renewal", error, SystemClock.elapsedRealtime() - started,
                    error instanceof HttpBusinessApi.Failure ? ((HttpBusinessApi.Failure) error).requestID : "");
            // A terminal failure ends the session. Any other error retries 30 s later through
            // renewAt.
            if (error instanceof HttpBusinessApi.Failure && ((HttpBusinessApi.Failure) error).terminal()) {
                fail(error.getMessage());
                return;
            }
            SessionStore.get(this).log("warn", "隧道会话续期失败，稍后重试：" + error.getMessage());
            renewAt = SystemClock.elapsedRealtime() + 30_000L;
        }
    }

    /** A region chosen while connected: a tunnel session for it, then the core on its config. */
    private void switchRegion(String id, String country, String line) {
        SessionStore store = SessionStore.get(this);
        long started = SystemClock.elapsedRealtime();
        try {
            JSONObject response = ManagedBusiness.prepare(this, country);
            lease(response);
            // Filters the response's core_config to the line and country; a null proxyAll keeps
            // the saved routing choice.
            String next = store.readPreparedConfig(response.getJSONObject("core_config").toString(), line, null, country);
            // Validates and saves the choice first. If that throws, the catch reports the failure
            // and the running core is not touched.
            store.applyPreparedSelection(next, line, null, country);
            store.phase("reconnecting", "正在切换到" + store.lineLabel());
            // Set before the core restarts, so connected or fail can report the outcome against
            // this id.
            selection = id;
            replaceCore(next);
        } catch (Exception error) {
            String request = error instanceof HttpBusinessApi.Failure ? ((HttpBusinessApi.Failure) error).requestID : "";
            SelectionDiagnostics.failure(this, id, "country", country, null, "control", error,
                    SystemClock.elapsedRealtime() - started);
            store.selectionResult(id, "country", "failed",
                    SelectionDiagnostics.message(this, error, "control", request), null);
        }
    }

    private void startMonitor() {
        SessionStore.get(this).monitor(true);
        // Two threads, so a probe with its network timeouts does not hold up the one-second stats
        // tick.
        monitor = Executors.newScheduledThreadPool(2, r -> new Thread(r, "vpn-monitor"));
        monitor.scheduleWithFixedDelay(() -> {
            Tunnel current = core;
            if (current == null) return;
            SessionStore.get(this).stats(current.stats(), current.shadow());
            SessionStore.get(this).dnsStatus(current.dnsStatus());
            if (renewAt != 0 && SystemClock.elapsedRealtime() >= renewAt) {
                // Cleared before queuing, so the tick queues only one renew; renew sets the next
                // deadline through lease or its 30 s retry.
                renewAt = 0;
                work.execute(this::renew);
            }
        }, 1, 1, TimeUnit.SECONDS);
        // The first probe runs 3 s after start, then 60 s after each one ends.
        monitor.scheduleWithFixedDelay(this::probe, 3, 60, TimeUnit.SECONDS);
    }

    /**
     * Checks the way to the backend's origin: its name through the core's resolver (ProbeIO's DNS
     * query), TCP, TLS, and the probe path's answer, the exit address. A failed probe is recorded
     * and never resets the core.
     */
    private void probe() {
        // The probe is tied to this core and stores its result only if that core is still current.
        Tunnel current = core;
        if (current == null) return;
        long started = SystemClock.elapsedRealtime();
        String stage = "probe_target_dns";
        JSONObject result;
        try {
            // An empty or hostless base_url fails at stage probe_target_dns.
            URI target = new URI(ProxyBridge.preferences(this, "business-session").getString("base_url", ""));
            String host = target.getHost();
            if (host == null) throw new IOException("未配置后台地址");
            int port = target.getPort() > 0 ? target.getPort() : 443;
            // dnsStatus's server is "host:port". The query goes there by UDP with a 3 s timeout
            // and a 512-byte reply buffer.
            String[] server = new JSONObject(current.dnsStatus()).getString("server").split(":");
            String address;
            try (DatagramSocket udp = new DatagramSocket()) {
                udp.setSoTimeout(3000);
                byte[] query = ProbeIO.query(host);
                udp.send(new DatagramPacket(query, query.length, InetAddress.getByName(server[0]), Integer.parseInt(server[1])));
                DatagramPacket reply = new DatagramPacket(new byte[512], 512);
                udp.receive(reply);
                address = ProbeIO.ipv4(Arrays.copyOf(reply.getData(), reply.getLength()));
            }
            stage = "probe_tcp";
            try (Socket socket = new Socket()) {
                // Connects to the resolved address with 5 s connect and read timeouts.
                socket.connect(new InetSocketAddress(address, port), 5000);
                socket.setSoTimeout(5000);
                stage = "probe_tls";
                // TLS is layered over the connected socket. HTTPS endpoint identification checks
                // the certificate against host, since the connection itself was made to a bare
                // address.
                SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                SSLParameters parameters = secure.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                secure.setSSLParameters(parameters);
                secure.startHandshake();
                stage = "probe_http";
                // Connection: close lets the body be read to end of stream.
                secure.getOutputStream().write(("GET /" + PROBE_PATH + " HTTP/1.1\r\nHost: " + host + ":" + port
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                String exit = ProbeIO.body(secure.getInputStream());
                long elapsed = SystemClock.elapsedRealtime() - started;
                result = ApiCatalog.object("ok", true, "elapsed_ms", elapsed, "exit_ip", exit, "target", host);
                ClientDiagnostics.get(this).record("probe", stage, "ok", "none", elapsed, "", 200);
            }
        } catch (Exception error) {
            long elapsed = SystemClock.elapsedRealtime() - started;
            // A StatusFailure is recorded under code http_status with its status; other errors
            // take ClientDiagnostics.code.
            int status = error instanceof ProbeIO.StatusFailure ? ((ProbeIO.StatusFailure) error).status : 0;
            result = ApiCatalog.object("ok", false, "elapsed_ms", elapsed, "stage", stage,
                    "error", ClientDiagnostics.stageLabel(stage) + "：" + error.getMessage());
            ClientDiagnostics.get(this).record("probe", stage, "failed",
                    status != 0 ? "http_status" : ClientDiagnostics.code(error), elapsed, "", status);
        }
        if (core == current) SessionStore.get(this).probe(result);
    }

    /** The physical network the session runs on; a change of kind counts in network_changes. */
    private void watchNetwork() {
        // Notes the starting network; since network is still empty, this does not count as a
        // change.
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        physicalNetwork(manager);
        // This app's own default network is its VPN, so the networks beneath it are watched, and
        // any change of theirs re-reads which one carries the session.
        networkWatch = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network changed, NetworkCapabilities capabilities) {
                physicalNetwork(manager);
            }

            @Override public void onLost(Network lost) {
                physicalNetwork(manager);
            }
        };
        // Only non-VPN networks are watched, so the session's own VPN network raises no callbacks.
        manager.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkWatch);
    }

    private void physicalNetwork(ConnectivityManager manager) {
        try {
            noteNetwork(manager.getNetworkCapabilities(ApiTransport.physicalNetwork(this)));
        } catch (IOException none) {
            // When no physical network is found, "none" is recorded.
            noteNetwork(null);
        }
    }

    /**
     * Synchronized because connect calls it from the worker while the callbacks arrive on another
     * thread. For example, wifi to cellular counts one change, and so does wifi to none.
     */
    private synchronized void noteNetwork(NetworkCapabilities capabilities) {
        String name = capabilities == null ? "none"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        SessionStore.get(this).network(name, !network.isEmpty() && !network.equals(name));
        network = name;
    }

    /** Core, interface, watchers and the backend's tunnel session go; the phase is the caller's. */
    private void teardown() {
        // The monitor stops first so no sampling or renewal is queued against a stopping core. The
        // core stops before the interface closes, and the backend session closes last, where a
        // failure is only logged.
        SessionStore store = SessionStore.get(this);
        if (monitor != null) {
            monitor.shutdownNow();
            monitor = null;
            store.monitor(false);
        }
        if (networkWatch != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkWatch);
            networkWatch = null;
            network = "";
        }
        Tunnel old = core;
        core = null;
        if (old != null) {
            old.stop();
            store.closedStats(old.stats());
        }
        store.coreState("stopped");
        // Cleared so a later session waits for its own lease.
        renewAt = 0;
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
                // The interface is gone either way.
            }
            tun = null;
        }
        try {
            ManagedBusiness.close(this);
        } catch (Exception error) {
            store.log("warn", "隧道会话未能关闭：" + error.getMessage());
        }
    }

    /**
     * Clearing active lets the next CONNECT start a fresh connect. A pending region switch is
     * reported as failed with the same message.
     */
    private void fail(String message) {
        SessionStore store = SessionStore.get(this);
        teardown();
        if (selection != null) {
            store.selectionResult(selection, "country", "failed", message, null);
            selection = null;
        }
        active = false;
        leave();
        store.error(message);
        store.phase("error", message);
        store.persist();
    }

    /**
     * Passes through "stopping" during teardown, then ends in "idle".
     */
    private void stop() {
        SessionStore store = SessionStore.get(this);
        store.phase("stopping", "正在断开");
        teardown();
        active = false;
        leave();
        store.phase("idle", "已断开");
        store.persist();
    }

    private void leave() {
        DeviceCompatibility.stopForeground(this);
        stopSelf();
    }

    private void foreground(String text) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        // createNotificationChannel with an existing id does not create a second channel, so
        // calling it each time is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "VPN 连接状态", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentTitle("HopLink VPN")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Reusing the same id updates the shown notification instead of adding another.
        startForeground(NOTIFICATION, notification);
    }
}
