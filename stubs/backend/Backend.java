/*
 * A stand-in for the project's self-hosted business backend: a small working replacement server
 * on the JDK's HTTPS server, listening on 127.0.0.1 with its own self-signed certificate. It is a
 * sign-in and billing stand-in that never takes money: it keeps real state (devices, accounts with
 * hashed passwords, tokens, memberships, tunnel sessions, diagnostics; in memory, or in a JSON file
 * when run on its own) and computes every answer from the request and that state.
 *
 * Areas register their operations with route(method, pattern, handler) from an install(Backend)
 * method of their own file, called from the constructor below. Errors are answered as
 * {"error": code} by throwing Fail.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    /** Answers one request; a null answer means the handler wrote the response itself through request.exchange. */
    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** An error answer: the status and the body {"error": code}. */
    public static final class Fail extends Exception {
        public final int status;
        public final String code;

        public Fail(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    /** The identity behind an access token: the device and its account (null for the device alone). */
    public static final class Caller {
        public final State.Device device;
        public final State.Account account;

        Caller(State.Device device, State.Account account) {
            this.device = device;
            this.account = account;
        }

        /** The account's membership when signed in, otherwise the device's own. */
        public State.Membership membership() {
            return account != null ? account.membership : device.membership;
        }

        public String kind() {
            return account != null ? "account" : "device";
        }
    }

    public final class Request {
        public final String method;
        public final String path;
        /** Values of the pattern's {placeholders}. */
        public final Map<String, String> params;
        /** The JSON body, or for GET the query parameters as strings. */
        public final JSONObject body;
        public final HttpExchange exchange;
        private State.Device authenticated;

        Request(String method, String path, Map<String, String> params, JSONObject body, HttpExchange exchange) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.exchange = exchange;
        }

        private String bearer() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        }

        /** The device of a device token; 401 token_invalid for an unknown or expired one. */
        public State.Device device() throws Fail {
            State.Device device = state.deviceByToken(bearer(), now());
            if (device == null) throw new Fail(401, "token_invalid");
            authenticated = device;
            return device;
        }

        /** The identity of an access token; 401 token_invalid for an unknown or expired one. */
        public Caller caller() throws Fail {
            State.Session session = state.sessionByAccess(bearer(), now());
            if (session == null) throw new Fail(401, "token_invalid");
            State.Device device = state.devices.get(session.deviceId);
            authenticated = device;
            return new Caller(device, session.accountUid == null ? null : state.accounts.get(session.accountUid));
        }

        /**
         * Runs the handler once per Idempotency-Key of the authenticated device, path and body: a
         * replay of the same request gets the first successful answer. Without the header it
         * simply runs.
         */
        public JSONObject once(Handler handler) throws Exception {
            String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
            if (key == null || key.isEmpty() || authenticated == null) return handler.handle(this);
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(body.toString().getBytes(StandardCharsets.UTF_8));
            String slot = authenticated.id + " " + method + " " + path + " " + key + " " + java.util.HexFormat.of().formatHex(digest);
            JSONObject kept = state.idempotent.get(slot);
            if (kept != null) return new JSONObject(kept.toString());
            JSONObject answer = handler.handle(this);
            state.idempotent.put(slot, new JSONObject(answer.toString()));
            return answer;
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }
    }

    public final State state = new State();
    public final List<Relay> relays = new ArrayList<>();
    /** Added to the real time by now(); tests move the server's clock with advance(). */
    private volatile long clockOffsetMs;
    public long accessTtlMs = 3_600_000L;
    public long refreshTtlMs = 30L * 86_400_000L;
    public long deviceTokenTtlMs = 30L * 86_400_000L;
    public long leaseMs = 3_600_000L;
    /** Welcome trial given to each new device, in hours. */
    public int trialHours = 72;
    /** Devices a new account may bind. */
    public int deviceLimit = 3;
    final SSLContext tls;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final Path stateFile;
    private final List<Route> routes = new ArrayList<>();

    private Backend(int port, Path keystore, Path stateFile) throws Exception {
        this.stateFile = stateFile;
        if (stateFile != null && Files.exists(stateFile)) state.read(new JSONObject(Files.readString(stateFile)));
        if (keystore == null) keystore = Paths.get(System.getProperty("backend.keystore", "target/stub-tls/server.p12"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            store.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::dispatch);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        Accounts.install(this);
        Tunnels.install(this);
        Membership.install(this);
        Referrals.install(this);
        Upkeep.install(this);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); a null keystore means -Dbackend.keystore or target/stub-tls/server.p12. */
    public static Backend start(int port, Path keystore) throws Exception {
        return new Backend(port, keystore, null);
    }

    /** Runs the server on its own: args port (default 0) and state file (default backend-state.json). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Paths.get(args.length > 1 ? args[1] : "backend-state.json");
        Backend backend = new Backend(port, null, file);
        System.out.println("Backend stand-in at " + backend.url() + " (state in " + file.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        for (Relay relay : relays) relay.stop();
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    public void advance(Duration duration) {
        clockOffsetMs += duration.toMillis();
    }

    /** Registers an operation; the pattern is a path without the leading slash, e.g. "api/app/v1/tunnel-sessions/{id}". */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    public Relay relay(String country) {
        for (Relay relay : relays) if (relay.country.equals(country)) return relay;
        return null;
    }

    /** Ends every token pair of the device and revokes its open tunnel sessions (their relay connections close). */
    public void signOut(State.Device device) {
        state.sessions.removeIf(session -> session.deviceId.equals(device.id));
        for (State.Tunnel tunnel : state.tunnels.values()) {
            if (!tunnel.deviceId.equals(device.id) || !tunnel.state.equals("open")) continue;
            tunnel.state = "revoked";
            for (Relay relay : relays) relay.drop(tunnel);
        }
    }

    private void dispatch(HttpExchange exchange) {
        try {
            String requestID = exchange.getRequestHeaders().getFirst("X-Request-ID");
            if (requestID != null && requestID.matches("[A-Za-z0-9_-]{1,64}")) exchange.getResponseHeaders().set("X-Request-ID", requestID);
            int status;
            JSONObject answer;
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                while (path.startsWith("/")) path = path.substring(1);
                String[] parts = path.split("/");
                Route found = null;
                Map<String, String> params = new HashMap<>();
                boolean pathKnown = false;
                for (Route route : routes) {
                    if (route.parts.length != parts.length) continue;
                    Map<String, String> values = new HashMap<>();
                    boolean matched = true;
                    for (int i = 0; i < parts.length && matched; i++) {
                        if (route.parts[i].startsWith("{")) values.put(route.parts[i].substring(1, route.parts[i].length() - 1), parts[i]);
                        else matched = route.parts[i].equals(parts[i]);
                    }
                    if (!matched) continue;
                    pathKnown = true;
                    if (!route.method.equals(method)) continue;
                    found = route;
                    params = values;
                    break;
                }
                if (found == null) throw new Fail(pathKnown ? 405 : 404, pathKnown ? "method_not_allowed" : "not_found");
                JSONObject body = new JSONObject();
                if (method.equals("GET")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    if (query != null) for (String pair : query.split("&")) {
                        int equals = pair.indexOf('=');
                        if (equals > 0) body.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                    }
                } else {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    try {
                        if (!text.isBlank()) body = new JSONObject(text);
                    } catch (JSONException error) {
                        throw new Fail(400, "bad_json");
                    }
                }
                Request request = new Request(method, path, params, body, exchange);
                synchronized (state) {
                    answer = found.handler.handle(request);
                    if (stateFile != null) save();
                }
                if (answer == null) return;
                status = 200;
            } catch (Fail fail) {
                status = fail.status;
                answer = new JSONObject().put("error", fail.code);
            } catch (Exception error) {
                error.printStackTrace();
                status = 500;
                answer = new JSONObject().put("error", "internal_error");
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void save() throws Exception {
        Path temporary = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Files.writeString(temporary, state.json().toString(1));
        Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
