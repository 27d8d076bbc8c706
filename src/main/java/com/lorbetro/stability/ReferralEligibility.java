/*
 * Reads a referral profile once, fixing a local expiry time, and then reports a State for any
 * later elapsed time, with hint giving the user message for each state.
 */
package com.lorbetro.stability;

import org.json.JSONObject;

/** Converts a server grace bound to this device's monotonic clock. */
final class ReferralEligibility {
    enum State { UNKNOWN, AVAILABLE, EXPIRED, BOUND, CLOSED, UNAVAILABLE }

    private final boolean known;
    private final boolean enabled;
    private final boolean permitted;
    private final boolean bound;
    private final long expiresElapsed;

    ReferralEligibility(JSONObject profile, long nowElapsed) {
        long serverTime = profile.optLong("server_time");
        long deadline = profile.optLong("bind_deadline");
        // All three fields must be present, with both times positive, or the state is UNKNOWN
        // unless the profile is already bound.
        known = serverTime > 0 && deadline > 0 && profile.has("can_bind");
        enabled = profile.optBoolean("enabled");
        permitted = profile.optBoolean("can_bind");
        bound = !profile.isNull("referrer_uid") && !profile.optString("referrer_uid").isEmpty();
        // Remaining seconds are clamped to 0..86400 and added in milliseconds; e.g. server_time
        // 1000 and bind_deadline 4600 give 3600 s, so expiry is nowElapsed + 3,600,000, while a
        // past deadline expires at once.
        expiresElapsed = nowElapsed
                + Math.max(0, Math.min(24L * 60L * 60L, deadline - serverTime)) * 1000L;
    }

    State state(long nowElapsed) {
        // Checks run in priority order, so a bound profile reports BOUND even when expired or
        // disabled.
        if (bound) return State.BOUND;
        if (!known) return State.UNKNOWN;
        if (nowElapsed >= expiresElapsed) return State.EXPIRED;
        if (!enabled) return State.CLOSED;
        return permitted ? State.AVAILABLE : State.UNAVAILABLE;
    }

    static String hint(State state) {
        switch (state) {
            case AVAILABLE:
                return "新设备首次使用后 24 小时内可填写一次，确认后不能修改。";
            case EXPIRED:
                return "设备首次使用已满 24 小时，无法填写推荐 UID。";
            case BOUND:
                return "已填写推荐 UID，无法修改。";
            case CLOSED:
                return "推荐活动暂未开放。";
            case UNAVAILABLE:
                return "当前设备暂不支持填写推荐 UID。";
            default:
                return "正在确认填写资格…";
        }
    }
}
