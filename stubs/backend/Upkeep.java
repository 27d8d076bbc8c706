/*
 * A stand-in for the project's self-hosted business backend (sign-in and billing stand-in that
 * never takes money): help and upkeep. One-time support entries and the /support page that
 * redeems them; uploaded log reports (one code per report_id); the play page's access, decided by
 * the caller's membership, and the /play page; the anti-loss links and the offered app release,
 * both read from the state's settings areas:
 *   "antiloss": {"github": url, "telegram": url, "website": url, ...} as the operator sets them;
 *   "upgrade": {"file": path, "version": "1.6.0", "code": 2, "forced": false, "notes": "..."},
 *   the release file it is given, whose size and SHA-256 are read from the file at each check
 *   and which is served at /downloads/<file name>.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class Upkeep {
    private static final long ENTRY_MS = 10 * 60_000L;

    private Upkeep() {
    }

    static void install(Backend backend) {
        State state = backend.state;
        backend.route("POST", "app36/support/entry", request -> {
            State.Device device = request.device();
            // The app adds its account token when it has one; the entry then names the account.
            State.Session session = state.sessionByAccess(request.body.optString("account_token"), backend.now());
            State.Account account = session == null || !session.deviceId.equals(device.id) || session.accountUid == null
                    ? null : state.accounts.get(session.accountUid);
            JSONObject context = new JSONObject(request.body.toString());
            context.remove("account_token");
            String entry = State.token();
            state.area("support").put(entry, new JSONObject().put("device_id", device.id)
                    .put("uid", account == null ? device.gid : account.uid).put("username", account == null ? "" : account.username)
                    .put("context", context).put("expires_at", backend.now() + ENTRY_MS).put("used", false));
            return new JSONObject().put("url", backend.url() + "support#entry=" + entry).put("expires_at", (backend.now() + ENTRY_MS) / 1000L);
        });
        backend.route("GET", "support", request -> html(request, "在线客服", "<p id=\"s\">正在接入客服…</p><script>"
                + "var m=location.hash.match(/entry=([a-f0-9]{64})/);"
                + "fetch('/support/session',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({entry:m?m[1]:''})})"
                + ".then(function(r){return r.json()}).then(function(a){document.getElementById('s').textContent=a.error"
                + "?'入口已失效，请返回 App 重新进入':'客服已接入（UID '+a.uid+'，'+a.model+'），请描述您遇到的问题。'})</script>"));
        backend.route("POST", "support/session", request -> {
            JSONObject entry = state.area("support").optJSONObject(request.body.optString("entry"));
            if (entry == null) throw new Backend.Fail(404, "entry_unknown");
            if (entry.optBoolean("used") || entry.optLong("expires_at") < backend.now()) throw new Backend.Fail(410, "entry_used");
            entry.put("used", true);
            JSONObject context = entry.getJSONObject("context");
            return new JSONObject().put("uid", entry.getString("uid")).put("username", entry.getString("username"))
                    .put("model", context.optString("brand") + " " + context.optString("model") + " Android " + context.optString("os_version"));
        });
        backend.route("POST", "app36/diagnostics/logs", request -> {
            State.Device device = request.device();
            String reportID = request.body.optString("report_id");
            if (reportID.isEmpty()) throw new Backend.Fail(400, "report_id_required");
            JSONObject logs = state.area("logs");
            // A retried upload of the same report gets the code it was given the first time.
            for (Iterator<String> codes = logs.keys(); codes.hasNext(); ) {
                JSONObject kept = logs.getJSONObject(codes.next());
                if (kept.getString("device_id").equals(device.id) && kept.getString("report_id").equals(reportID)) return receipt(kept);
            }
            String code;
            do code = "LOG-" + new SimpleDateFormat("yyyyMMdd").format(new Date(backend.now())) + "-" + State.token().substring(0, 6).toUpperCase();
            while (logs.has(code));
            JSONArray events = request.body.optJSONArray("events");
            String topic = request.body.optString("topic");
            JSONObject kept = new JSONObject().put("code", code).put("device_id", device.id).put("report_id", reportID)
                    .put("received_at", backend.now()).put("event_count", events == null ? 0 : events.length())
                    .put("topic", topic.matches("connection|speed|account|other") ? topic : "other").put("report", request.body);
            logs.put(code, kept);
            return receipt(kept);
        });
        backend.route("GET", "app36/play", request -> {
            State.Membership membership = request.caller().membership();
            boolean active = membership.active(backend.now());
            JSONObject answer = new JSONObject().put("access", active ? "allowed" : membership.edate == 0 ? "package_required" : "package_expired")
                    .put("server_time", backend.now() / 1000L).put("enabled", true);
            if (active) answer.put("expires_at", membership.edate).put("entry_url", backend.url() + "play");
            return answer;
        });
        backend.route("GET", "play", request -> {
            StringBuilder rows = new StringBuilder();
            for (Relay relay : backend.relays) {
                int open = 0;
                for (State.Tunnel tunnel : state.tunnels.values()) if (tunnel.live(backend.now()) && relay.country.equals(tunnel.country)) open++;
                rows.append("<li>").append(relay.name).append("：").append(open).append(" 人正在使用</li>");
            }
            return html(request, "大家都在玩", "<ul>" + rows + "</ul>");
        });
        backend.route("GET", "app36/antiloss", request -> {
            request.caller();
            return new JSONObject().put("links", new JSONObject(state.area("antiloss").toString()));
        });
        backend.route("GET", "app36/upgrade", request -> {
            request.caller();
            JSONObject offer = state.area("upgrade");
            if (offer.optString("file").isEmpty() || offer.optLong("code") <= request.body.optLong("version_code"))
                return new JSONObject().put("release", JSONObject.NULL);
            Path file = Paths.get(offer.getString("file"));
            byte[] bytes = Files.readAllBytes(file);
            StringBuilder sha = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", value & 0xff));
            return new JSONObject().put("release", new JSONObject().put("code", offer.getLong("code")).put("version", offer.getString("version"))
                    .put("url", backend.url() + "downloads/" + file.getFileName()).put("size", bytes.length).put("sha256", sha)
                    .put("forced", offer.optBoolean("forced")).put("notes", offer.optString("notes")));
        });
        backend.route("GET", "downloads/{name}", request -> {
            String file = state.area("upgrade").optString("file");
            if (file.isEmpty() || !Paths.get(file).getFileName().toString().equals(request.params.get("name"))) throw new Backend.Fail(404, "not_found");
            byte[] bytes = Files.readAllBytes(Paths.get(file));
            request.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            request.exchange.sendResponseHeaders(200, bytes.length);
            request.exchange.getResponseBody().write(bytes);
            return null;
        });
    }

    private static JSONObject receipt(JSONObject kept) throws Exception {
        return new JSONObject().put("code", kept.getString("code")).put("received_at", kept.getLong("received_at"))
                .put("event_count", kept.getInt("event_count")).put("topic", kept.getString("topic"));
    }

    /** Writes a small HTML page as the answer. */
    private static JSONObject html(Backend.Request request, String title, String body) throws Exception {
        byte[] bytes = ("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body style=\"font-family:sans-serif;padding:16px\"><h3>" + title + "</h3>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        request.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        request.exchange.sendResponseHeaders(200, bytes.length);
        request.exchange.getResponseBody().write(bytes);
        return null;
    }
}
