/*
 * A stand-in for the project's self-hosted business backend (sign-in and billing stand-in that
 * never takes money): devices, token sessions, accounts and their devices, and diagnostics.
 * A device registers with its installation id and secret (the same pair finds the same device)
 * and gets a device token and, when it is new, the welcome trial. Accounts keep PBKDF2 password
 * hashes; signing in binds the device and moves an unused trial to an account without membership.
 */
package backend;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    private Accounts() {
    }

    static void install(Backend backend) {
        State state = backend.state;
        backend.route("POST", "app36/device", request -> register(backend, request.body));
        backend.route("PATCH", "app36/device", request -> {
            State.Device device = request.device();
            metadata(device, request.body);
            return new JSONObject().put("device_id", device.id).put("gid", device.gid).put("alias", device.alias).put("brand", device.brand);
        });
        backend.route("POST", "api/app/v1/device/session", request -> {
            State.Device device = request.device();
            if (device.accountUid != null) throw new Backend.Fail(409, "device_is_account_bound");
            return session(backend, device, null);
        });
        backend.route("POST", "api/app/v1/auth/refresh", request -> refresh(backend, request.body));
        backend.route("GET", "api/app/v1/auth/context", request -> {
            State.Device device = request.device();
            State.Account account = device.accountUid == null ? null : state.accounts.get(device.accountUid);
            return new JSONObject().put("identity_kind", account == null ? "device" : "account").put("device_id", device.id)
                    .put("gid", device.gid).put("uid", account == null ? device.gid : account.uid)
                    .put("username", account == null ? "" : account.username).put("server_time", backend.now() / 1000L);
        });
        backend.route("POST", "app36/user/register", request -> {
            State.Device device = request.device();
            return request.once(replay -> {
                String username = request.body.optString("username").trim();
                String password = request.body.optString("password");
                if (username.isEmpty()) throw new Backend.Fail(400, "username_required");
                if (password.isEmpty()) throw new Backend.Fail(400, "password_required");
                if (state.account(username) != null) throw new Backend.Fail(409, "username_taken");
                State.Account account = new State.Account();
                account.uid = state.uid();
                account.username = username;
                account.passwordHash = hash(password);
                account.deviceLimit = backend.deviceLimit;
                account.createdAt = backend.now();
                state.accounts.put(account.uid, account);
                return signIn(backend, device, account, password);
            });
        });
        backend.route("POST", "app36/user/login", request -> {
            State.Device device = request.device();
            return request.once(replay -> {
                State.Account account = state.account(request.body.optString("username").trim());
                String password = request.body.optString("password");
                if (account == null || !verify(password, account.passwordHash)) throw new Backend.Fail(403, "invalid_credentials");
                return signIn(backend, device, account, password);
            });
        });
        backend.route("GET", "app36/user", request -> account(backend, request.caller()));
        backend.route("GET", "app36/user/devices", request -> devices(backend, request.caller()));
        backend.route("POST", "app36/user/devices/remove", request -> {
            Backend.Caller caller = signedIn(request);
            return request.once(replay -> {
                State.Device target = state.device(request.body.optString("target"));
                if (target == null || !caller.account.uid.equals(target.accountUid)) throw new Backend.Fail(404, "device_not_bound");
                target.accountUid = null;
                target.revealable = null;
                backend.signOut(target);
                if (target != caller.device) return devices(backend, caller).put("removed", target.id);
                // This device left the account: it goes on with a session of its own.
                return session(backend, target, null).put("removed", target.id);
            });
        });
        backend.route("POST", "app36/user/password", request -> {
            Backend.Caller caller = signedIn(request);
            String password = request.body.optString("password");
            if (password.isEmpty()) throw new Backend.Fail(400, "password_required");
            caller.account.passwordHash = hash(password);
            for (State.Device device : state.devicesOf(caller.account)) {
                if (device == caller.device) continue;
                device.revealable = null;
                backend.signOut(device);
            }
            caller.device.revealable = password;
            return new JSONObject().put("changed", true).put("username", caller.account.username);
        });
        backend.route("GET", "app36/user/password", request -> {
            Backend.Caller caller = signedIn(request);
            if (caller.device.revealable == null) throw new Backend.Fail(409, "password_unavailable");
            return new JSONObject().put("password", caller.device.revealable);
        });
        backend.route("POST", "app36/user/delete", request -> {
            Backend.Caller caller = signedIn(request);
            String password = request.body.optString("password");
            if (password.isEmpty()) throw new Backend.Fail(400, "password_required");
            if (!verify(password, caller.account.passwordHash)) throw new Backend.Fail(403, "invalid_credentials");
            if (state.devicesOf(caller.account).size() > 1) throw new Backend.Fail(409, "remove_other_devices_before_delete");
            caller.device.accountUid = null;
            caller.device.revealable = null;
            backend.signOut(caller.device);
            state.accounts.remove(caller.account.uid);
            return new JSONObject().put("deleted", true).put("identity_kind", "device");
        });
        backend.route("POST", "api/app/v1/diagnostics", request -> {
            State.Device device = request.device();
            JSONArray events = request.body.optJSONArray("events");
            JSONArray accepted = new JSONArray();
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                String id = event == null ? "" : event.optString("event_id");
                if (id.isEmpty()) continue;
                boolean known = false;
                for (JSONObject kept : state.diagnostics) known |= kept.optString("event_id").equals(id);
                if (!known) state.diagnostics.add(new JSONObject(event.toString()).put("device_id", device.id).put("received_at", backend.now()));
                accepted.put(id);
            }
            return new JSONObject().put("accepted", accepted);
        });
    }

    private static Backend.Caller signedIn(Backend.Request request) throws Backend.Fail {
        Backend.Caller caller = request.caller();
        if (caller.account == null) throw new Backend.Fail(403, "account_required");
        return caller;
    }

    private static JSONObject register(Backend backend, JSONObject body) throws Exception {
        State state = backend.state;
        String installation = body.optString("installation_id");
        String secret = body.optString("installation_secret");
        if (installation.isEmpty() || secret.isEmpty()) throw new Backend.Fail(400, "installation_required");
        State.Device device = state.deviceByInstallation(installation);
        if (device != null && !device.secretHash.equals(sha256(secret))) throw new Backend.Fail(403, "installation_mismatch");
        if (device == null) {
            device = new State.Device();
            device.id = State.id("dev_");
            device.gid = state.uid();
            device.installationId = installation;
            device.secretHash = sha256(secret);
            device.platform = body.optString("platform", "android");
            device.createdAt = backend.now();
            // Only a device never seen before (by its client id) gets the welcome trial.
            String client = body.optString("client_id");
            boolean seen = false;
            for (State.Device other : state.devices.values()) seen |= !client.isEmpty() && client.equals(other.clientId);
            device.trialHours = seen ? 0 : backend.trialHours;
            if (device.trialHours > 0) {
                device.membership.level = "standard";
                device.membership.edate = device.createdAt / 1000L + device.trialHours * 3600L;
            }
            state.devices.put(device.id, device);
        }
        metadata(device, body);
        device.token = State.token();
        device.tokenExpires = backend.now() + backend.deviceTokenTtlMs;
        return new JSONObject().put("access_token", device.token).put("device_id", device.id).put("gid", device.gid)
                .put("uid", device.gid).put("identity_kind", "device");
    }

    private static void metadata(State.Device device, JSONObject body) {
        if (body.has("client_id")) device.clientId = body.optString("client_id");
        if (body.has("brand")) device.brand = body.optString("brand");
        if (body.has("alias")) device.alias = body.optString("alias");
    }

    /** A new token pair for the device (for its account, or alone when account is null), replacing its earlier ones. */
    private static JSONObject session(Backend backend, State.Device device, State.Account account) throws Exception {
        backend.state.sessions.removeIf(session -> session.deviceId.equals(device.id));
        State.Session session = new State.Session();
        session.deviceId = device.id;
        session.accountUid = account == null ? null : account.uid;
        rotate(backend, session);
        backend.state.sessions.add(session);
        return pair(session, device, account);
    }

    private static void rotate(Backend backend, State.Session session) {
        session.access = State.token();
        session.accessExpires = backend.now() + backend.accessTtlMs;
        session.refresh = State.token();
        session.refreshExpires = backend.now() + backend.refreshTtlMs;
    }

    private static JSONObject pair(State.Session session, State.Device device, State.Account account) throws Exception {
        return new JSONObject().put("access_token", session.access).put("refresh_token", session.refresh)
                .put("expires_at", session.accessExpires).put("identity_kind", account == null ? "device" : "account")
                .put("device_id", device.id).put("gid", device.gid).put("uid", account == null ? device.gid : account.uid);
    }

    private static JSONObject refresh(Backend backend, JSONObject body) throws Exception {
        String token = body.optString("refresh_token");
        String attempt = body.optString("attempt_id");
        for (State.Session session : backend.state.sessions) {
            boolean current = !token.isEmpty() && token.equals(session.refresh) && session.refreshExpires > backend.now();
            // A retried refresh (same old token and attempt) gets the pair its first try made.
            boolean retried = !token.isEmpty() && !attempt.isEmpty() && token.equals(session.previousRefresh) && attempt.equals(session.previousAttempt);
            if (!current && !retried) continue;
            if (current) {
                session.previousRefresh = token;
                session.previousAttempt = attempt;
                rotate(backend, session);
            }
            State.Device device = backend.state.devices.get(session.deviceId);
            return pair(session, device, session.accountUid == null ? null : backend.state.accounts.get(session.accountUid));
        }
        throw new Backend.Fail(401, "refresh_invalid");
    }

    private static JSONObject signIn(Backend backend, State.Device device, State.Account account, String password) throws Exception {
        State state = backend.state;
        if (!account.uid.equals(device.accountUid)) {
            if (state.devicesOf(account).size() >= account.deviceLimit) throw new Backend.Fail(409, "bound_device_limit");
            device.accountUid = account.uid;
            // The device's remaining trial moves to an account without membership; its end stays.
            if (!account.membership.active(backend.now()) && device.membership.active(backend.now())) {
                account.membership.level = device.membership.level;
                account.membership.edate = device.membership.edate;
                device.membership.edate = backend.now() / 1000L;
            }
        }
        backend.signOut(device);
        device.revealable = password;
        return session(backend, device, account).put("username", account.username);
    }

    private static JSONObject account(Backend backend, Backend.Caller caller) throws Exception {
        State.Device device = caller.device;
        State.Membership membership = caller.membership();
        long end = device.createdAt + device.trialHours * 3_600_000L;
        long remaining = Math.max(0L, (end - backend.now()) / 1000L);
        JSONObject trial = new JSONObject().put("state", device.trialHours == 0 ? "none" : remaining > 0 ? "active" : "ended")
                .put("granted_hours", device.trialHours).put("configured_hours", backend.trialHours)
                .put("remaining_seconds", remaining).put("expires_at", end / 1000L);
        JSONObject answer = new JSONObject().put("identity_kind", caller.kind()).put("device_id", device.id).put("gid", device.gid)
                .put("uid", caller.account == null ? device.gid : caller.account.uid)
                .put("username", caller.account == null ? "" : caller.account.username)
                .put("level", membership.level).put("edate", membership.edate).put("welcome_trial", trial)
                .put("server_time", backend.now() / 1000L);
        if (caller.account != null) answer.put("device_limit", caller.account.deviceLimit).put("bound_count", backend.state.devicesOf(caller.account).size());
        return answer;
    }

    private static JSONObject devices(Backend backend, Backend.Caller caller) throws Exception {
        JSONArray list = new JSONArray();
        if (caller.account == null)
            return new JSONObject().put("identity_kind", "device").put("uid", caller.device.gid).put("gid", caller.device.gid)
                    .put("bound_count", 0).put("available_slots", 0).put("devices", list);
        int bound = 0;
        for (State.Device device : backend.state.devicesOf(caller.account)) {
            boolean current = device == caller.device;
            bound++;
            list.put(new JSONObject().put("device_id", device.id).put("gid", device.gid).put("platform", device.platform)
                    .put("alias", device.alias).put("brand", device.brand).put("is_current", current).put("can_remove", true)
                    .put("action", current ? "logout" : "remove")
                    .put("action_hint", current ? "退出后本机回到设备身份，不再使用账户会员。" : "移除后该设备退出此账户，并空出一个设备名额。"));
        }
        return new JSONObject().put("identity_kind", "account").put("username", caller.account.username).put("uid", caller.account.uid)
                .put("gid", caller.device.gid).put("bound_count", bound).put("device_limit", caller.account.deviceLimit)
                .put("available_slots", Math.max(0, caller.account.deviceLimit - bound)).put("devices", list);
    }

    /** PBKDF2-HMAC-SHA256 with a random salt, kept as "iterations:salt:hash" (Base64). */
    static String hash(String password) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return 20000 + ":" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt, 20000));
    }

    static boolean verify(String password, String stored) throws Exception {
        String[] parts = stored.split(":");
        byte[] expected = Base64.getDecoder().decode(parts[2]);
        return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[1]), Integer.parseInt(parts[0])));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
    }

    private static String sha256(String value) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
