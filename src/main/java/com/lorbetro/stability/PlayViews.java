/*
 * Decides whether the web entry may be shown and hosts it. validUrl accepts only https URLs that
 * have a host, no user info and either no port or a port from 1 to 65535. Access turns a server
 * JSON reply into a status, a local deadline and an entry URL, and denial checks these against the
 * current time and the VPN state, returning an empty string when access is granted. Page holds a
 * WebView under a full-size overlay whose text and visibility follow loading, loaded and failure.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.net.URI;

import org.json.JSONObject;

/** Web entry URL checks, access evaluation and the page hosting the entry. */
final class PlayViews {
    /**
     * Port -1 means no port was given. Any parse failure, including a null value, returns false.
     */
    static boolean validUrl(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equals(uri.getScheme()) && uri.getHost() != null &&
                    uri.getUserInfo() == null && (uri.getPort() == -1 ||
                    uri.getPort() > 0 && uri.getPort() <= 65_535);
        } catch (Exception e) {
            return false;
        }
    }

    static final class Access {
        final String status;
        final long deadline;
        final String url;
        /**
         * Expiry is taken as a duration measured on the server's clock and then added to the local
         * now, so differences between the two clocks do not shift it. For example, server_time
         * 1000 and expires_at 1060 give now + 60,000; an expires_at already passed clamps to now;
         * an explicit null expires_at means no deadline.
         */
        Access(JSONObject json, long now) {
            String raw = json.optString("access");
            boolean serverTime = json.has("expires_at") &&
                    json.optLong("server_time") > 0;
            // An allowed reply counts only when it has an expires_at key and a positive
            // server_time; otherwise it becomes unavailable.
            status = raw.equals("allowed") && !serverTime ? "unavailable" : raw;
            deadline = serverTime && json.isNull("expires_at") ? Long.MAX_VALUE :
                    now + Math.max(0, json.optLong("expires_at") -
                            json.optLong("server_time")) * 1_000;
            // A disabled entry keeps an empty URL, which has no https scheme and so leads to
            // not_configured.
            url = json.optBoolean("enabled") ? json.optString("entry_url") : "";
        }
        /**
         * The checks run in a fixed order and the first failure wins: package codes pass through,
         * other non-allowed statuses become unavailable, then come expiry, VPN and URL. An empty
         * result means access is allowed.
         */
        String denial(boolean hopVpnActive, long now) {
            if (status.equals("package_required") ||
                    status.equals("package_expired")) return status;
            if (!status.equals("allowed")) return "unavailable";
            if (now >= deadline) return "package_expired";
            if (!hopVpnActive) return "vpn_required";
            return validUrl(url) ? "" : "not_configured";
        }
    }

    static final class Page extends LinearLayout {
        final TextView retry;
        private final LinearLayout overlay;
        final TextView status;
        final WebView web;
        /**
         * Set by failure and cleared by loading, so a later loaded call cannot hide the error
         * overlay.
         */
        private boolean failed;

        Page(Context context, Runnable back, Runnable refresh) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(0xFFFAFCFE);
            Toolbar toolbar = new Toolbar(context);
            toolbar.setPadding(0, AuthViews.dp(context, 35), 0, 0);
            toolbar.setContentInsetsRelative(0, 0);
            toolbar.setBackgroundColor(0xFFFAFCFE);
            FrameLayout bar = new FrameLayout(context);
            TextView title = AuthViews.text(context, "大家都在玩", 18,
                    0xFF17212F, true);
            title.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(
                    -1, -1);
            centered.setMargins(AuthViews.dp(context, 72), 0,
                    AuthViews.dp(context, 72), 0);
            bar.addView(title, centered);
            ImageButton backButton = new ImageButton(context);
            backButton.setImageResource(R.drawable.hoplink_back);
            backButton.setBackground(null);
            backButton.setPadding(AuthViews.dp(context, 12),
                    AuthViews.dp(context, 12), AuthViews.dp(context, 12),
                    AuthViews.dp(context, 12));
            backButton.setContentDescription("返回");
            AuthViews.touch(backButton, back);
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                    AuthViews.dp(context, 48), AuthViews.dp(context, 48),
                    Gravity.CENTER_VERTICAL | Gravity.START);
            backParams.leftMargin = AuthViews.dp(context, 8);
            bar.addView(backButton, backParams);
            retry = AuthViews.text(context, "刷新", 12, 0xFF087EA4, true);
            retry.setGravity(Gravity.CENTER);
            retry.setContentDescription("刷新大家都在玩");
            AuthViews.touch(retry, refresh);
            FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(
                    AuthViews.dp(context, 62), AuthViews.dp(context, 48),
                    Gravity.CENTER_VERTICAL | Gravity.END);
            retryParams.rightMargin = AuthViews.dp(context, 6);
            bar.addView(retry, retryParams);
            toolbar.addView(bar, new Toolbar.LayoutParams(-1,
                    AuthViews.dp(context, 56)));
            addView(toolbar, new LayoutParams(-1, -2));

            // The overlay is added after the WebView, so it draws on top and hides the page until
            // loaded.
            FrameLayout content = new FrameLayout(context);
            addView(content, new LayoutParams(-1, 0, 1));
            web = new WebView(context);
            web.setSaveEnabled(false);
            web.setBackgroundColor(Color.WHITE);
            content.addView(web, new FrameLayout.LayoutParams(-1, -1));
            overlay = new LinearLayout(context);
            overlay.setOrientation(VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            overlay.setPadding(AuthViews.dp(context, 28),
                    AuthViews.dp(context, 24), AuthViews.dp(context, 28),
                    AuthViews.dp(context, 24));
            overlay.setBackgroundColor(0xFFFAFCFE);
            status = AuthViews.text(context, "正在核验访问条件…", 14, 0xFF647780,
                    false);
            status.setGravity(Gravity.CENTER);
            status.setLineSpacing(AuthViews.dp(context, 5), 1);
            overlay.addView(status, new LayoutParams(-1, -2));
            content.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            loading();
        }
        /**
         * Retry stays disabled while the check runs, so refresh cannot be triggered again
         * mid-load.
         */
        void loading() {
            failed = false;
            retry.setEnabled(false);
            status.setText("正在核验访问条件…");
            overlay.setVisibility(VISIBLE);
        }
        void loaded() {
            if (!failed) {
                overlay.setVisibility(GONE);
                retry.setEnabled(true);
            }
        }
        void failure() {
            failed = true;
            status.setText("页面加载失败\n请检查网络，点击右上角“刷新”。");
            retry.setEnabled(true);
            overlay.setVisibility(VISIBLE);
        }
    }
}
