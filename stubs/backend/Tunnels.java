/*
 * A stand-in for the project's self-hosted business backend (sign-in and billing stand-in that
 * never takes money): regions, their relays and tunnel sessions. Each region runs a Relay on
 * 127.0.0.1; the region list and every tunnel session's nodes are computed from those relays, and
 * a session is granted only while the caller's membership lasts and its level allows the region.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tunnels {
    private Tunnels() {
    }

    static void install(Backend backend) throws Exception {
        String[][] regions = {{"JP", "日本", ""}, {"US", "美国", ""}, {"SG", "新加坡", ""}, {"HK", "香港", "platinum"}, {"DE", "德国", "platinum"}};
        for (String[] region : regions) backend.relays.add(new Relay(backend, region[0], region[1], !region[2].isEmpty()));
        State state = backend.state;
        backend.route("GET", "app36/nodes", request -> {
            request.caller();
            JSONArray list = new JSONArray();
            for (Relay relay : backend.relays)
                list.put(new JSONObject().put("country", relay.country).put("line_id", relay.url()).put("name", relay.name)
                        .put("available", relay.available).put("platinum", relay.platinum));
            return new JSONObject().put("list", list);
        });
        // The connection probe: answers the caller's address as plain text.
        backend.route("GET", "api/app/v1/probe", request -> {
            byte[] exit = request.exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            request.exchange.getResponseHeaders().set("Content-Type", "text/plain");
            request.exchange.sendResponseHeaders(200, exit.length);
            request.exchange.getResponseBody().write(exit);
            return null;
        });
        backend.route("POST", "api/app/v1/tunnel-sessions", request -> {
            Backend.Caller caller = request.caller();
            String key = request.body.optString("request_key");
            if (key.isEmpty()) throw new Backend.Fail(400, "request_key_required");
            State.Tunnel tunnel = state.tunnelByKey(caller.device.id, key);
            // The same request_key finds the same session while it is open; a used-up key must be replaced.
            if (tunnel != null && (!tunnel.state.equals("open") || !State.owned(tunnel, caller))) throw new Backend.Fail(409, "session_rotation_required");
            if (tunnel == null) {
                tunnel = new State.Tunnel();
                tunnel.id = State.id("ts_");
                tunnel.requestKey = key;
                tunnel.deviceId = caller.device.id;
                tunnel.accountUid = caller.account == null ? null : caller.account.uid;
                grant(backend, caller, tunnel, request.body, true);
                state.tunnels.put(tunnel.id, tunnel);
                return view(backend, tunnel);
            }
            grant(backend, caller, tunnel, request.body, tunnel.leaseExpires <= backend.now());
            return view(backend, tunnel);
        });
        backend.route("POST", "api/app/v1/tunnel-sessions/{id}/credentials", request -> {
            Backend.Caller caller = request.caller();
            State.Tunnel tunnel = state.tunnels.get(request.params.get("id"));
            if (tunnel == null || !State.owned(tunnel, caller) || tunnel.state.equals("closed")) throw new Backend.Fail(409, "session_rotation_required");
            if (tunnel.state.equals("revoked")) throw new Backend.Fail(409, "session_revoked");
            grant(backend, caller, tunnel, request.body, true);
            return view(backend, tunnel);
        });
        backend.route("DELETE", "api/app/v1/tunnel-sessions/{id}", request -> {
            Backend.Caller caller = request.caller();
            State.Tunnel tunnel = state.tunnels.get(request.params.get("id"));
            if (tunnel == null || !tunnel.deviceId.equals(caller.device.id)) throw new Backend.Fail(404, "session_not_found");
            if (tunnel.state.equals("open")) tunnel.state = "closed";
            for (Relay relay : backend.relays) relay.drop(tunnel);
            return new JSONObject().put("id", tunnel.id).put("state", tunnel.state).put("bytes", tunnel.bytes);
        });
    }

    /** Checks membership and region, sets the session's region and relays, and with fresh a new token and lease. */
    private static void grant(Backend backend, Backend.Caller caller, State.Tunnel tunnel, JSONObject body, boolean fresh) throws Exception {
        State.Membership membership = caller.membership();
        if (!membership.active(backend.now())) throw new Backend.Fail(403, "no_entitlement");
        boolean platinum = membership.level.equals("platinum");
        String country = body.optString("country_code").trim().toUpperCase();
        tunnel.countries.clear();
        if (country.isEmpty()) {
            for (Relay relay : backend.relays) if (relay.available && (platinum || !relay.platinum)) tunnel.countries.add(relay.country);
            if (tunnel.countries.isEmpty()) throw new Backend.Fail(409, "region_unavailable");
        } else {
            Relay relay = backend.relay(country);
            if (relay == null) throw new Backend.Fail(404, "region_unknown");
            if (!relay.available) throw new Backend.Fail(409, "region_unavailable");
            if (relay.platinum && !platinum) throw new Backend.Fail(403, "platinum_required");
            tunnel.countries.add(country);
        }
        tunnel.country = country;
        if (fresh || tunnel.token == null) {
            tunnel.token = State.token();
            tunnel.leaseExpires = backend.now() + backend.leaseMs;
        }
    }

    private static JSONObject view(Backend backend, State.Tunnel tunnel) throws Exception {
        JSONArray nodes = new JSONArray();
        for (String country : tunnel.countries) {
            Relay relay = backend.relay(country);
            nodes.put(new JSONObject().put("url", relay.url()).put("name", relay.name + " 01").put("country_code", relay.country));
        }
        JSONObject config = new JSONObject().put("token", tunnel.token).put("wire_protocol", "falcon-observed").put("nodes", nodes)
                .put("dns", new JSONObject().put("mode", "tunnel").put("rules", new JSONObject().put("country_cidrs", new JSONArray())));
        return new JSONObject().put("id", tunnel.id).put("country_code", tunnel.country).put("core_config", config)
                .put("lease_expires_at", tunnel.leaseExpires);
    }
}
