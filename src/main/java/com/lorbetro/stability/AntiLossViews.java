/*
 * Builds, in code, a screen with a toolbar (back and refresh buttons), an intro card, one row per
 * channel in KEYS, and a footer. KEYS and TITLES run in parallel, and Page keeps per-row caption,
 * row, arrow and URL arrays indexed the same way. Callers pass a JSON object of channel-to-URL
 * entries to bind, which runs each value through validUrl and enables only the rows whose URL is
 * accepted. Tapping an enabled row hands its title and URL to the LinkAction. status drives the
 * refresh button's spinning animation, and the attach and detach callbacks keep that animation in
 * step with window attachment.
 */
package com.lorbetro.stability;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

/** Native page listing the official accounts and website. */
public final class AntiLossViews {
    /**
     * Colors shared by the page's text, dividers and icons; PRIMARY also tints the intro badge
     * icon.
     */
    private static final int INK = 0xff17212f;
    private static final int LINE = 0xffe8f0f1;
    private static final int MUTED = 0xff647780;
    private static final int PRIMARY = 0xff087ea4;

    /**
     * KEYS and TITLES must keep the same length and order, because index i of one names the same
     * channel as index i of the other. Page sizes every per-row array from KEYS.length, and KEYS
     * also supplies the JSON field names read by bind and the channel argument passed to validUrl.
     */
    static final String[] KEYS = {"github", "gitee", "telegram", "facebook", "instagram", "x", "website"};
    static final String[] TITLES = {"GitHub", "Gitee", "Telegram", "Facebook", "Instagram", "X", "官方网站"};

    /**
     * Invoked for a tapped row with that row's title and its validated, non-empty URL.
     */
    interface LinkAction {
        void run(String label, String url);
    }

    public static final class Page extends LinearLayout {
        private final ImageButton refresh;
        private final ObjectAnimator refreshAnimation;
        private final TextView footer;
        private final TextView[] captions = new TextView[KEYS.length];
        private final LinearLayout[] openRows = new LinearLayout[KEYS.length];
        private final android.widget.ImageView[] arrows = new android.widget.ImageView[KEYS.length];
        /**
         * Holds the accepted URL for each row, or "" when the row is unavailable. The click
         * handler reads this array at tap time, so a later bind takes effect without replacing any
         * listeners.
         */
        private final String[] urls = new String[KEYS.length];
        private final LinkAction onOpen;
        /**
         * Remembers the last loading flag given to status, so onAttachedToWindow can resume the
         * spin after a reattach.
         */
        private boolean refreshing;

        /**
         * The children must be added in this order: header, divider, then scroll. onMeasure finds
         * the ScrollView by child index 2, so inserting a view ahead of it would break the cast
         * there.
         */
        public Page(Context context, Runnable back, Runnable onRefresh, LinkAction onOpen) {
            super(context);
            this.onOpen = onOpen;
            setOrientation(VERTICAL);
            setBackgroundColor(0xfffafcfe);

            Toolbar header = new Toolbar(context);
            header.setPadding(0, dp(35), 0, 0);
            header.setContentInsetsRelative(0, 0);
            FrameLayout toolbar = new FrameLayout(context);
            TextView title = text("软件防丢失", 18, INK, true);
            title.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -1);
            titleParams.setMargins(dp(56), 0, dp(56), 0);
            toolbar.addView(title, titleParams);
            ImageButton backButton = button(R.drawable.hoplink_back, "返回");
            backButton.setOnClickListener(value -> back.run());
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL);
            backParams.leftMargin = dp(8);
            toolbar.addView(backButton, backParams);
            refresh = button(R.drawable.hoplink_social_refresh, "刷新官方入口");
            refresh.setOnClickListener(value -> onRefresh.run());
            // One full turn every 900 ms at constant speed, repeating until status or detach
            // cancels it.
            refreshAnimation = ObjectAnimator.ofFloat(refresh, android.view.View.ROTATION, 0f, 360f);
            refreshAnimation.setDuration(900);
            refreshAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            refreshAnimation.setInterpolator(new LinearInterpolator());
            FrameLayout.LayoutParams refreshParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
            refreshParams.rightMargin = dp(8);
            toolbar.addView(refresh, refreshParams);
            header.addView(toolbar, new Toolbar.LayoutParams(-1, dp(56)));
            addView(header, new LayoutParams(-1, -2));

