/*
 * Acts as the app's client for an HTTPS business backend, keeping device and account credentials
 * in the shared BusinessSession. When ProxyBridge.owner is false, each call is forwarded to
 * ProxyBridge.api. Otherwise the call runs here under AUTH_LOCK. Owned calls first make sure a
 * device identity exists, then a session access token, which is refreshed within 30 seconds of
 * expiry or once after a 401. capture stores credentials from responses, and each operation
 * handler clears idempotency keys and tunnel or purchase state after specific outcomes. Every
 * request goes through raw, which tries up to three transport routes within 18 seconds, and rawAt,
 * which performs one HTTPS exchange and records diagnostics.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpBusinessApi implements BusinessApi {
    /**
     * Static, so it is shared by every instance in the process. The synchronized methods only lock
     * their own instance, while this lock serializes device bootstrap, session creation and token
     * refresh across all instances.
     */
    private static final Object AUTH_LOCK = new Object();
    private final Context context;
    private final ApiCatalog catalog;
    private final String base;
    private final BusinessSession session;
    /**
     * Not final because raw creates it lazily through ApiTransport.get on the first request.
     */
    private ApiTransport transport;
    HttpBusinessApi(Context app, ApiCatalog source, String baseURL) throws Exception {
        URI uri = URI.create(baseURL);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new IOException("后台地址须为 HTTPS 基础地址");
        context = app.getApplicationContext();
        catalog = source;
        base = baseURL.endsWith("/") ? baseURL : baseURL + "/";
        session = BusinessSession.get(app);
    }
    public String mode() {
        return "https";
    }
    /**
     * Only the listed keys that are present are copied. A response without refresh_token therefore
     * leaves the stored one in place. When identity_kind is present, logged_in is set to true only
     * if its value is "account". An empty result skips the merge.
     */
    private void capture(JSONObject response) throws Exception {
        JSONObject values = new JSONObject();
        for (String key : new String[]{"access_token", "refresh_token", "expires_at", "device_token", "device_id", "gid", "uid", "rid"})
            if (response.has(key)) values.put(key, response.get(key));
        if (response.has("identity_kind")) {
            values.put("identity_kind", response.getString("identity_kind"));
            boolean logged = response.optString("identity_kind").equals("account");
            ProxyBridge.preferences(context, "business-session").edit().putBoolean("logged_in", logged).apply();
        }
        if (values.length() > 0) session.merge(values);
    }
    /**
     * A device counts as registered only when both device_id and device_token are non-empty. If
     * the stored metadata version is not "1", a PATCH with the device token updates the metadata
     * and then records "1", so this runs once per stored session.
     */
    private void ensureDevice() throws Exception {
        if (!session.string("device_id").isEmpty() && !session.string("device_token").isEmpty()) {
            if (!session.string("device_metadata_version").equals("1")) {
                deviceCall("PATCH", "app36/device", DeviceIdentity.metadata(context, session), "");
                session.merge(ApiCatalog.object("device_metadata_version", "1"));
            }
            return;
        }
        bootstrapDevice();
    }
    /**
     * Stored installation values are reused, so re-registration presents the same identity; new
     * ones are generated only when missing. The secret is two dashless UUIDs, giving 64 hex
     * characters. Both values are persisted before the POST, so a failed request is retried later
     * with the same values.
     */
    private void bootstrapDevice() throws Exception {
        String installationID = session.string("installation_id");
        String installationSecret = session.string("installation_secret");
        if (installationID.isEmpty()) installationID = UUID.randomUUID().toString();
        if (installationSecret.isEmpty()) installationSecret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        session.merge(ApiCatalog.object("installation_id", installationID, "installation_secret", installationSecret));
        JSONObject body = DeviceIdentity.metadata(context, session);
        body.put("installation_id", installationID).put("installation_secret", installationSecret).put("platform", "android");
        // Registration carries no bearer token and no idempotency key.
        JSONObject response = raw("POST", "app36/device", body, "", "");
        // Account tokens, tunnel state and purchase keys are cleared after each new registration.
        // This must happen before capture, or the removal would erase the values just received.
        session.remove("access_token", "refresh_token", "refresh_attempt", "identity_kind", "tunnel_session_id", "tunnel_request_key", "tunnel_config", "tunnel_expires_at", "purchase_key", "purchase_parameters");
        ProxyBridge.preferences(context, "business-session").edit().putBoolean("logged_in", false).apply();
        capture(response);
        // The response's access_token becomes device_token. capture has already stored it as
        // access_token too, but ensureAccess still opens a session unless a refresh_token also
        // came back.
        session.merge(ApiCatalog.object("installation_id", installationID, "device_token", response.getString("access_token"), "device_metadata_version", "1"));
    }
    /**
     * Sends the request with the device token. It re-registers and retries exactly once on
     * token_invalid or device_mismatch. A failure on the retry propagates unchanged.
     */
    private JSONObject deviceCall(String method, String path, JSONObject body, String idempotencyKey) throws Exception {
        try {
            return raw(method, path, body, session.string("device_token"), idempotencyKey);
        } catch (Failure failure) {
            // Because && binds tighter than ||, this rethrows when the code is neither of the two,
            // or when either installation value is missing, since re-registration would then mint
            // a new identity.
            if (!failure.code.equals("token_invalid") && !failure.code.equals("device_mismatch") || session.string("installation_id").isEmpty() || session.string("installation_secret").isEmpty()) throw failure;
            bootstrapDevice();
            return raw(method, path, body, session.string("device_token"), idempotencyKey);
        }
    }
    /**
     * Both tokens are required; with either missing, the device token is exchanged for a new
     * session. device_is_account_bound is turned into a 401 account_required, which
     * expiredIdentity treats as an expired identity.
     */
    private void ensureAccess() throws Exception {
        if (!session.string("access_token").isEmpty() && !session.string("refresh_token").isEmpty()) return;
        try {
            JSONObject response = raw("POST", "api/app/v1/device/session", new JSONObject(), session.string("device_token"), "");
            capture(response);
        } catch (Failure failure) {
            if (failure.code.equals("device_is_account_bound")) throw new Failure(401, "account_required");
            throw failure;
        }
    }
    /**
     * Both a 401/403 status and one of the five codes are needed. For example a 403 with
     * "no_entitlement" returns false.
     */
    private static boolean expiredIdentity(Failure failure) {
        return (failure.status == 401 || failure.status == 403) && Arrays.asList("token_invalid", "refresh_invalid", "device_revoked", "authentication_required", "account_required").contains(failure.code);
    }
    private JSONObject readAccount() throws Exception {
        return readIdentity("app36/user");
    }
    /**
     * Reads through endpoint. On an expired identity it drops account tokens and tunnel state,
     * marks the user logged out, opens a fresh session from the device token and retries once.
     * Purchase keys are kept here, unlike in bootstrapDevice.
     */
    private JSONObject readIdentity(String path) throws Exception {
        try {
            return endpoint("GET", path, new JSONObject());
        } catch (Failure failure) {
            if (!expiredIdentity(failure)) throw failure;
            synchronized (AUTH_LOCK) {
                session.remove("access_token", "refresh_token", "refresh_attempt", "identity_kind", "tunnel_session_id", "tunnel_request_key", "tunnel_config", "tunnel_expires_at");
                ProxyBridge.preferences(context, "business-session").edit().putBoolean("logged_in", false).apply();
                ensureAccess();
                return endpoint("GET", path, new JSONObject());
            }
        }
    }
    /**
     * The signature is the operation, a colon and the base64 of a 32-byte SHA-256 digest (44
     * characters) of the params JSON. While the signature matches the stored one, the same
     * command_key is returned, so retrying an identical login sends the same Idempotency-Key.
     * Changed params get a new UUID.
     */
    private String commandKey(String operation, JSONObject params) throws Exception {
        String signature = operation + ":" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(params.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        JSONObject current = session.snapshot();
        if (!signature.equals(current.optString("command_signature")) || current.optString("command_key").isEmpty()) session.merge(ApiCatalog.object("command_signature", signature, "command_key", UUID.randomUUID().toString()));
        return session.string("command_key");
    }
    /**
     * When not forced, it returns early if expires_at is at least 30 s ahead. When forced, it
     * returns if the stored access token no longer equals failedToken, meaning another caller
     * already refreshed. The attempt id survives a lost response, so the retry reuses it, and it
     * is removed only on success.
     */
    private void refresh(String failedToken, boolean forced) throws Exception {
        synchronized (AUTH_LOCK) {
            JSONObject current = session.snapshot();
            // For example, with expires_at 45000 ms ahead the check holds and nothing happens; at
            // 10000 ms ahead a refresh is sent.
            if (!forced && current.optLong("expires_at") >= System.currentTimeMillis() + 30000L) return;
            if (forced && !current.optString("access_token").equals(failedToken)) return;
            String refresh = session.string("refresh_token");
            if (refresh.isEmpty()) return;
            String attempt = session.string("refresh_attempt");
            if (attempt.isEmpty()) {
                attempt = UUID.randomUUID().toString();
                session.merge(ApiCatalog.object("refresh_attempt", attempt));
            }
            try {
                // The refresh request carries no bearer token. capture stores the returned tokens
                // and expires_at.
                capture(raw("POST", "api/app/v1/auth/refresh", ApiCatalog.object("refresh_token", refresh, "attempt_id", attempt), "", ""));
                session.remove("refresh_attempt");
            } catch (Failure failure) {
                // A 401 or 403 means the refresh token itself was rejected, so both tokens are
                // dropped and logged_in is cleared. Other failures keep them for a later attempt.
                if (failure.status == 401 || failure.status == 403) {
                    session.remove("access_token", "refresh_token", "refresh_attempt");
                    ProxyBridge.preferences(context, "business-session").edit().putBoolean("logged_in", false).apply();
                }
                throw failure;
            }
        }
    }
    /**
     * Path-level entry used by readIdentity. A non-owner forwards with an empty operation name.
     * The owner takes AUTH_LOCK on top of the instance lock.
     */
    synchronized JSONObject endpoint(String method, String path, JSONObject body) throws Exception {
        if (!ProxyBridge.owner) return ProxyBridge.api(context, base, "", method, path, body);
        synchronized (AUTH_LOCK) {
            return endpointOwned(method, path, body);
        }
    }
    /**
     * Order matters: device, then session, then a proactive refresh, then the request, then a
     * single reactive refresh and retry. A 403 is not refreshed.
     */
    private JSONObject endpointOwned(String method, String path, JSONObject body) throws Exception {
        ensureDevice();
        ensureAccess();
        JSONObject current = session.snapshot();
        if (!current.optString("refresh_token").isEmpty() && current.optLong("expires_at") < System.currentTimeMillis() + 30000L) refresh("", false);
        String token = session.string("access_token");
        try {
            return raw(method, path, body, token, "");
        } catch (Failure failure) {
            // Only a 401 with a stored refresh token is retried. The retry uses whatever token is
            // stored after refresh(token, true), including one another caller installed.
            if (failure.status != 401 || session.string("refresh_token").isEmpty()) throw failure;
            refresh(token, true);
            return raw(method, path, body, session.string("access_token"), "");
        }
    }
    /**
     * Operation-level entry: a non-owner forwards the operation name with an empty method and
     * path, and the catalog is resolved on the other side.
     */
    public synchronized JSONObject call(String operation, JSONObject params) throws Exception {
        if (!ProxyBridge.owner) return ProxyBridge.api(context, base, operation, "", "", params);
        synchronized (AUTH_LOCK) {
            return callOwned(operation, params);
        }
    }
    /**
     * auth.context, support.entry, logs.upload and the three identity reads are handled before the
     * generic catalog path. Only the generic path needs an access session; the others use the
     * device token or readIdentity.
     */
    private JSONObject callOwned(String operation, JSONObject params) throws Exception {
        ensureDevice();
        if (operation.equals("auth.context"))
            return deviceCall("GET", "api/app/v1/auth/context", new JSONObject(), "");
        if (operation.equals("support.entry")) {
            // A refresh failure is tolerated only when it leaves no access token, which refresh
            // causes on 401/403. The entry is then sent without account_token.
            if (!session.string("refresh_token").isEmpty() && session.snapshot().optLong("expires_at") < System.currentTimeMillis() + 30000L)
                try {
                    refresh("", false);
                } catch (Exception error) {
                    // Without an account token the support entry still works on the device token alone.
                    if (!session.string("access_token").isEmpty()) throw error;
                }
            // The params are copied so that adding account_token does not change the caller's
            // object.
            JSONObject supportParams = new JSONObject(params.toString());
            if (!session.string("access_token").isEmpty()) supportParams.put("account_token", session.string("access_token"));
            return raw("POST", catalog.operation(operation).getString("path"), supportParams, session.string("device_token"), "");
        }
        if (operation.equals("logs.upload"))
            return raw("POST", catalog.operation(operation).getString("path"), params, session.string("device_token"), "");
        // These reads go through the app36/user endpoints so that the identity fields are
        // captured. The tokens are stripped from the returned copy.
        if (operation.equals("device.register") || operation.equals("account.get") || operation.equals("devices.get")) {
            JSONObject response = operation.equals("devices.get") ? readIdentity("app36/user/devices") : readAccount();
            capture(response);
            response.remove("access_token");
            response.remove("refresh_token");
            return response;
        }
        JSONObject operationSpec = catalog.operation(operation);
        JSONObject requestParams = new JSONObject(params.toString());
        String method = operationSpec.getString("method");
        String path = operationSpec.getString("path");
        // Only keys of the caller's params are checked against placeholders. For example, path
        // "x/{id}/cancel" with {"id":"A7","n":2} becomes "x/A7/cancel" with body {"n":2}. A value
        // like "a/b", or one longer than 120 characters, throws.
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!path.contains("{" + key + "}")) continue;
            String identifier = requestParams.getString(key);
            if (!identifier.matches("[A-Za-z0-9_.-]{1,120}")) throw new IOException("无效路径参数");
            path = path.replace("{" + key + "}", identifier);
            requestParams.remove(key);
        }
        // Any remaining brace means a placeholder had no matching param.
        if (path.contains("{")) throw new IOException("缺少路径参数");
        String purchaseKey = "";
        // The purchase key is reused while the body string equals the stored one, so resubmitting
        // the same order repeats its Idempotency-Key. Changed parameters get a new key. The method
        // is always POST, whatever the catalog says.
        if (operation.equals("orders.create")) {
            String parameters = requestParams.toString();
            JSONObject current = session.snapshot();
            purchaseKey = current.optString("purchase_key");
            if (purchaseKey.isEmpty() || !parameters.equals(current.optString("purchase_parameters"))) {
                purchaseKey = UUID.randomUUID().toString();
                session.merge(ApiCatalog.object("purchase_key", purchaseKey, "purchase_parameters", parameters));
            }
            method = "POST";
        }
        // This key persists across failures and is removed only after a successful claim or get.
        if (operation.equals("free-membership.claim")) {
            purchaseKey = session.string("free_membership_key");
            if (purchaseKey.isEmpty()) {
                purchaseKey = UUID.randomUUID().toString();
                session.merge(ApiCatalog.object("free_membership_key", purchaseKey));
            }
        }
        // Login and register go through deviceCall with the device token. restore_device is added
        // before commandKey, so it is part of the signature.
        boolean auth = operation.equals("account.login") || operation.equals("account.register");
        if (operation.equals("account.login")) requestParams.put("restore_device", true);
        boolean usesCommandKey = auth || operation.equals("account.removeDevice");
        // Login, register and removeDevice use the command key; orders.create and
        // free-membership.claim use the purchase key; every other operation sends none.
        String idempotency = usesCommandKey ? commandKey(operation, requestParams) : purchaseKey;
        JSONObject response;
        if (auth) {
            try {
                response = deviceCall(method, path, requestParams, idempotency);
            } catch (Failure failure) {
                // These codes mean the stored command is no longer accepted, so its key is dropped
                // and the next attempt gets a fresh one.
                if (failure.code.equals("stale_device_command") || failure.code.equals("device_command_expired")) session.remove("command_signature", "command_key");
                throw failure;
            }
        } else {
            ensureAccess();
            JSONObject current = session.snapshot();
            if (!current.optString("refresh_token").isEmpty() && current.optLong("expires_at") < System.currentTimeMillis() + 30000L) refresh("", false);
            String token = session.string("access_token");
            try {
                response = raw(method, path, requestParams, token, idempotency);
            } catch (Failure failure) {
                // When removing this device (target equals device_id or gid) fails with 401/403,
                // the removal is treated as done. A new device session is requested with the
                // device token and no idempotency key, and that response is captured below.
                if (usesCommandKey && operation.equals("account.removeDevice") && (params.optString("target").equals(session.string("device_id")) || params.optString("target").equals(session.string("gid"))) && (failure.status == 401 || failure.status == 403)) {
                    method = "POST";
                    path = "api/app/v1/device/session";
                    requestParams = new JSONObject();
                    token = session.string("device_token");
                    idempotency = "";
                } else if (failure.status == 401 && !session.string("refresh_token").isEmpty()) {
                    refresh(token, true);
                    token = session.string("access_token");
                } else throw failure;
                // Only one retry is made; its failure propagates.
                response = raw(method, path, requestParams, token, idempotency);
            }
        }
        capture(response);
        if (operation.equals("free-membership.claim") || operation.equals("free-membership.get")) session.remove("free_membership_key");
        if (usesCommandKey) session.remove("command_signature", "command_key");
        // The purchase key is dropped only once the order reaches paid, cancelled or discounted. A
        // pending order keeps it for a resubmission.
        if ((operation.equals("orders.confirm") || operation.equals("orders.cancel")) && Arrays.asList("paid", "cancelled", "discounted").contains(response.optString("state")))
            session.remove("purchase_key", "purchase_parameters");
        // With no pending order listed, any stored purchase key no longer refers to an open order.
        if (operation.equals("services.list") && response.optJSONObject("pending_order") == null) session.remove("purchase_key", "purchase_parameters");
        if (operation.equals("account.delete")) session.remove("access_token", "refresh_token", "refresh_attempt", "identity_kind", "tunnel_session_id", "tunnel_request_key", "tunnel_config", "tunnel_expires_at");
        // Login, register, removeDevice and password changes invalidate tunnel and purchase state.
        if (usesCommandKey || operation.equals("account.password")) session.remove("tunnel_session_id", "tunnel_request_key", "tunnel_config", "tunnel_expires_at", "purchase_key", "purchase_parameters");
        // Tokens stay only in the session; callers never receive them.
        response.remove("access_token");
        response.remove("refresh_token");
        response.remove("device_token");
        return response;
    }
    /**
     * Posts events with the caller's token and skips device and session handling. rawAt records no
     * diagnostics for paths containing "diagnostics".
     */
    JSONObject sendDiagnostics(JSONArray events, String token) throws Exception {
        return raw("POST", "api/app/v1/diagnostics", ApiCatalog.object("events", events), token, "");
    }
    /**
     * The first match wins, so order matters. For example "app36/user/devices" contains
     * "user/device" and yields "login", not "account"; "api/app/v1/auth/refresh" yields "refresh".
     */
    private static String diagnosticOperation(String path) {
        if (path.contains("refresh")) return "refresh";
        if (path.contains("tunnel-sessions")) return "session";
        if (path.contains("user/device")) return "login";
        if (path.contains("services/bill")) return "orders";
        if (path.contains("app36/user")) return "account";
        if (path.contains("app36/device")) return "device";
        if (path.contains("services") || path.contains("nodes")) return "catalog";
        return "other";
    }
    private JSONObject raw(String method, String path, JSONObject body, String token, String idempotencyKey) throws Exception {
        if (transport == null) transport = ApiTransport.get(context, base);
        while (path.startsWith("/")) path = path.substring(1);
        // Leading slashes are stripped first, so "/app36/user" is accepted as "app36/user".
        if (path.contains("..") || path.contains(":") || path.contains("?") || path.contains("#")) throw new IOException("后台请求路径无效");
        String apiClass = ApiRoutePolicy.classify(method, path);
        // One request id is shared by every route attempt of this call.
        String requestID = UUID.randomUUID().toString();
        // The 18-second budget covers all route attempts together, not each one.
        long deadline = SystemClock.elapsedRealtime() + 18000L;
        boolean replaySafe = ApiRoutePolicy.replaySafe(method, path, idempotencyKey);
        transport.refresh(false);
        Exception lastError = null;
        int used = 0;
        for (String routeBase : transport.routes(apiClass)) {
            // used++ counts the route about to be tried, so the fourth route breaks out, as does a
            // passed deadline.
            if (used++ >= 3 || SystemClock.elapsedRealtime() >= deadline) break;
            boolean[] sent = {false};
            try {
                JSONObject response = rawAt(routeBase, apiClass, method, path, body, token, idempotencyKey, requestID, deadline, sent);
                transport.success(apiClass, routeBase);
                return response;
            } catch (Exception error) {
                lastError = error;
                // Failure is checked first even though it is an IOException, so server answers are
                // judged by ApiRoutePolicy.retryStatus. Other IO and JSON errors are retryable.
                boolean retryable = lastError instanceof Failure ? ApiRoutePolicy.retryStatus(((Failure) lastError).status) : lastError instanceof IOException || lastError instanceof JSONException;
                if (!retryable) {
                    // A non-retryable Failure still marks the route as working, because the server
                    // did answer.
                    if (lastError instanceof Failure) transport.success(apiClass, routeBase);
                    throw lastError;
                }
                transport.failure(apiClass, routeBase);
                // A request that may already have reached the server is only retried when replay-safe.
                if (sent[0] && !replaySafe) throw lastError;
            }
        }
        // lastError is null only when no route was tried, because the list was empty or the
        // deadline had already passed.
        if (lastError != null) throw lastError;
        throw new IOException("后台服务暂时不可用，请稍后重试");
    }
    /**
     * Performs one HTTPS exchange at routeBase. sentAttempt[0] becomes true once writing the body
     * begins, or for a GET once the response is awaited, which lets raw tell whether a retry could
     * repeat the request.
     */
    private JSONObject rawAt(String routeBase, String apiClass, String method, String path, JSONObject body, String token, String idempotencyKey, String requestID, long deadline, boolean[] sentAttempt) throws Exception {
        HttpsURLConnection connection = null;
        ScheduledFuture<?> watchdog = null;
        long started = SystemClock.elapsedRealtime();
        String operation = diagnosticOperation(path);
        String phase = "api_connect";
        String returnedID = requestID;
        String requestPath = path;
        boolean diagnosticsRequest = path.contains("diagnostics");
        try {
            String query = "";
            // A GET sends its body as a query. For example {"a":"x y","n":2} becomes "?a=x+y&n=2".
            // Other methods send it as JSON.
            if (method.equals("GET")) {
                StringBuilder builder = new StringBuilder();
                Iterator<String> iterator = body.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    builder.append(builder.length() == 0 ? '?' : '&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(body.get(key)), "UTF-8"));
                }
                query = builder.toString();
            }
            while (requestPath.startsWith("/")) requestPath = requestPath.substring(1);
            connection = transport.open(new URL(routeBase + requestPath + query));
            // Clamped to at least 1 ms, because a zero timeout would mean no timeout. For example,
            // with 1200 ms left both timeouts are 1200; with 10000 left they are 2500 and 6000.
            long remaining = Math.max(1L, deadline - SystemClock.elapsedRealtime());
            connection.setConnectTimeout((int) Math.min(2500L, remaining));
            connection.setReadTimeout((int) Math.min(6000L, remaining));
            // Redirects are not followed, so a 3xx becomes a Failure, except the 304 case below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Device-Code-Version", "1");
            connection.setRequestProperty("X-HopLink-API-Class", apiClass);
            connection.setRequestProperty("X-Request-ID", requestID);
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            String deviceID = session.string("device_id");
            if (!deviceID.isEmpty()) connection.setRequestProperty("X-Device-ID", deviceID);
            if (!idempotencyKey.isEmpty()) connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            if (!method.equals("GET")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            // The watchdog enforces the overall deadline on this connection and is cancelled in
            // finally.
            watchdog = ApiTransport.deadline(connection, deadline);
            connection.connect();
            phase = "api_http";
            if (!method.equals("GET")) {
                sentAttempt[0] = true;
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            sentAttempt[0] = true;
            int status = connection.getResponseCode();
            String header = connection.getHeaderField("X-Request-ID");
            // The server's request id is used only if it matches the pattern; otherwise the local
            // id goes into diagnostics and Failure.
            if (header != null && header.matches("[A-Za-z0-9_-]{1,64}")) returnedID = header;
            // Only app36/nodes treats 304 as success. It returns {"not_modified": true} without
            // reading a body.
            if (status == 304 && requestPath.equals("app36/nodes")) {
                if (!diagnosticsRequest) ClientDiagnostics.get(context).record("catalog", "api_http", "ok", "none", SystemClock.elapsedRealtime() - started, returnedID, status);
                return ApiCatalog.object("not_modified", true);
            }
            // Non-2xx responses are read from the error stream. If that stream is null, "{}" is
            // parsed and the code falls back to "request_rejected".
            InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String payload = "{}";
            if (input != null) try (input) {
                payload = SessionStore.read(input, 2 * 1024 * 1024);
            }
            JSONObject response;
            try {
                response = new JSONObject(payload);
            } catch (JSONException error) {
                // An unparseable 2xx body rethrows the JSONException, which raw treats as
                // retryable. An unparseable error body becomes a code such as "http_502".
                if (status >= 200 && status < 300) throw error;
                throw new Failure(status, "http_" + status, returnedID);
            }
            if (status >= 200 && status < 300) {
                if (!diagnosticsRequest) ClientDiagnostics.get(context).record(operation, "api_http", "ok", "none", SystemClock.elapsedRealtime() - started, returnedID, status);
                return response;
            }
            // The code comes from the "error" field, else "message", else "request_rejected".
            throw new Failure(status, response.optString("error", response.optString("message", "request_rejected")), returnedID);
        } catch (Exception error) {
            // The phase is api_connect until connect returns and api_http after. DNS and TLS
            // exceptions override it. Failures thrown inside the try are recorded here too.
            if (!diagnosticsRequest) {
                if (error instanceof UnknownHostException) phase = "api_dns";
                else if (error instanceof SSLException) phase = "api_tls";
                ClientDiagnostics.get(context).failure(operation, phase, error, SystemClock.elapsedRealtime() - started, returnedID);
            }
            throw error;
        } finally {
            if (watchdog != null) watchdog.cancel(false);
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * Carries the HTTP status, the server's error code and the request id. The message is the
     * friendly text followed by the status in parentheses.
     */
    static final class Failure extends IOException {
        final int status;
        final String code;
        final String requestID;
        Failure(int status, String code) {
            this(status, code, "");
        }

        Failure(int status, String code, String requestID) {
            super(friendly(code) + "（HTTP " + status + "）");
            this.status = status;
            this.code = code;
            this.requestID = requestID;
        }

        /**
         * Known codes map to fixed user-facing messages, and some codes share one. Any other code
         * is shown raw after a fixed prefix.
         */
        private static String friendly(String code) {
            switch (code) {
                case "unbind_devices_before_lowering_limit":
                    return "当前绑定设备超过所选套餐上限，请先移除多余设备，或选择支持更多设备的套餐";
                case "account_required":
                    return "请登录账户";
                case "no_entitlement":
                    return "当前没有有效会员，请开通或联系管理员";
                case "device_list_changed":
                    return "设备状态已变化，请刷新列表后再操作";
                case "device_not_bound":
                    return "该设备已退出账户，请刷新列表";
                case "stale_device_command":
                case "device_command_expired":
                    return "设备状态已变化，请重新操作";
                case "remove_other_devices_before_logout":
                case "remove_other_devices_before_delete":
                    return "请先在设备管理中解绑其他设备，再退出或注销账户";
                case "remove_current_from_other_device":
                    return "账户还有其他设备，请从另一台设备移除本机";
                case "membership_policy_conflict":
                    return "套餐或等级不同，请由管理员核对权益后转移";
                case "trial_requires_unbound_device":
                    return "请在未绑定账户的设备上领取试用";
                case "trial_already_claimed":
                    return "本设备已领取过试用";
                case "bound_device_limit":
                    return "账户设备名额已用满，请先移除其他设备";
                case "api_upstream_unavailable":
                case "http_502":
                case "http_503":
                case "http_504":
                    return "后台服务暂时不可用，请稍后重试";
                case "password_unavailable":
                    return "当前账号尚未保存可查看密码，请重新登录一次或修改密码";
                case "You have an unpaid or pending order, please try again later or cancel it":
                    return "已有待处理订单，请返回会员页刷新后查看或取消";
                case "order_not_pending":
                    return "订单状态已变化，请刷新后再操作";
                case "pending_order_changed":
                    return "旧订单状态已变化，请根据刷新后的信息重新确认";
                case "price_changed":
                    return "活动优惠或套餐价格已更新，请确认最新价格后重新提交";
                default:
                    return "后台：" + code;
            }
        }

        /**
         * True for any 401 or 403, and for online_device_limit whatever its status.
         */
        boolean terminal() {
            return status == 401 || status == 403 || code.equals("online_device_limit");
        }
    }
}
