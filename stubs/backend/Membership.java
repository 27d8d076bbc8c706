/*
 * A stand-in for the project's self-hosted business backend (billing stand-in that never takes
 * money): the membership area. The plan catalogue with the new-device offer, manual orders
 * (created with an Idempotency-Key, read back and cancelled) and the free membership draw (its
 * policy, a real random draw, a 24-hour cooldown shared by the device and its account,
 * statistics and the last result). Orders live in State.area("orders") by billid, draws in
 * State.area("free_membership") ("claims", and an optional "policy" replacing the default).
 * The stand-in never marks an order paid: only test code may set an order's state to "paid"; the
 * next services or order request then grants that order's days and level once.
 */
package backend;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Membership {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The operator's catalogue: tier, sid, period, name, price, days, device limit. */
    private static final Object[][] PLANS = {
            {"standard", "std_monthly", "monthly", "月会员", 9.99, 30, 3},
            {"standard", "std_quarterly", "quarterly", "季会员", 26.99, 90, 3},
            {"standard", "std_yearly", "yearly", "年会员", 89.99, 365, 3},
            {"platinum", "pt_monthly", "monthly", "月会员", 19.99, 30, 5},
            {"platinum", "pt_quarterly", "quarterly", "季会员", 53.99, 90, 5},
            {"platinum", "pt_yearly", "yearly", "年会员", 179.99, 365, 5}};
    private static final String[] STANDARD = {"自动匹配可用线路", "智能分流", "不限流量"};
    private static final String[] PLATINUM = {"自动匹配可用线路", "智能分流", "不限流量", "手动选择国家和地区", "全局代理模式"};
    /** The new-device offer lasts this long after registration, at 70 % of the price. */
    private static final long OFFER_MS = 86_400_000L;
    private static final int OFFER_BPS = 7000;
    private static final long COOLDOWN_MS = 86_400_000L;

    private Membership() {
    }

    static void install(Backend backend) {
        State state = backend.state;
        backend.route("GET", "app36/services", request -> {
            Backend.Caller caller = request.caller();
            settle(backend);
            return services(backend, caller);
        });
        backend.route("POST", "app36/services/bill", request -> {
            Backend.Caller caller = request.caller();
            settle(backend);
            return create(backend, caller, request.exchange.getRequestHeaders().getFirst("Idempotency-Key"), request.body.optString("sid"));
        });
        backend.route("PUT", "app36/services/bill/{billid}", request -> view(order(backend, request)));
        backend.route("PUT", "app36/services/bill/{billid}/cancel", request -> {
            JSONObject order = order(backend, request);
            if (!order.optString("state").equals("pending")) throw new Backend.Fail(409, "order_not_pending");
            order.put("state", "cancelled");
            return view(order);
        });
        backend.route("GET", "app36/free-membership", request -> draw(backend, request.caller()));
        backend.route("POST", "app36/free-membership/claim", request -> {
            Backend.Caller caller = request.caller();
            return request.once(replay -> {
                JSONObject current = draw(backend, caller);
                if (!current.optBoolean("eligible")) throw new Backend.Fail(409, current.optString("state"));
                JSONObject policy = current.getJSONObject("policy");
                boolean awarded = RANDOM.nextInt(10000) < policy.optInt("success_rate_bps");
                long seconds = awarded ? policy.optInt("reward_minutes") * 60L : 0L;
                if (awarded) {
                    State.Membership membership = caller.membership();
                    // No active membership gets the standard level; an active one is extended at its level.
                    if (!membership.active(backend.now())) {
                        membership.level = "standard";
                        membership.edate = backend.now() / 1000L;
                    }
                    membership.edate += seconds;
                }
                claims(state).put(new JSONObject().put("device", caller.device.id)
                        .put("account", caller.account == null ? "" : caller.account.uid)
                        .put("at", backend.now()).put("awarded", awarded).put("seconds", seconds));
                return draw(backend, caller);
            });
        });
    }

    /** Whose orders and membership: the account when signed in, otherwise the device. */
    private static String owner(Backend.Caller caller) {
        return caller.account != null ? caller.account.uid : caller.device.id;
    }

    private static State.Membership membership(State state, String owner) {
        State.Account account = state.accounts.get(owner);
        return account != null ? account.membership : state.devices.get(owner).membership;
    }

    /** Grants every order a test marked paid, once: its days at its level, from now or from the end of the same level. */
    private static void settle(Backend backend) throws Exception {
        JSONObject orders = backend.state.area("orders");
        for (Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
            JSONObject order = orders.getJSONObject(keys.next());
            if (!order.optString("state").equals("paid") || order.optBoolean("granted")) continue;
            State.Membership membership = membership(backend.state, order.getString("owner"));
            String level = order.getString("level");
            long from = membership.active(backend.now()) && membership.level.equals(level) ? membership.edate : backend.now() / 1000L;
            membership.level = level;
            membership.edate = from + order.getInt("duration_days") * 86_400L;
            order.put("granted", true);
        }
    }

    private static JSONObject services(Backend backend, Backend.Caller caller) throws Exception {
        JSONObject offer = offer(backend, caller);
        JSONObject answer = new JSONObject().put("currency", "USD").put("manual_orders_enabled", true)
                .put("channels", new JSONArray()).put("new_device_offer", offer);
        for (String tier : new String[] {"standard", "platinum"}) {
            JSONArray items = new JSONArray();
            for (Object[] plan : PLANS) if (plan[0].equals(tier)) items.put(item(plan, offer.getBoolean("eligible")));
            answer.put(tier, new JSONObject().put("items", items).put("features", new JSONArray(tier.equals("standard") ? STANDARD : PLATINUM)));
        }
        JSONObject pending = pending(backend.state, owner(caller));
        if (pending != null) answer.put("pending_order", view(pending));
        return answer;
    }

    /** Open to a device in its first day while its owner has no paid order. */
    private static JSONObject offer(Backend backend, Backend.Caller caller) throws Exception {
        long ends = caller.device.createdAt + OFFER_MS;
        boolean paid = false;
        JSONObject orders = backend.state.area("orders");
        for (Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
            JSONObject order = orders.getJSONObject(keys.next());
            paid |= order.getString("owner").equals(owner(caller)) && order.optString("state").equals("paid");
        }
        return new JSONObject().put("enabled", true).put("eligible", ends > backend.now() && !paid).put("rate_bps", OFFER_BPS)
                .put("server_time_ms", backend.now()).put("ends_at", ends / 1000L);
    }

    /** A catalogue item with its pricing in minor units (the offer applied when eligible). */
    private static JSONObject item(Object[] plan, boolean offer) throws Exception {
        long original = Math.round((Double) plan[4] * 100);
        long amount = offer ? Math.round(original * OFFER_BPS / 10000.0) : original;
        JSONObject pricing = new JSONObject().put("kind", "new").put("original_amount", original)
                .put("discount_amount", original - amount).put("amount", amount);
        if (offer) pricing.put("offer", new JSONObject().put("applied", true).put("rate_bps", OFFER_BPS).put("discount_amount", original - amount));
        return new JSONObject().put("sid", plan[1]).put("period", plan[2]).put("name", plan[3]).put("price", plan[4])
                .put("duration_days", plan[5]).put("device_limit", plan[6]).put("quota_unlimited", true).put("pricing", pricing);
    }

    private static JSONObject pending(State state, String owner) throws Exception {
        JSONObject orders = state.area("orders");
        for (Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
            JSONObject order = orders.getJSONObject(keys.next());
            if (order.getString("owner").equals(owner) && order.optString("state").equals("pending")) return order;
        }
        return null;
    }

    /** A replayed Idempotency-Key gets its order as it is now; a new order replaces the unpaid one. */
    private static JSONObject create(Backend backend, Backend.Caller caller, String key, String sid) throws Exception {
        JSONObject orders = backend.state.area("orders");
        for (Iterator<String> keys = orders.keys(); keys.hasNext(); ) {
            JSONObject order = orders.getJSONObject(keys.next());
            if (key != null && !key.isEmpty() && order.getString("owner").equals(owner(caller)) && key.equals(order.optString("key"))) return view(order);
        }
        Object[] plan = null;
        for (Object[] candidate : PLANS) if (candidate[1].equals(sid)) plan = candidate;
        if (plan == null) throw new Backend.Fail(404, "plan_not_found");
        State.Membership membership = caller.membership();
        if (plan[0].equals("standard") && membership.active(backend.now()) && membership.level.equals("platinum"))
            throw new Backend.Fail(409, "platinum_active");
        JSONObject replaced = pending(backend.state, owner(caller));
        if (replaced != null) replaced.put("state", "cancelled");
        JSONObject item = item(plan, offer(backend, caller).getBoolean("eligible"));
        JSONObject order = new JSONObject().put("billid", State.id("bill_")).put("owner", owner(caller)).put("key", key == null ? "" : key)
                .put("sid", sid).put("level", plan[0]).put("name", plan[3]).put("currency", "USD")
                .put("amount", item.getJSONObject("pricing").getLong("amount")).put("pricing", item.getJSONObject("pricing"))
                .put("duration_days", plan[5]).put("state", "pending").put("manual", true).put("created_at", backend.now() / 1000L);
        orders.put(order.getString("billid"), order);
        return view(order);
    }

    /** The caller's order named in the path, after settling; 404 order_not_found for another's. */
    private static JSONObject order(Backend backend, Backend.Request request) throws Exception {
        Backend.Caller caller = request.caller();
        settle(backend);
        JSONObject order = backend.state.area("orders").optJSONObject(request.params.get("billid"));
        if (order == null || !order.getString("owner").equals(owner(caller))) throw new Backend.Fail(404, "order_not_found");
        return order;
    }

    private static JSONObject view(JSONObject order) throws Exception {
        JSONObject copy = new JSONObject(order.toString());
        copy.remove("key");
        copy.remove("owner");
        return copy;
    }

    private static JSONArray claims(State state) throws Exception {
        JSONObject area = state.area("free_membership");
        if (area.optJSONArray("claims") == null) area.put("claims", new JSONArray());
        return area.getJSONArray("claims");
    }

    /** The caller's draw: state, policy, cooldown end (next_at, seconds), statistics and last_result. */
    private static JSONObject draw(Backend backend, Backend.Caller caller) throws Exception {
        long now = backend.now();
        JSONObject policy = backend.state.area("free_membership").optJSONObject("policy");
        if (policy == null) policy = new JSONObject().put("enabled", true).put("reward_minutes", 60).put("success_rate_bps", 3000);
        JSONArray claims = claims(backend.state);
        long next = 0L, total = 0L;
        JSONObject last = null;
        Set<String> today = new HashSet<>();
        for (int i = 0; i < claims.length(); i++) {
            JSONObject claim = claims.getJSONObject(i);
            total += claim.optLong("seconds");
            String who = claim.optString("account").isEmpty() ? claim.optString("device") : claim.optString("account");
            if (claim.optLong("at") / 86_400_000L == now / 86_400_000L) today.add(who);
            // The device and its account share one interval.
            if (!claim.optString("device").equals(caller.device.id) && (caller.account == null || !claim.optString("account").equals(caller.account.uid))) continue;
            next = Math.max(next, claim.optLong("at") + COOLDOWN_MS);
            last = claim;
        }
        State.Device device = caller.device;
        boolean trial = device.trialHours > 0 && device.createdAt + device.trialHours * 3_600_000L > now;
        String state = !policy.optBoolean("enabled") ? "disabled" : trial ? "new_user" : next > now ? "cooldown" : "available";
        JSONObject answer = new JSONObject().put("state", state).put("eligible", state.equals("available")).put("policy", policy)
                .put("next_at", (next + 999L) / 1000L).put("server_time_ms", now)
                .put("statistics", new JSONObject().put("today_people", today.size()).put("total_seconds", total));
        if (last != null) answer.put("last_result", new JSONObject().put("awarded", last.optBoolean("awarded")).put("seconds", last.optLong("seconds")).put("at", last.optLong("at") / 1000L));
        return answer;
    }
}