            android.view.View divider = new android.view.View(context);
            divider.setBackgroundColor(LINE);
            addView(divider, new LayoutParams(-1, dp(1)));

            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            // A height of 0 with weight 1 gives the scroll area all the height left below the
            // header and divider.
            addView(scroll, new LayoutParams(-1, 0, 1));
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(VERTICAL);
            content.setPadding(dp(18), dp(16), dp(18), dp(24));
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

            LinearLayout intro = new LinearLayout(context);
            intro.setGravity(Gravity.CENTER_VERTICAL);
            intro.setPadding(dp(16), dp(18), dp(16), dp(18));
            intro.setBackground(ClientUi.shape(context, 0xffedf8fa, 18));
            FrameLayout badge = new FrameLayout(context);
            badge.setBackground(ClientUi.shape(context, 0xffffffff, 14));
            badge.addView(image(R.drawable.hoplink_profile_shield, PRIMARY), new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            intro.addView(badge, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout introText = new LinearLayout(context);
            introText.setOrientation(VERTICAL);
            LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(0, -2, 1);
            introParams.leftMargin = dp(13);
            intro.addView(introText, introParams);
            introText.addView(text("截图保存，随时找回", 17, INK, true), new LinearLayout.LayoutParams(-1, -2));
            TextView hint = text("点击下方链接，前往相应官方地址。", 12, MUTED, false);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.topMargin = dp(7);
            introText.addView(hint, hintParams);
            content.addView(intro, new LinearLayout.LayoutParams(-1, -2));

            TextView section = text("官方账号与网站", 12, MUTED, true);
            LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
            sectionParams.setMargins(dp(3), dp(20), 0, dp(9));
            content.addView(section, sectionParams);
            LinearLayout links = new LinearLayout(context);
            links.setOrientation(VERTICAL);
            links.setBackground(ClientUi.shape(context, 0xffffffff, 18));
            // Clips the rows to the card background's outline, so row backgrounds stay inside the
            // card's shape.
            links.setClipToOutline(true);
            content.addView(links, new LinearLayout.LayoutParams(-1, -2));

            // These three tables run parallel to KEYS and give each row its icon, tint and badge
            // fill. Each needs KEYS.length entries, or the loop throws
            // ArrayIndexOutOfBoundsException.
            int[] iconResources = {
                    R.drawable.hoplink_social_github, R.drawable.hoplink_social_gitee,
                    R.drawable.hoplink_social_telegram, R.drawable.hoplink_social_facebook,
                    R.drawable.hoplink_social_instagram, R.drawable.hoplink_social_x,
                    R.drawable.hoplink_globe
            };
            int[] iconForegrounds = {
                    0xff263340, 0xffc71d23, 0xff229ed9, 0xff1877f2,
                    0xffbc4282, 0xff263340, 0xff087ea4
            };
            int[] iconBackgrounds = {
                    0xfff0f3f5, 0xfffdeff0, 0xffedf7fd, 0xffeef4fe,
                    0xfffbeff6, 0xfff0f3f5, 0xffedf8fa
            };
            for (int index = 0; index < KEYS.length; index++) {
                // Dividers go only between rows, so seven rows get six 1dp dividers, which is
                // exactly what onMeasure subtracts.
                if (index > 0) {
                    android.view.View rowDivider = new android.view.View(context);
                    rowDivider.setBackgroundColor(LINE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
                    params.leftMargin = dp(66);
                    params.rightMargin = dp(14);
                    links.addView(rowDivider, params);
                }
                // An effectively final copy of the index, so each click listener keeps its own
                // row.
                final int rowIndex = index;
                LinearLayout entry = new LinearLayout(context);
                entry.setGravity(Gravity.CENTER_VERTICAL);
                entry.setPadding(dp(14), dp(10), dp(14), dp(10));
                entry.setMinimumHeight(dp(68));
                entry.setFocusable(true);
                PressFeedback.apply(entry);
                openRows[index] = entry;
                FrameLayout icon = new FrameLayout(context);
                icon.setBackground(ClientUi.shape(context, iconBackgrounds[index], 12));
                icon.addView(image(iconResources[index], iconForegrounds[index]), new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
                entry.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
                LinearLayout copy = new LinearLayout(context);
                copy.setOrientation(VERTICAL);
                LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
                copyParams.leftMargin = dp(12);
                entry.addView(copy, copyParams);
                TextView name = text(TITLES[index], 15, INK, true);
                name.setSingleLine(true);
                copy.addView(name, new LinearLayout.LayoutParams(-1, -2));
                // Placeholder caption, shown until bind supplies a host and path.
                TextView value = text("暂未开放", 11, MUTED, false);
                value.setSingleLine(true);
                value.setEllipsize(TextUtils.TruncateAt.END);
                value.setGravity(Gravity.CENTER_VERTICAL);
                captions[index] = value;
                // Gives the caption a fixed height of 1.5 times its text size, rounded up. For
                // example, 33 px text gives a 50 px line, so the caption's box does not depend on
                // which text it shows.
                LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, (int) Math.ceil(value.getTextSize() * 1.5f));
                valueParams.topMargin = dp(5);
                copy.addView(value, valueParams);
                android.widget.ImageView arrow = image(R.drawable.hoplink_chevron_right, MUTED);
                arrows[index] = arrow;
                LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(12), dp(12));
                arrowParams.leftMargin = dp(5);
                entry.addView(arrow, arrowParams);
                entry.setOnClickListener(view -> {
                    String address = urls[rowIndex];
                    // Skips the callback for rows without a URL. bind also makes those rows
                    // non-clickable.
                    if (!address.isEmpty()) this.onOpen.run(TITLES[rowIndex], address);
                });
                links.addView(entry, new LinearLayout.LayoutParams(-1, -2));
            }

            footer = text("建议截图保存本页，方便随时找回官方入口。", 11, MUTED, false);
            footer.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
            footerParams.setMargins(dp(8), dp(16), dp(8), 0);
            content.addView(footer, footerParams);
            // Binding an empty object stores "" in every urls slot. This means the click handler
            // never reads null, and every row starts disabled with the placeholder.
            bind(new JSONObject());
        }

        /**
         * Can be called repeatedly. A null argument, a missing key or a rejected value each leaves
         * that row disabled with the placeholder caption.
         */
        void bind(JSONObject pageLinks) {
            for (int index = 0; index < KEYS.length; index++) {
                String url = validUrl(KEYS[index], pageLinks == null ? "" : pageLinks.optString(KEYS[index], ""));
                urls[index] = url;
                boolean available = !url.isEmpty();
                String label;
                if (available) {
                    android.net.Uri uri = android.net.Uri.parse(url);
                    String path = uri.getPath();
                    label = uri.getHost() + (path == null || path.equals("/") ? "" : path);
                } else {
                    label = "暂未开放";
                }
                // Skips setText when the text is unchanged, avoiding a needless relayout on a
                // repeat bind.
                if (!TextUtils.equals(captions[index].getText(), label)) {
                    captions[index].setText(label);
                }
                openRows[index].setClickable(available);
                openRows[index].setFocusable(available);
                openRows[index].setContentDescription(TITLES[index] + (available ? "，打开 " + label : "，暂未开放"));
                // INVISIBLE rather than GONE keeps the arrow's space, so the caption width is the
                // same whether or not a row is enabled.
                arrows[index].setVisibility(available ? VISIBLE : INVISIBLE);
            }
        }

        /* Seven rows share the space not needed by the intro, heading and footer,
           each clamped between 64dp and 80dp. */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass measures every view using the rows' current minimum heights.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Returns early when a measure happens before the constructor has created the rows.
            if (openRows[0] == null) return;
            ScrollView scroll = (ScrollView) getChildAt(2);
            LinearLayout content = (LinearLayout) scroll.getChildAt(0);
            android.view.View links = (android.view.View) openRows[0].getParent();
            int fixedHeight = content.getPaddingTop() + content.getPaddingBottom();
            for (int index = 0; index < content.getChildCount(); index++) {
                android.view.View child = content.getChildAt(index);
                // The links card is left out because its height is what this method is working
                // out, and GONE children take no space.
                if (child == links || child.getVisibility() == GONE) continue;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                fixedHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
            // dp(KEYS.length - 1) accounts for the six 1dp dividers between rows. For example, if
            // dp(1) is 2 px, a 1600 px scroll area with 500 px of fixed content leaves 1600 - 500
            // - 12 = 1088 px.
            int available = Math.max(0, scroll.getMeasuredHeight() - fixedHeight - dp(KEYS.length - 1));
            // Continuing the example, 1088 / 7 = 155 px. If dp(64) is 128 and dp(80) is 160, the
            // clamp keeps 155 px. A short screen falls back to the 64dp floor and the content
            // scrolls instead.
            int rowHeight = Math.max(dp(64), Math.min(dp(80), available / KEYS.length));
            boolean changed = false;
            for (LinearLayout row : openRows) {
                if (row.getMinimumHeight() != rowHeight) {
                    row.setMinimumHeight(rowHeight);
                    changed = true;
                }
            }
            // Measures a second time only when a row's minimum height actually changed, so an
            // unchanged layout is measured once.
            if (changed) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * While loading, the refresh button is disabled, dimmed and spinning. When not loading, a
         * non-empty summary becomes its description, otherwise the default label is used. summary
         * must be non-null when loading is false.
         */
        void status(String summary, boolean loading) {
            refreshing = loading;
            refresh.setEnabled(!loading);
            refresh.setAlpha(loading ? 0.65f : 1f);
            refresh.setContentDescription(loading ? "正在更新官方入口" : summary.isEmpty() ? "刷新官方入口" : summary);
            if (loading) {
                // The animation starts only when the view is attached. Otherwise
                // onAttachedToWindow starts it later, based on refreshing.
                if (isAttachedToWindow() && !refreshAnimation.isStarted()) refreshAnimation.start();
            } else {
                refreshAnimation.cancel();
                // cancel leaves the button at whatever angle it had reached, so the rotation is
                // reset explicitly.
                refresh.setRotation(0f);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (refreshing && !refreshAnimation.isStarted()) refreshAnimation.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the infinite animator while detached. refreshing is left set, so a reattach
            // resumes the spin if loading is still under way.
            refreshAnimation.cancel();
            refresh.setRotation(0f);
            super.onDetachedFromWindow();
        }

        private int dp(int value) { return ClientUi.dp(getContext(), value); }
        private TextView text(String value, int size, int color, boolean bold) {
            return ClientUi.text(getContext(), value, size, color, bold);
        }
        private android.widget.ImageView image(int resource, int foreground) {
            android.widget.ImageView view = new android.widget.ImageView(getContext());
            view.setImageResource(resource);
            view.setImageTintList(android.content.res.ColorStateList.valueOf(foreground));
            view.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            // The icons are decorative; each row and button has its own content description.
            view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            return view;
        }
        private ImageButton button(int resource, String label) {
            ImageButton button = new ImageButton(getContext());
            button.setImageResource(resource);
            button.setImageTintList(android.content.res.ColorStateList.valueOf(INK));
            button.setPadding(dp(13), dp(13), dp(13), dp(13));
            button.setBackground(null);
            button.setContentDescription(label);
            button.setFocusable(true);
            PressFeedback.apply(button);
            return button;
        }
    }

    /**
     * Returns value unchanged if it passes every check, otherwise returns "". It never returns
     * null and never throws.
     */
    static String validUrl(String channel, String value) {
        try {
            // Rejects null, anything longer than 512 characters, and values containing a
            // backslash, whitespace or a control character anywhere.
            if (value == null || value.length() > 512 || value.matches(".*[\\\\\\s\\p{Cntrl}].*")) return "";
            URI uri = new URI(value);
            // Requires the https scheme, a parsed host, no user info and no explicit port. Even
            // ":443" is rejected, because getPort returns whatever port is written.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getPort() != -1) return "";
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Each named channel gets a comma-separated list of exact hosts, with no wildcard
            // subdomains. An unrecognized channel gets "".
            String allowed = channel.equals("github") ? "github.com,www.github.com"
                    : channel.equals("gitee") ? "gitee.com,www.gitee.com"
                    : channel.equals("telegram") ? "t.me,telegram.me,www.t.me,www.telegram.me"
                    : channel.equals("facebook") ? "facebook.com,www.facebook.com,m.facebook.com,fb.com,www.fb.com"
                    : channel.equals("instagram") ? "instagram.com,www.instagram.com"
                    : channel.equals("x") ? "x.com,www.x.com,twitter.com,www.twitter.com" : "";
            return channel.equals("website") || java.util.Arrays.asList(allowed.split(",")).contains(host) ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
