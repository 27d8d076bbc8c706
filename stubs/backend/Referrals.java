/*
 * A stand-in for the project's self-hosted business backend (sign-in and billing stand-in that
 * never takes money): referrals. Each identity (an account, or a device alone by its gid) has a
 * referral record computed from the state: its invite link (and, in the overview, that link's QR
 * code as a PNG in Base64), its invitees and rewards, and whether it may still name its own
 * referrer. A device may name one referrer, within 24 hours of its first use; the referrer then
 * gets reward_rate_bps of the invitee's remaining membership added to its own.
 */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Referrals {
    /** The campaign's policy: the referrer's share of the invitee's remaining membership, in hundredths of a percent. */
    private static final int RATE_BPS = 1000;
    private static final long WINDOW_SECONDS = 86_400L;

    private Referrals() {
    }

    static void install(Backend backend) {
        backend.route("GET", "app36/referral", request -> {
            JSONObject record = record(backend, request.caller());
            return record.put("qr_code_image", qr(record.getString("share_info")));
        });
        backend.route("GET", "app36/referral/rewards", request -> record(backend, request.caller()));
        backend.route("GET", "app36/referral/eligibility", request -> record(backend, request.caller()));
        backend.route("POST", "app36/referral/bind", request -> {
            Backend.Caller caller = request.caller();
            String uid = uid(caller);
            String referrer = request.body.optString("referrer_uid").trim();
            JSONObject bindings = backend.state.area("referrals").optJSONObject("bindings");
            if (bindings != null && bindings.has(uid)) throw new Backend.Fail(409, "referrer_already_bound");
            if (!canBind(backend, caller)) throw new Backend.Fail(409, "referral_unavailable");
            if (backend.now() / 1000L >= deadline(caller)) throw new Backend.Fail(409, "referral_window_closed");
            if (referrer.equals(uid) || referrer.equals(caller.device.gid)) throw new Backend.Fail(409, "referrer_is_self");
            State.Account account = backend.state.accounts.get(referrer);
            State.Device device = account == null ? backend.state.device(referrer) : null;
            if (account == null && (device == null || !device.gid.equals(referrer))) throw new Backend.Fail(404, "referrer_not_found");
            // The reward: the policy's share of the invitee's membership still to run, added to the referrer's.
            long now = backend.now() / 1000L;
            long seconds = Math.max(0L, caller.membership().edate - now) * RATE_BPS / 10_000L;
            State.Membership membership = account != null ? account.membership : device.membership;
            if (membership.level.isEmpty()) membership.level = "standard";
            membership.edate = Math.max(membership.edate, now) + seconds;
            JSONObject area = backend.state.area("referrals");
            if (!area.has("bindings")) area.put("bindings", new JSONObject());
            if (!area.has("rewards")) area.put("rewards", new JSONObject());
            area.getJSONObject("bindings").put(uid, new JSONObject().put("referrer_uid", referrer).put("device_id", caller.device.id).put("created_at", now));
            if (!area.getJSONObject("rewards").has(referrer)) area.getJSONObject("rewards").put(referrer, new JSONArray());
            area.getJSONObject("rewards").getJSONArray(referrer).put(new JSONObject().put("gid", uid).put("seconds", seconds).put("created_at", now).put("kind", "direct"));
            return record(backend, caller);
        });
    }

    /** The caller's UID: its account's, or the device's gid. */
    private static String uid(Backend.Caller caller) {
        return caller.account != null ? caller.account.uid : caller.device.gid;
    }

    private static long deadline(Backend.Caller caller) {
        return caller.device.createdAt / 1000L + WINDOW_SECONDS;
    }

    /** Whether this device has not yet named a referrer (for any identity it had). */
    private static boolean canBind(Backend backend, Backend.Caller caller) throws Exception {
        JSONObject bindings = backend.state.area("referrals").optJSONObject("bindings");
        for (Iterator<String> keys = bindings == null ? null : bindings.keys(); keys != null && keys.hasNext(); )
            if (bindings.getJSONObject(keys.next()).optString("device_id").equals(caller.device.id)) return false;
        return true;
    }

    private static JSONObject record(Backend backend, Backend.Caller caller) throws Exception {
        String uid = uid(caller);
        JSONObject area = backend.state.area("referrals");
        JSONObject bindings = area.optJSONObject("bindings");
        int invitees = 0;
        for (Iterator<String> keys = bindings == null ? null : bindings.keys(); keys != null && keys.hasNext(); )
            if (bindings.getJSONObject(keys.next()).optString("referrer_uid").equals(uid)) invitees++;
        JSONArray rewards = area.optJSONObject("rewards") == null ? null : area.getJSONObject("rewards").optJSONArray(uid);
        if (rewards == null) rewards = new JSONArray();
        long given = 0;
        for (int i = 0; i < rewards.length(); i++) given += rewards.getJSONObject(i).optLong("seconds");
        JSONObject own = bindings == null ? null : bindings.optJSONObject(uid);
        String percent = java.math.BigDecimal.valueOf(RATE_BPS, 2).stripTrailingZeros().toPlainString() + "%";
        return new JSONObject().put("enabled", RATE_BPS > 0).put("reward_rate_bps", RATE_BPS).put("uid", uid)
                .put("invitee_num", invitees).put("given_seconds", given).put("rewards", rewards)
                .put("share_info", backend.url() + "invite/" + uid)
                .put("rules", new JSONArray().put("好友首次使用后 24 小时内，在个人中心填写你的推荐 UID，每台设备仅可填写一次。")
                        .put("好友填写后，你获得好友当时剩余会员时长的 " + percent + "，自动加到你的会员。"))
                .put("can_bind", own == null && canBind(backend, caller)).put("bind_deadline", deadline(caller))
                .put("server_time", backend.now() / 1000L).put("referrer_uid", own == null ? JSONObject.NULL : own.getString("referrer_uid"));
    }

    /** The QR code of the text as a PNG (8 pixels a module, with its quiet zone), in Base64. */
    private static String qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int scale = 8;
        BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0x000000 : 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
