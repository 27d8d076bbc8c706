/*
 * Turns a server offer into a local deadline on the caller's elapsed clock, so countdowns ignore
 * wall-clock changes. ends_at is in seconds and is scaled to milliseconds. The remaining time
 * (ends_at minus server_time_ms), clamped to 0 through 24 hours, is added to nowElapsed.
 */
package com.lorbetro.stability;

import java.util.Locale;

import org.json.JSONObject;

final class DeviceOffer {
    private final boolean eligible;
    private final long expiresElapsed;

    DeviceOffer(JSONObject offer, long nowElapsed) {
        JSONObject source = offer == null ? new JSONObject() : offer;
        long server = source.optLong("server_time_ms");
        long ends = source.optLong("ends_at") * 1_000L;
        // Every condition is required, including rate_bps equal to exactly 7000, so a null offer
        // is never eligible.
        eligible = source.optBoolean("enabled")
            && source.optBoolean("eligible")
            && source.optInt("rate_bps") == 7_000
            && server > 0L
            && ends > server;
        expiresElapsed = nowElapsed + Math.max(0L, Math.min(86_400_000L, ends - server));
    }

    boolean active(long nowElapsed) {
        return eligible && nowElapsed < expiresElapsed;
    }

    boolean expired(long nowElapsed) {
        return eligible && nowElapsed >= expiresElapsed;
    }

    String countdown(long nowElapsed) {
        // Rounds up: 1 ms left shows 00:00:01, and 3,661,000 ms shows 01:01:01; after expiry it
        // shows 00:00:00.
        long seconds = Math.max(0L, (expiresElapsed - nowElapsed + 999L) / 1_000L);
        return String.format(Locale.US, "%02d:%02d:%02d",
            seconds / 3_600L, (seconds % 3_600L) / 60L, seconds % 60L);
    }
}
