/*
 * Supplies HTTPS connections to an API whose candidate endpoints, alternate TLS server names and
 * optional HTTPDNS resolvers come from an RSA-signed JSON manifest. One instance is cached per
 * endpoint string, and it becomes managed only when a bundled asset names that endpoint as its
 * primary base. A managed instance then verifies the bundled manifest, may adopt a newer cached
 * one, restores persisted per-route health and starts a background fetch. Callers take an ordered
 * list from routes(), open() each URL and report success() or failure(); failures feed the DNS
 * helper, the route policy and SNI rotation, then request a throttled refresh. The instance
 * monitor guards config, versionFloor, sniPosition and lastFetch.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiTransport {
    /**
     * Keyed by the raw endpoint string and guarded by get's class lock, so two spellings of one
     * endpoint produce two independent instances.
     */
    private static final Map<String, ApiTransport> INSTANCES = new HashMap<>();
    /**
     * A single daemon thread runs manifest fetches one at a time and never keeps the process
     * alive.
     */
    private static final ExecutorService CONFIG_IO = Executors.newSingleThreadExecutor(r -> {
        Thread task = new Thread(r, "api-config");
        task.setDaemon(true);
        return task;
    });
    /**
     * Two daemon threads whose only job is to run disconnect when a request's overall deadline
     * passes.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newScheduledThreadPool(2, r -> {
                Thread task = new Thread(r, "api-deadline");
                task.setDaemon(true);
                return task;
            });

    private final Context context;
    private final SharedPreferences prefs;
    private final ApiDns dns;
    private final ApiRoutePolicy policy = new ApiRoutePolicy();
    private final String base;
    private final boolean managed;
    private final PublicKey key;
    private final SSLSocketFactory sockets;
    /**
     * seed is the bundled manifest, checked at startup; routes() falls back to it by identity when
     * config has expired.
     */
    private JSONObject seed;
    private JSONObject config;
    /**
     * Highest manifest version seen from the bundle, the cache or a fetch; fetched manifests below
     * it are rejected, so no source can roll the configuration back.
     */
    private long versionFloor;
    /**
     * Failure count per normalized endpoint string, read by openDirect as the index into that
     * origin's alternate SNI names.
     */
    private final Map<String, Integer> sniPosition = new HashMap<>();
    /**
     * Volatile because refresh sets it under the lock while the worker clears it without the lock.
     */
    private volatile boolean fetching;
    /**
     * Wall-clock milliseconds when the last fetch was scheduled; it drives the refresh throttle.
     */
    private long lastFetch;

    /**
     * `at` is an absolute elapsedRealtime value; the delay is clamped to at least 1 ms, so a
     * deadline already past disconnects almost at once. Example: at = now + 5000 disconnects after
     * 5000 ms. The returned future lets the caller cancel it.
     */
    static ScheduledFuture<?> deadline(HttpsURLConnection connection, long at) {
        return DEADLINES.schedule(connection::disconnect,
                Math.max(1, at - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
    }

    /**
     * Class-level synchronization makes concurrent first calls create one instance; if the
     * constructor throws, nothing is cached and the next call tries again.
     */
    static synchronized ApiTransport get(Context source, String endpoint) throws Exception {
        ApiTransport transport = INSTANCES.get(endpoint);
        if (transport == null) {
            transport = new ApiTransport(source, endpoint);
            INSTANCES.put(endpoint, transport);
        }
        return transport;
    }

    /**
     * prefs and dns are built before the asset is read so they exist in both modes. Only a missing
     * asset means unmanaged; malformed JSON or a bad key, certificate or manifest throws out of
     * the constructor.
     */
    private ApiTransport(Context source, String endpoint) throws Exception {
        context = source.getApplicationContext();
        base = endpoint;
        prefs = ProxyBridge.preferences(context, "api-transport");
        dns = new ApiDns(prefs);
        JSONObject bundle = null;
        try (InputStream input = context.getAssets().open("api-transport.json")) {
            bundle = new JSONObject(SessionStore.read(input, 64 * 1024));
        } catch (FileNotFoundException ignored) {
            // Without the bundled asset the transport stays unmanaged.
        }
        // The match is exact on the string, so a trailing-slash difference between endpoint and
        // primary_base leaves the transport unmanaged.
        managed = bundle != null && endpoint.equals(bundle.optString("primary_base"));
        if (!managed) {
            key = null;
            sockets = null;
            config = new JSONObject();
            return;
        }
        // key must be set before verify is called, because verify checks signatures against it.
        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.decode(bundle.getString("public_key"), Base64.DEFAULT)));
        sockets = trustedSockets(bundle.getString("ca_pem"));
        // Startup mode skips the clock checks, so the bundled manifest stays usable however wrong
        // the device clock is.
        seed = verify(bundle.getJSONObject("manifest"), true);
        config = seed;
        versionFloor = seed.getLong("version");
        // The cached envelope is checked with the same key. Its version raises the floor even when
        // the manifest is not adopted. Adoption also needs issued_at no more than 300 s ahead and
        // expires_at not yet past. Example: bundle version 5 and an expired cache at version 7
        // give floor 7 with config still the bundle.
        String cached = prefs.getString("manifest", "");
        if (!cached.isEmpty()) {
            try {
                JSONObject old = verify(new JSONObject(cached), true);
                versionFloor = Math.max(versionFloor, old.getLong("version"));
                if (old.getLong("version") >= config.getLong("version")
                        && old.getLong("issued_at") <= System.currentTimeMillis() / 1000 + 300
                        && old.getLong("expires_at") >= System.currentTimeMillis() / 1000) {
                    config = old;
                }
            } catch (Exception ignored) {
                // A corrupted local cache must not break signed startup config.
            }
        }
        long now = System.currentTimeMillis();
        JSONObject health;
        try {
            // Malformed saved health JSON is treated as empty instead of failing startup.
            health = new JSONObject(prefs.getString("health", "{}"));
        } catch (Exception e) {
            health = new JSONObject();
        }
        // Keys have the form "group|endpoint"; a key with no bar, or one starting with it, is
        // skipped.
        for (Iterator<String> iterator = health.keys(); iterator.hasNext(); ) {
            String route = iterator.next();
            int separator = route.indexOf('|');
            if (separator <= 0) continue;
            JSONObject saved = health.optJSONObject(route);
            if (saved == null) continue;
            ApiRoutePolicy.Health item = policy.state(
                    route.substring(0, separator), route.substring(separator + 1));
            // Clamps restored values: failures to 0..10, retryAt to at most five minutes ahead,
            // lastSuccess to no later than now. Example: a saved retry_at an hour ahead becomes
            // now + 300000.
            item.failures = Math.min(10, Math.max(0, saved.optInt("failures")));
            item.retryAt = Math.min(now + 300_000L, saved.optLong("retry_at"));
            item.lastSuccess = Math.min(now, saved.optLong("success"));
        }
        // lastFetch is still 0 here, so the six-hour throttle passes and the first fetch is
        // scheduled.
        refresh(false);
    }

    private static String endpoint(String value) throws Exception {
        URI parsed = new URI(value);
        if (!"https".equals(parsed.getScheme())
                || parsed.getHost() == null
                || parsed.getUserInfo() != null
                || parsed.getQuery() != null
                || parsed.getFragment() != null
                || (!parsed.getPath().isEmpty() && !parsed.getPath().equals("/"))) {
            throw new IOException("API 配置地址无效");
        }
        return value.endsWith("/") ? value : value + "/";
    }

    /**
     * The signature is checked over the raw payload bytes before they are parsed. Decoded sizes
     * are capped at 48 KiB for the payload and 1 KiB for the signature.
     */
    private JSONObject verify(JSONObject envelope, boolean startup) throws Exception {
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        if (payload.length > 48 * 1024 || signature.length > 1024) {
            throw new IOException("API 配置过大");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("API 配置签名无效");
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;
        long issuedAt = manifest.getLong("issued_at");
        long expiresAt = manifest.getLong("expires_at");
        // Requires schema 1, a version of at least 1, and a validity window that is positive and
        // at most 35 days. Outside startup it also rejects issued_at more than 300 s in the future
        // and expires_at already past.
        if (manifest.getInt("schema") != 1
                || manifest.getLong("version") < 1
                || expiresAt <= issuedAt
                || expiresAt - issuedAt > 35 * 24 * 3600
                || !startup && (issuedAt > now + 300 || expiresAt < now)) {
            throw new IOException("API 配置已过期或无效");
        }
        JSONObject groups = manifest.getJSONObject("groups");
        for (String group : new String[] {"init", "general", "purchase"}) {
            JSONArray routes = groups.getJSONArray(group);
            if (routes.length() < 1 || routes.length() > 6) throw new IOException("API 候选数量无效");
            Set<String> unique = new HashSet<>();
            for (int index = 0; index < routes.length(); index++) {
                if (!unique.add(endpoint(routes.getString(index)))) throw new IOException("API 候选重复");
            }
        }
        // Two to six config sources are required, each a valid origin.
        JSONArray sources = manifest.getJSONArray("config_sources");
        if (sources.length() < 2 || sources.length() > 6) throw new IOException("API 配置源无效");
        for (int index = 0; index < sources.length(); index++) endpoint(sources.getString(index));
        // sni_hosts is optional. Each key must be a valid origin, and it maps to at most six
        // names. Each name must start and end with a letter or digit and may contain only letters,
        // digits, dots and hyphens, up to 253 characters.
        JSONObject sniHosts = manifest.optJSONObject("sni_hosts");
        if (sniHosts != null) {
            for (Iterator<String> origins = sniHosts.keys(); origins.hasNext(); ) {
                String origin = origins.next();
                endpoint(origin);
                JSONArray names = sniHosts.getJSONArray(origin);
                if (names.length() > 6) throw new IOException("SNI 配置过大");
                for (int index = 0; index < names.length(); index++) {
                    if (!names.getString(index).matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?")) {
                        throw new IOException("SNI 配置无效");
                    }
                }
            }
        }
        // httpdns is optional. It may list up to eight lowercase hostnames and must list one or
        // two resolver URLs.
        JSONObject dns = manifest.optJSONObject("httpdns");
        if (dns != null) {
            JSONArray hosts = dns.getJSONArray("hosts");
            JSONArray dnsSources = dns.getJSONArray("sources");
            if (hosts.length() > 8 || dnsSources.length() < 1 || dnsSources.length() > 2) {
                throw new IOException("HTTPDNS 配置无效");
            }
            for (int index = 0; index < hosts.length(); index++) {
                if (!hosts.getString(index).matches("[a-z0-9.-]+")) throw new IOException("HTTPDNS 域名无效");
            }
            for (int index = 0; index < dnsSources.length(); index++) {
                URL resolver = new URL(dnsSources.getString(index));
                if (!resolver.getPath().equals("/api/app/v1/transport/resolve")
                        || resolver.getQuery() != null || resolver.getRef() != null
                        || resolver.getUserInfo() != null || !resolver.getProtocol().equals("https")) {
                    throw new IOException("HTTPDNS 入口无效");
                }
                String resolverOrigin = resolver.getProtocol() + "://" + resolver.getAuthority() + "/";
                boolean registered = false;
                for (int source = 0; source < sources.length(); source++) {
                    if (endpoint(sources.getString(source)).equals(resolverOrigin)) {
                        registered = true;
                    }
                }
                if (!registered) throw new IOException("HTTPDNS 入口未注册");
            }
        }
        return manifest;
    }

    /**
     * An unmanaged instance returns only the base endpoint. Otherwise an expired fetched or cached
     * config reverts to the seed. The group's routes are then normalized, and ApiRoutePolicy
     * orders them using the current time.
     */
    synchronized List<String> routes(String group) throws Exception {
        if (!managed) return Collections.singletonList(base);
        if (config != seed && config.optLong("expires_at") < System.currentTimeMillis() / 1000) {
            config = seed;
        }
        JSONArray array = config.getJSONObject("groups").getJSONArray(group);
        List<String> routes = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            routes.add(endpoint(array.getString(index)));
        }
        return policy.order(group, routes, System.currentTimeMillis());
    }

    /**
     * Records the success and persists health at once, so the route ordering survives a restart.
     */
    synchronized void success(String group, String endpoint) {
        if (!managed) return;
        policy.success(group, endpoint, System.currentTimeMillis());
        saveHealth();
    }

    /**
     * Marks the host failed in the DNS helper; a malformed URL is ignored there but still
     * recorded. Then it updates the policy, advances this endpoint's SNI rotation, persists health
     * and forces a refresh under the 30-second throttle. Example: with three names the counter
     * goes 0→1, so the next connection uses the second name, and the fourth failure wraps back to
     * the first.
     */
    synchronized void failure(String group, String endpoint) {
        if (!managed) return;
        try {
            dns.failed(new URL(endpoint).getHost());
        } catch (Exception ignored) {
        }
        policy.failure(group, endpoint, System.currentTimeMillis());
        sniPosition.put(endpoint, (sniPosition.containsKey(endpoint) ? sniPosition.get(endpoint) : 0) + 1);
        saveHealth();
        refresh(true);
    }

    /**
     * Rebuilds the whole health object from the current config's candidates, so entries for routes
     * no longer listed are dropped. The lock is reentrant for callers already holding it, and
     * apply() writes asynchronously.
     */
    private synchronized void saveHealth() {
        try {
            JSONObject object = new JSONObject();
            for (String group : new String[] {"init", "general", "purchase"}) {
                JSONArray candidates = config.getJSONObject("groups").getJSONArray(group);
                for (int index = 0; index < candidates.length(); index++) {
                    String endpoint = endpoint(candidates.getString(index));
                    ApiRoutePolicy.Health item = policy.state(group, endpoint);
                    object.put(group + "|" + endpoint, ApiCatalog.object(
                            "failures", item.failures,
                            "retry_at", item.retryAt,
                            "success", item.lastSuccess));
                }
            }
            prefs.edit().putString("health", object.toString()).apply();
        } catch (Exception ignored) {
            // Health persistence errors are ignored.
        }
    }

    /**
     * Prefers the active network when it has internet and is not a VPN. Otherwise it takes the
     * first such network from getAllNetworks, and it throws when none qualifies.
     */
    static Network physicalNetwork(Context context) throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        if (capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
            return active;
        }
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities item = manager.getNetworkCapabilities(candidate);
            if (item != null
                    && item.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && item.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return candidate;
            }
        }
        throw new IOException("当前没有可用于后台通信的网络");
    }

    /**
     * The network is chosen again on each call. The httpdns section is read under the lock, but
     * resolution runs outside it, so slow lookups do not block routes or reports. Unmanaged
     * instances skip resolution entirely.
     */
    HttpsURLConnection open(URL url) throws Exception {
        Network network = physicalNetwork(context);
        JSONObject httpdns;
        synchronized (this) {
            httpdns = config.optJSONObject("httpdns");
        }
        String address = managed ? dns.resolve(url.getHost(), httpdns, network, this::openDirect) : "";
        if (address.isEmpty()) return openDirect(network, url);
        // Connects to the resolved address with the original port and path; a port of -1 keeps the
        // https default. The Host header carries the original authority.
        HttpsURLConnection connection = openDirect(network,
                new URL("https", address, url.getPort(), url.getFile()));
        String host = url.getHost();
        connection.setRequestProperty("Host", url.getAuthority());
        // HTTPDNS changes only the address; certificate and hostname checks
        // still use the original hostname.
        connection.setSSLSocketFactory(new NamedSockets(sockets, host, true));
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        // Whatever hostname the connection reports, the session is verified against the original
        // host, because the connection itself targets the resolved address.
        connection.setHostnameVerifier((ignored, session) -> platform.verify(host, session));
        return connection;
    }

    /**
     * Also passed to the DNS helper as the opener, so resolver requests use the same network,
     * trust and SNI rules. Unmanaged connections keep the platform defaults.
     */
    private HttpsURLConnection openDirect(Network network, URL url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(url);
        if (!managed) return connection;
        String name = "";
        synchronized (this) {
            JSONObject sniHosts = config.optJSONObject("sni_hosts");
            String origin = url.getProtocol() + "://" + url.getAuthority() + "/";
            JSONArray candidates = sniHosts == null ? null : sniHosts.optJSONArray(origin);
            // Rotation is kept per origin and advances on each recorded failure.
            if (candidates != null && candidates.length() > 0) {
                // Example: with names [a, b] and three recorded failures, 3 % 2 = 1 selects b.
                int round = sniPosition.containsKey(origin) ? sniPosition.get(origin) : 0;
                name = candidates.optString(round % candidates.length());
            }
        }
        // Without a signed alternate name, use the trusted factory without an SNI override.
        connection.setSSLSocketFactory(name.isEmpty() ? sockets : new NamedSockets(sockets, name));
        return connection;
    }

    /**
     * Returns early when unmanaged, when a fetch is already running, or when the throttle has not
     * elapsed: 30 s when forced and six hours otherwise. lastFetch is set before any work, so a
     * round where every source fails still counts. Example: a forced call 10 s after a fetch is
     * skipped, and one at 31 s runs.
     */
    synchronized void refresh(boolean force) {
        if (!managed || fetching) return;
        long now = System.currentTimeMillis();
        long interval = force ? 30_000L : 6L * 3_600_000L;
        if (now - lastFetch < interval) return;
        lastFetch = now;
        fetching = true;
        CONFIG_IO.execute(() -> {
            try {
                List<String> sources;
                // Copies the source list under the lock and does the network work without it.
                synchronized (this) {
                    JSONArray array = config.getJSONArray("config_sources");
                    sources = new ArrayList<>();
                    for (int index = 0; index < array.length(); index++) sources.add(array.getString(index));
                }
                for (String source : sources) {
                    HttpsURLConnection connection = null;
                    try {
                        // Goes through open(), so HTTPDNS and SNI rotation also apply to config
                        // fetches. Redirects are disabled, so the manifest must come from the
                        // named source. Any non-200 status moves on to the next source, and
                        // finally still disconnects.
                        connection = open(new URL(endpoint(source) + "api/app/v1/transport/config"));
                        connection.setConnectTimeout(2500);
                        connection.setReadTimeout(3500);
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("Accept", "application/json");
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
                        JSONObject envelope;
                        try (InputStream input = connection.getInputStream()) {
                            envelope = new JSONObject(SessionStore.read(input, 64 * 1024));
                        }
                        // Fetched manifests are checked against the clock, unlike the bundled and
                        // cached ones in the constructor.
                        JSONObject candidate = verify(envelope, false);
                        synchronized (this) {
                            // A lower version is skipped for the next source, while an equal
                            // version is accepted. On adoption the floor rises, the raw envelope
                            // is cached for the next start, and health is re-saved against the new
                            // candidate set.
                            if (candidate.getLong("version") < versionFloor) continue;
                            versionFloor = candidate.getLong("version");
                            config = candidate;
                            prefs.edit().putString("manifest", envelope.toString()).apply();
                            saveHealth();
                        }
                        // Ends the round after the first accepted manifest; the outer finally
                        // clears fetching.
                        return;
                    } catch (Exception ignored) {
                        // Continue across independent signed configuration sources.
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
            } catch (Exception ignored) {
                // An unreadable source list ends this refresh round.
            } finally {
                fetching = false;
            }
        });
    }

    /**
     * Builds a TLS socket factory that accepts a server chain if the platform trust store accepts
     * it, and otherwise if the bundled CA alone does. Client checks and accepted issuers come only
     * from the platform. Only the first certificate in the PEM is loaded.
     */
    private static SSLSocketFactory trustedSockets(String pem) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null);
        store.setCertificateEntry("hoplink-api", factory.generateCertificate(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        TrustManagerFactory pinned = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        platform.init((KeyStore) null);
        pinned.init(store);
        X509TrustManager normal = (X509TrustManager) platform.getTrustManagers()[0];
        X509TrustManager alternate = (X509TrustManager) pinned.getTrustManagers()[0];
        X509TrustManager manager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                normal.checkClientTrusted(chain, type);
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                try {
                    normal.checkServerTrusted(chain, type);
                } catch (CertificateException first) {
                    alternate.checkServerTrusted(chain, type);
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return normal.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {manager}, null);
        return context.getSocketFactory();
    }

    /**
     * Wraps the trusted factory, and every socket it creates passes through configure. In identity
     * mode SSL sockets are wrapped in ApiIdentitySocket with the name. Otherwise the name is set
     * as SNI: through SSLParameters on API 24 and later, or earlier through a reflective
     * setHostname, which throws if that method is absent. Sockets that are not SSL sockets are
     * returned unchanged.
     */
    private static final class NamedSockets extends SSLSocketFactory {
        final SSLSocketFactory delegate;
        final String name;
        final boolean identity;

        NamedSockets(SSLSocketFactory delegate, String name) {
            this(delegate, name, false);
        }

        NamedSockets(SSLSocketFactory delegate, String name, boolean identity) {
            this.delegate = delegate;
            this.name = name;
            this.identity = identity;
        }

        private Socket configure(Socket socket) throws IOException {
            if (identity && socket instanceof SSLSocket) {
                return new ApiIdentitySocket((SSLSocket) socket, name);
            }
            if (socket instanceof SSLSocket) {
                if (Build.VERSION.SDK_INT >= 24) {
                    SSLSocket secure = (SSLSocket) socket;
                    javax.net.ssl.SSLParameters parameters = secure.getSSLParameters();
                    parameters.setServerNames(Collections.singletonList(new SNIHostName(name)));
                    secure.setSSLParameters(parameters);
                } else {
                    try {
                        socket.getClass().getMethod("setHostname", String.class).invoke(socket, name);
                    } catch (ReflectiveOperationException error) {
                        throw new IOException("当前 TLS 实现不支持备用入口 SNI", error);
                    }
                }
            }
            return socket;
        }

        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        @Override public Socket createSocket(Socket socket, String host, int port, boolean close) throws IOException {
            return configure(delegate.createSocket(socket, host, port, close));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return configure(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, java.net.InetAddress local, int localPort) throws IOException {
            return configure(delegate.createSocket(host, port, local, localPort));
        }
        @Override public Socket createSocket(java.net.InetAddress host, int port) throws IOException {
            return configure(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(java.net.InetAddress host, int port, java.net.InetAddress local, int localPort) throws IOException {
            return configure(delegate.createSocket(host, port, local, localPort));
        }
        /**
         * The unconnected form is configured as well, so connections that create a socket first
         * and connect later still get the name.
         */
        @Override public Socket createSocket() throws IOException {
            return configure(delegate.createSocket());
        }
    }
}
