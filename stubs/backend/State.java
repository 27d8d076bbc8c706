/*
 * A stand-in for the project's self-hosted business backend (sign-in and billing stand-in that
 * never takes money): the state it keeps. Devices, accounts, token sessions, tunnel sessions,
 * diagnostics and stored idempotent answers, plus one free JSON object per later area (orders,
 * referrals, logs, ...). Everything is read and written under the lock of this object, which the
 * server holds around every request and the relays hold around every look-up.
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** By device_id. */
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** By uid. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Session> sessions = new ArrayList<>();
    /** By tunnel session id. */
    public final Map<String, Tunnel> tunnels = new LinkedHashMap<>();
    public final List<JSONObject> diagnostics = new ArrayList<>();
    /** Answers kept for an Idempotency-Key, by device, path and key. */
    final Map<String, JSONObject> idempotent = new LinkedHashMap<>();
    private final JSONObject areas = new JSONObject();

    /** What a device or an account is entitled to: level "standard" or "platinum", edate in seconds (0: never opened). */
    public static final class Membership {
        public String level = "";
        public long edate;

        public boolean active(long nowMs) {
            return edate > nowMs / 1000L;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("level", level).put("edate", edate);
        }

        void read(JSONObject value) {
            if (value == null) return;
            level = value.optString("level");
            edate = value.optLong("edate");
        }
    }

    public static final class Device {
        public String id;
        /** The device's own ten-digit UID. */
        public String gid;
        String installationId;
        String secretHash;
        public String platform = "";
        public String clientId = "";
        public String brand = "";
        public String alias = "";
        String token;
        long tokenExpires;
        /** uid of the account it is bound to, or null. */
        public String accountUid;
        /** The password kept to answer the reveal operation on this device, or null. */
        String revealable;
        public long createdAt;
        /** Welcome trial hours granted at registration (0: none). */
        public int trialHours;
        public final Membership membership = new Membership();

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("gid", gid).put("installation_id", installationId)
                    .put("secret_hash", secretHash).put("platform", platform).put("client_id", clientId)
                    .put("brand", brand).put("alias", alias).put("token", token).put("token_expires", tokenExpires)
                    .put("account_uid", accountUid == null ? JSONObject.NULL : accountUid)
                    .put("revealable", revealable == null ? JSONObject.NULL : revealable)
                    .put("created_at", createdAt).put("trial_hours", trialHours).put("membership", membership.json());
        }

        static Device read(JSONObject value) {
            Device device = new Device();
            device.id = value.optString("id");
            device.gid = value.optString("gid");
            device.installationId = value.optString("installation_id");
            device.secretHash = value.optString("secret_hash");
            device.platform = value.optString("platform");
            device.clientId = value.optString("client_id");
            device.brand = value.optString("brand");
            device.alias = value.optString("alias");
            device.token = value.optString("token");
            device.tokenExpires = value.optLong("token_expires");
            device.accountUid = value.isNull("account_uid") ? null : value.optString("account_uid");
            device.revealable = value.isNull("revealable") ? null : value.optString("revealable");
            device.createdAt = value.optLong("created_at");
            device.trialHours = value.optInt("trial_hours");
            device.membership.read(value.optJSONObject("membership"));
            return device;
        }
    }

    public static final class Account {
        /** The account's ten-digit UID. */
        public String uid;
        public String username;
        String passwordHash;
        public int deviceLimit;
        public long createdAt;
        public final Membership membership = new Membership();

        JSONObject json() throws Exception {
            return new JSONObject().put("uid", uid).put("username", username).put("password_hash", passwordHash)
                    .put("device_limit", deviceLimit).put("created_at", createdAt).put("membership", membership.json());
        }

        static Account read(JSONObject value) {
            Account account = new Account();
            account.uid = value.optString("uid");
            account.username = value.optString("username");
            account.passwordHash = value.optString("password_hash");
            account.deviceLimit = value.optInt("device_limit");
            account.createdAt = value.optLong("created_at");
            account.membership.read(value.optJSONObject("membership"));
            return account;
        }
    }

    /** A token pair of one device, for its account (accountUid set) or for the device alone. */
    public static final class Session {
        public String deviceId;
        public String accountUid;
        String access;
        long accessExpires;
        String refresh;
        long refreshExpires;
        /** The refresh token and attempt_id this pair replaced, so a retried refresh gets it again. */
        String previousRefresh;
        String previousAttempt;

        JSONObject json() throws Exception {
            return new JSONObject().put("device_id", deviceId).put("account_uid", accountUid == null ? JSONObject.NULL : accountUid)
                    .put("access", access).put("access_expires", accessExpires).put("refresh", refresh)
                    .put("refresh_expires", refreshExpires).put("previous_refresh", previousRefresh == null ? "" : previousRefresh)
                    .put("previous_attempt", previousAttempt == null ? "" : previousAttempt);
        }

        static Session read(JSONObject value) {
            Session session = new Session();
            session.deviceId = value.optString("device_id");
            session.accountUid = value.isNull("account_uid") ? null : value.optString("account_uid");
            session.access = value.optString("access");
            session.accessExpires = value.optLong("access_expires");
            session.refresh = value.optString("refresh");
            session.refreshExpires = value.optLong("refresh_expires");
            session.previousRefresh = value.optString("previous_refresh");
            session.previousAttempt = value.optString("previous_attempt");
            return session;
        }
    }

    /** A tunnel session: its owner, region ("" for automatic), the relays it may use and its lease. */
    public static final class Tunnel {
        public String id;
        String requestKey;
        public String deviceId;
        public String accountUid;
        public String country = "";
        public final List<String> countries = new ArrayList<>();
        String token;
        public long leaseExpires;
        /** "open", "closed" (deleted by the client) or "revoked" (its owner was signed out). */
        public String state = "open";
        /** Payload bytes the relays echoed for it. */
        public long bytes;

        public boolean live(long nowMs) {
            return state.equals("open") && leaseExpires > nowMs;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("request_key", requestKey).put("device_id", deviceId)
                    .put("account_uid", accountUid == null ? JSONObject.NULL : accountUid).put("country", country)
                    .put("countries", new JSONArray(countries)).put("token", token).put("lease_expires", leaseExpires)
                    .put("state", state).put("bytes", bytes);
        }

        static Tunnel read(JSONObject value) {
            Tunnel tunnel = new Tunnel();
            tunnel.id = value.optString("id");
            tunnel.requestKey = value.optString("request_key");
            tunnel.deviceId = value.optString("device_id");
            tunnel.accountUid = value.isNull("account_uid") ? null : value.optString("account_uid");
            tunnel.country = value.optString("country");
            JSONArray countries = value.optJSONArray("countries");
            for (int i = 0; countries != null && i < countries.length(); i++) tunnel.countries.add(countries.optString(i));
            tunnel.token = value.optString("token");
            tunnel.leaseExpires = value.optLong("lease_expires");
            tunnel.state = value.optString("state", "open");
            tunnel.bytes = value.optLong("bytes");
            return tunnel;
        }
    }

    /** The free JSON object of a later area (e.g. "orders"), created on first use and saved with the rest. */
    public JSONObject area(String name) throws Exception {
        JSONObject value = areas.optJSONObject(name);
        if (value == null) {
            value = new JSONObject();
            areas.put(name, value);
        }
        return value;
    }

    public static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }

    /** A random id such as "dev_" and 16 hex characters. */
    public static String id(String prefix) {
        return prefix + token().substring(0, 16);
    }

    /** A new ten-digit UID that no device or account has. */
    public String uid() {
        while (true) {
            String uid = String.valueOf(1_000_000_000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 9_000_000_000L);
            if (!accounts.containsKey(uid) && device(uid) == null) return uid;
        }
    }

    /** The device with this device_id or gid. */
    public Device device(String idOrGid) {
        for (Device device : devices.values()) if (device.id.equals(idOrGid) || device.gid.equals(idOrGid)) return device;
        return null;
    }

    public Account account(String username) {
        for (Account account : accounts.values()) if (account.username.equals(username)) return account;
        return null;
    }

    public List<Device> devicesOf(Account account) {
        List<Device> bound = new ArrayList<>();
        for (Device device : devices.values()) if (account.uid.equals(device.accountUid)) bound.add(device);
        return bound;
    }

    Device deviceByInstallation(String installationId) {
        for (Device device : devices.values()) if (device.installationId.equals(installationId)) return device;
        return null;
    }

    Device deviceByToken(String token, long now) {
        for (Device device : devices.values())
            if (!token.isEmpty() && token.equals(device.token) && device.tokenExpires > now) return device;
        return null;
    }

    Session sessionByAccess(String token, long now) {
        for (Session session : sessions)
            if (!token.isEmpty() && token.equals(session.access) && session.accessExpires > now) return session;
        return null;
    }

    Tunnel tunnelByKey(String deviceId, String requestKey) {
        for (Tunnel tunnel : tunnels.values())
            if (tunnel.deviceId.equals(deviceId) && tunnel.requestKey.equals(requestKey)) return tunnel;
        return null;
    }

    Tunnel tunnelByToken(String token) {
        for (Tunnel tunnel : tunnels.values()) if (!token.isEmpty() && token.equals(tunnel.token)) return tunnel;
        return null;
    }

    static boolean owned(Tunnel tunnel, Backend.Caller caller) {
        return tunnel.deviceId.equals(caller.device.id) && Objects.equals(tunnel.accountUid, caller.account == null ? null : caller.account.uid);
    }

    JSONObject json() throws Exception {
        JSONArray deviceList = new JSONArray(), accountList = new JSONArray(), sessionList = new JSONArray(), tunnelList = new JSONArray();
        for (Device device : devices.values()) deviceList.put(device.json());
        for (Account account : accounts.values()) accountList.put(account.json());
        for (Session session : sessions) sessionList.put(session.json());
        for (Tunnel tunnel : tunnels.values()) tunnelList.put(tunnel.json());
        JSONObject kept = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : idempotent.entrySet()) kept.put(entry.getKey(), entry.getValue());
        return new JSONObject().put("devices", deviceList).put("accounts", accountList).put("sessions", sessionList)
                .put("tunnels", tunnelList).put("diagnostics", new JSONArray(diagnostics)).put("idempotent", kept).put("areas", areas);
    }

    void read(JSONObject value) throws Exception {
        JSONArray list = value.optJSONArray("devices");
        for (int i = 0; list != null && i < list.length(); i++) {
            Device device = Device.read(list.getJSONObject(i));
            devices.put(device.id, device);
        }
        list = value.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            Account account = Account.read(list.getJSONObject(i));
            accounts.put(account.uid, account);
        }
        list = value.optJSONArray("sessions");
        for (int i = 0; list != null && i < list.length(); i++) sessions.add(Session.read(list.getJSONObject(i)));
        list = value.optJSONArray("tunnels");
        for (int i = 0; list != null && i < list.length(); i++) {
            Tunnel tunnel = Tunnel.read(list.getJSONObject(i));
            tunnels.put(tunnel.id, tunnel);
        }
        list = value.optJSONArray("diagnostics");
        for (int i = 0; list != null && i < list.length(); i++) diagnostics.add(list.getJSONObject(i));
        JSONObject kept = value.optJSONObject("idempotent");
        if (kept != null) for (Iterator<String> keys = kept.keys(); keys.hasNext(); ) {
            String key = keys.next();
            idempotent.put(key, kept.getJSONObject(key));
        }
        JSONObject saved = value.optJSONObject("areas");
        if (saved != null) for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String key = keys.next();
            areas.put(key, saved.get(key));
        }
    }
}
