/*
 * Decides whether a URL may be opened as the in-app support page, and builds the screen that shows
 * it. `origin` and `entry` are pure checks against a root URL. `Page` stacks a toolbar (back
 * button, title, retry) above a `WebView`, with a status overlay on top of the web view. Callers
 * drive `Page` through `loading`, `loaded` and `failure`. The `failed` flag they share makes a
 * failure message stick until the next `loading` call.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.net.URI;

final class SupportViews {
    static boolean origin(String rootUrl, String target) {
        try {
            URI root = URI.create(rootUrl);
            URI url = URI.create(target);
            int rootPort = root.getPort() < 0 ? 443 : root.getPort();
            int targetPort = url.getPort() < 0 ? 443 : url.getPort();
            return "https".equals(root.getScheme()) && "https".equals(url.getScheme()) && root.getHost() != null && root.getHost().equalsIgnoreCase(url.getHost()) && rootPort == targetPort && url.getUserInfo() == null && "/support".equals(url.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Adds two rules on top of `origin`: no query string, and a fragment that is exactly "entry="
     * followed by 64 lowercase hex digits. `matches` tests the whole fragment, so uppercase hex or
     * extra parameters after it are rejected.
     */
    static boolean entry(String rootUrl, String target) {
        try {
            URI url = URI.create(target);
            return origin(rootUrl, target) && url.getQuery() == null && url.getFragment() != null && url.getFragment().matches("entry=[a-f0-9]{64}");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The `web`, `back`, `status` and `retry` fields are package-visible so the owner can attach
     * clients and listeners after construction.
     */
    static final class Page extends LinearLayout {
        final WebView web;
        final View back;
        final TextView status;
        final TextView retry;
        private final LinearLayout overlay;
        /**
         * Set only by `failure` and cleared only by `loading`. While it is set, `loaded` cannot
         * hide the error overlay.
         */
        private boolean failed;

        Page(Context context, Runnable goBack, Runnable reload) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(-328450);
            Toolbar bar = new Toolbar(context);
            bar.setPadding(0, AuthViews.dp(context, 35), 0, 0);
            bar.setContentInsetsRelative(0, 0);
            bar.setBackgroundColor(-328450);
            FrameLayout row = new FrameLayout(context);
            TextView title = AuthViews.text(context, "在线客服", 18, -15261393, true);
            title.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            titleParams.setMargins(AuthViews.dp(context, 72), 0, AuthViews.dp(context, 72), 0);
            row.addView(title, titleParams);
            ImageButton backButton = new ImageButton(context);
            backButton.setImageResource(R.drawable.hoplink_back);
            backButton.setBackground(null);
            backButton.setPadding(AuthViews.dp(context, 12), AuthViews.dp(context, 12), AuthViews.dp(context, 12), AuthViews.dp(context, 12));
            backButton.setContentDescription("返回");
            AuthViews.touch(backButton, goBack);
            back = backButton;
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(AuthViews.dp(context, 48), AuthViews.dp(context, 48), Gravity.START | Gravity.CENTER_VERTICAL);
            backParams.leftMargin = AuthViews.dp(context, 8);
            row.addView(back, backParams);
            retry = AuthViews.text(context, "重连", 12, -16220508, true);
            retry.setGravity(Gravity.CENTER);
            retry.setContentDescription("重新连接在线客服");
            AuthViews.touch(retry, reload);
            FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(AuthViews.dp(context, 62), AuthViews.dp(context, 48), Gravity.END | Gravity.CENTER_VERTICAL);
            retryParams.rightMargin = AuthViews.dp(context, 6);
            row.addView(retry, retryParams);
            bar.addView(row, new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, AuthViews.dp(context, 56)));
            addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            FrameLayout content = new FrameLayout(context);
            // Zero height with weight 1 makes the content area fill everything below the toolbar.
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            web = new WebView(context);
            web.setBackgroundColor(Color.WHITE);
            content.addView(web, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            overlay = new LinearLayout(context);
            overlay.setOrientation(VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            overlay.setPadding(AuthViews.dp(context, 28), AuthViews.dp(context, 24), AuthViews.dp(context, 28), AuthViews.dp(context, 24));
            overlay.setBackgroundColor(-328450);
            status = AuthViews.text(context, "正在连接客服…", 14, -10193024, false);
            status.setGravity(Gravity.CENTER);
            status.setLineSpacing(AuthViews.dp(context, 5), 1);
            overlay.addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The overlay is added after the `WebView` in the same `FrameLayout`, so it draws on
            // top and hides the page until `loaded` removes it.
            content.addView(overlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The page starts in the connecting state, with retry disabled.
            loading();
        }

        /**
         * Resets the error latch so that a later `loaded` can reveal the page. Retry stays
         * disabled until `loaded` or `failure` enables it again.
         */
        void loading() {
            failed = false;
            retry.setEnabled(false);
            status.setText("正在连接客服…");
            overlay.setVisibility(VISIBLE);
        }

        /**
         * Does nothing after `failure` until `loading` is called. A page-finished event that
         * arrives after an error therefore leaves the error text visible.
         */
        void loaded() {
            if (!failed) {
                overlay.setVisibility(GONE);
                retry.setEnabled(true);
            }
        }

        /**
         * Shows the error text over the web view and enables retry, whatever state the page was
         * in.
         */
        void failure() {
            failed = true;
            status.setText("连接未完成\n请检查网络，点击右上角“重连”。");
            retry.setEnabled(true);
            overlay.setVisibility(VISIBLE);
        }
    }
}
