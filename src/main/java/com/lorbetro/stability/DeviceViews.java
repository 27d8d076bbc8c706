/*
 * Builds the device and account screens entirely in code: a binding guide, a removal confirmation,
 * a device details sheet, and two toolbar-plus-scroll pages for device management and account
 * security. Device and status data arrive as JSONObject values read only through opt accessors, so
 * missing keys fall back to defaults instead of throwing. Manager starts in a placeholder state
 * and is then driven from outside by bind, busy and failure calls. Account is driven by bind and
 * the password show and hide calls, and re-fits its own spacing during measurement so the page
 * avoids scrolling when it can.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds shared colour constants and small static view helpers used by every nested view class; it
 * is never instantiated itself.
 */
public final class DeviceViews {
    /**
     * Packed colour ints shared by all screens: INK for headings, MUTED for secondary text, LINE
     * for the toolbar divider, PRIMARY for accents, SOFT and TINT for card fills, DANGER for
     * destructive actions.
     */
    private static final int INK = -15261393;
    private static final int MUTED = -10193024;
    private static final int LINE = -1511183;
    private static final int PRIMARY = -16220508;
    private static final int SOFT = -1379082;
    private static final int DANGER = -4373428;
    private static final int TINT = -1181446;

    /**
     * Callback a Manager row invokes with the exact JSONObject it was built from, so the receiver
     * sees the same fields the row displayed.
     */
    public interface Open { void run(JSONObject device); }

    /**
     * Thin delegates to ClientUi so nested classes can call dp and text without a prefix; every
     * size literal in this file passes through dp before reaching a view.
     */
    private static int dp(Context context, int value) { return ClientUi.dp(context, value); }
    private static TextView text(Context context, String value, int size, int color, boolean bold) {
        return ClientUi.text(context, value, size, color, bold);
    }

    /**
     * Makes a view focusable and clickable through one code path and applies PressFeedback, so
     * every tappable element below is wired the same way.
     */
    private static void touch(View view, Runnable action) {
        view.setFocusable(true);
        view.setOnClickListener(unused -> action.run());
        PressFeedback.apply(view);
    }

    /**
     * Icons are tinted to the given colour and hidden from accessibility, because the surrounding
     * row or badge already carries the spoken description.
     */
    private static ImageView icon(Context context, int resource, int color) {
        ImageView view = new ImageView(context);
        view.setImageResource(resource);
        view.setImageTintList(ColorStateList.valueOf(color));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Picks the phone icon for android and ios; any other value, including a missing platform,
     * which optString turns into an empty string, gets the desktop icon.
     */
    private static boolean mobile(JSONObject device) {
        String platform = device.optString("platform");
        return platform.equals("android") || platform.equals("ios");
    }

    /**
     * Maps the raw platform code to a display label; any unlisted code, for example "linux", or a
     * missing field falls to the generic other-device label.
     */
    static String platform(JSONObject device) {
        switch (device.optString("platform")) {
            case "android": return "Android";
            case "ios": return "iOS";
            case "windows": return "Windows";
            case "macos": return "macOS";
            default: return "其他设备";
        }
    }

    static String name(JSONObject device) {
        // The isNull check treats both a missing alias and a JSON null as empty; without it
        // optString would return the text "null" for a JSON null and show it as the name.
        String alias = device.isNull("alias") ? "" : device.optString("alias").trim();
        // A blank or whitespace-only alias falls back to the platform label plus a device suffix,
        // so an unnamed Windows entry shows as the Windows label followed by that suffix.
        return alias.isEmpty() ? platform(device) + " 设备" : alias;
    }

    static String uid(JSONObject device) {
        // Reads uid and falls back to gid; if both are absent the nested optString yields an empty
        // string, so callers always get a non-null value.
        return device.optString("uid", device.optString("gid"));
    }

    /**
     * Full-width pill button with a 48 minimum height; destructive buttons swap both the text
     * colour to DANGER and the background fill, everything else uses PRIMARY on TINT.
     */
    private static TextView button(Context context, String label, boolean destructive, Runnable action) {
        TextView view = text(context, label, 14, destructive ? DANGER : PRIMARY, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        view.setBackground(ClientUi.shape(context, destructive ? -200720 : TINT, 13));
        touch(view, action);
        return view;
    }

    /**
     * Dialog body explaining how to bind another device; its text and buttons depend on whether
     * the status describes an account and whether that account has free slots.
     */
    public static final class Guide extends LinearLayout {
        public Guide(Context context, JSONObject status, Runnable dismiss, Runnable bind) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(dp(context, 22), dp(context, 24), dp(context, 22), dp(context, 20));
            setBackground(ClientUi.shape(context, Color.WHITE, 20));
            boolean account = status.optString("identity_kind").equals("account");
            // optInt returns 0 when available_slots is missing, so an account status without that
            // key is treated as having reached its limit.
            boolean limitReached = account && status.optInt("available_slots") == 0;
            addView(text(context, limitReached ? "设备名额已用满" : "绑定其他设备", 18, INK, true),
                    new LayoutParams(-1, -2));
            // The limit-reached text embeds device_limit, defaulting to 1 when absent, e.g. a
            // status with device_limit 3 produces a sentence naming 3 devices.
            String[] steps = limitReached
                    ? new String[] {
                            "当前账户最多绑定 " + status.optInt("device_limit", 1) + " 台设备。",
                            "可先移除其他设备，再到新设备登录同一账户。",
                            "也可以查看支持更多设备的会员套餐。"
                    }
                    : new String[] {
                            "在需要绑定的手机或电脑安装 HopLink。",
                            "在新设备登录同一账户，即可完成绑定。",
                            "绑定后共享账户会员时长，设备 UID 保持独立。"
                    };
            // Steps are numbered from 1 in display order, each below the previous one with an 18
            // top margin.
            for (int index = 0; index < steps.length; index++) {
                TextView step = text(context, (index + 1) + ". " + steps[index], 14, MUTED, false);
                step.setLineSpacing(dp(context, 4), 1);
                LayoutParams params = new LayoutParams(-1, -2);
                params.topMargin = dp(context, 18);
                addView(step, params);
            }
            // The hint about moving this device's remaining trial to an account is only relevant
            // before sign-in, so it appears only for non-account statuses.
            if (!account) {
                TextView hint = text(context, "登录未购买套餐或套餐已过期的账号，可将本机剩余体验转移到账号。", 12, MUTED, false);
                hint.setLineSpacing(dp(context, 4), 1);
                LayoutParams params = new LayoutParams(-1, -2);
                params.topMargin = dp(context, 16);
                addView(hint, params);
            }
            // Routing: an account with free slots gets an acknowledgement button that runs
            // dismiss; a full account or a non-account status gets a button that runs bind,
            // labelled for plans or sign-in respectively.
            TextView primaryAction = button(context, account
                    ? (limitReached ? "查看会员套餐" : "知道了") : "登录并绑定", false,
                    account && !limitReached ? dismiss : bind);
            LayoutParams actionParams = new LayoutParams(-1, -2);
            actionParams.topMargin = dp(context, 24);
            addView(primaryAction, actionParams);
            // A transparent second button that runs dismiss is added exactly when the primary
            // button runs bind, so every variant keeps a way to close without acting.
            if (!account || limitReached) {
                TextView later = button(context, "暂不操作", false, dismiss);
                later.setBackgroundColor(Color.TRANSPARENT);
                LayoutParams laterParams = new LayoutParams(-1, -2);
                laterParams.topMargin = dp(context, 4);
                addView(later, laterParams);
            }
        }
    }

    /**
     * Confirmation dialog for removing a device; the same layout serves signing out when the
     * device is the current one, switching only titles and the confirm label.
     */
    public static final class Confirmation extends LinearLayout {
        public Confirmation(Context context, JSONObject device, Runnable cancel, Runnable confirm) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(dp(context, 22), dp(context, 24), dp(context, 22), dp(context, 20));
            setBackground(ClientUi.shape(context, Color.WHITE, 20));
            // optBoolean returns false when is_current is missing, so unknown devices get the
            // removal wording rather than the sign-out wording.
            boolean current = device.optBoolean("is_current");
            addView(text(context, current ? "退出账户？" : "移除这台设备？", 18, INK, true),
                    new LayoutParams(-1, -2));
            // Shows the display name and UID on one line, capped at two lines so a long alias
            // cannot push the buttons down indefinitely.
            TextView target = text(context, name(device) + " · UID " + uid(device),
                    12, PRIMARY, false);
            target.setMaxLines(2);
            LayoutParams targetParams = new LayoutParams(-1, -2);
            targetParams.topMargin = dp(context, 14);
            addView(target, targetParams);
            // The explanatory message comes straight from the device's action_hint; a missing key
            // leaves this view empty.
            TextView message = text(context, device.optString("action_hint"), 14, MUTED, false);
            message.setLineSpacing(dp(context, 5), 1);
            LayoutParams messageParams = new LayoutParams(-1, -2);
            messageParams.topMargin = dp(context, 14);
            addView(message, messageParams);
            LinearLayout row = new LinearLayout(context);
            LayoutParams rowParams = new LayoutParams(-1, -2);
            rowParams.topMargin = dp(context, 24);
            addView(row, rowParams);
            // Cancel and confirm share the row equally through zero width and weight 1, with a 10
            // gap after cancel.
            LayoutParams cancelParams = new LayoutParams(0, -2, 1);
            cancelParams.rightMargin = dp(context, 10);
            row.addView(button(context, "取消", false, cancel), cancelParams);
            TextView confirmButton = button(context, current ? "确认退出" : "确认移除", true, confirm);
            // The confirm button stays disabled unless can_remove is true, so a missing flag
            // blocks the action; cancel is always enabled.
            confirmButton.setEnabled(device.optBoolean("can_remove"));
            row.addView(confirmButton, new LayoutParams(0, -2, 1));
        }
    }

    /**
     * Detail sheet for one device with close, copy-UID and a primary remove or sign-out action,
     * each supplied by the caller as a Runnable.
     */
    public static final class Details extends LinearLayout {
        /**
         * Kept as a field so code holding the sheet can reach the primary button after
         * construction.
         */
        final TextView action;

        public Details(Context context, JSONObject device, Runnable close, Runnable copy, Runnable primary) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(dp(context, 22), dp(context, 18), dp(context, 22), dp(context, 20));
            setBackground(ClientUi.shape(context, Color.WHITE, 20));

            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(text(context, "设备详情", 18, INK, true), new LayoutParams(0, -2, 1));
            // The close control is a text glyph rather than an icon, so it gets an explicit
            // content description and a 44 by 44 touch target.
            TextView closeButton = text(context, "×", 26, MUTED, false);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setContentDescription("关闭设备详情");
            touch(closeButton, close);
            header.addView(closeButton, new LayoutParams(dp(context, 44), dp(context, 44)));
            addView(header, new LayoutParams(-1, -2));

            // The same phone or desktop choice as the Manager rows, so the sheet and its list
            // entry show matching icons.
            ImageView mark = icon(context,
                    mobile(device) ? R.drawable.hoplink_device_phone : R.drawable.hoplink_device_desktop,
                    PRIMARY);
            LayoutParams iconParams = new LayoutParams(dp(context, 44), dp(context, 44));
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            iconParams.topMargin = dp(context, 14);
            addView(mark, iconParams);

            TextView title = text(context, name(device), 18, INK, true);
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(2);
            LayoutParams titleParams = new LayoutParams(-1, -2);
            titleParams.topMargin = dp(context, 14);
            addView(title, titleParams);
            TextView state = text(context, device.optBoolean("is_current") ? "本机设备" : "已绑定设备",
                    11, PRIMARY, false);
            state.setGravity(Gravity.CENTER);
            LayoutParams stateParams = new LayoutParams(-1, -2);
            stateParams.topMargin = dp(context, 6);
            stateParams.bottomMargin = dp(context, 18);
            addView(state, stateParams);

            // The copy Runnable receives no argument; whoever supplies it must already know which
            // UID to copy, while the button text and description show the value from uid.
            TextView uidButton = button(context, "UID  " + uid(device) + "   复制", false, copy);
            uidButton.setContentDescription("复制设备 UID " + uid(device));
            addView(uidButton, new LayoutParams(-1, -2));
            TextView platformLine = text(context, "系统平台    " + platform(device), 13, MUTED, false);
            platformLine.setMinHeight(dp(context, 44));
            platformLine.setGravity(Gravity.CENTER_VERTICAL);
            addView(platformLine, new LayoutParams(-1, -2));
            // Scope box repeats action_hint inside a tinted rounded panel so the consequences are
            // visible before the action button.
            TextView scope = text(context, device.optString("action_hint"), 12, MUTED, false);
            scope.setLineSpacing(dp(context, 4), 1);
            scope.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
            scope.setBackground(ClientUi.shape(context, -328450, 12));
            LayoutParams scopeParams = new LayoutParams(-1, -2);
            scopeParams.topMargin = dp(context, 4);
            addView(scope, scopeParams);

            boolean current = device.optBoolean("is_current");
            boolean actionEnabled = device.optBoolean("can_remove");
            action = button(context, current ? "退出账户" : "移除设备", true, primary);
            action.setEnabled(actionEnabled);
            // Disabled actions are also dimmed to 0.45 alpha, because the disabled state alone
            // does not change how this TextView is drawn.
            action.setAlpha(actionEnabled ? 1 : 0.45f);
            // An action value of "none" removes the button from layout entirely; any other value,
            // including a missing one, keeps it visible, possibly disabled.
            action.setVisibility(device.optString("action").equals("none") ? GONE : VISIBLE);
            LayoutParams actionParams = new LayoutParams(-1, -2);
            actionParams.topMargin = dp(context, 18);
            addView(action, actionParams);
        }
    }

    /**
     * Base page with a toolbar, a divider and a scrolling body; subclasses add content through
     * body, gap and card, and reuse the toolbar's right-hand action.
     */
    public abstract static class Shell extends LinearLayout {
        final Toolbar toolbar;
        final TextView action;
        final ScrollView scroll;
        final LinearLayout body;

        Shell(Context context, String title, Runnable back, String actionText, Runnable onAction) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(-328450);

            toolbar = new Toolbar(context);
            // The toolbar's top padding is read back by Account.onMeasure as the top inset, so
            // changing it there invalidates Account's cached spacing.
            toolbar.setPadding(0, dp(context, 35), 0, 0);
            toolbar.setBackgroundColor(-328450);
            toolbar.setContentInsetsRelative(0, 0);
            FrameLayout titleRow = new FrameLayout(context);
            TextView heading = text(context, title, 18, INK, true);
            heading.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams headingParams = new FrameLayout.LayoutParams(-1, -1);
            // Equal side margins keep the centred title optically centred while leaving room for
            // the back button on one side and the action on the other.
            headingParams.setMargins(dp(context, 68), 0, dp(context, 68), 0);
            titleRow.addView(heading, headingParams);
            ImageButton backButton = new ImageButton(context);
            backButton.setImageResource(R.drawable.hoplink_back);
            backButton.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
            backButton.setBackground(null);
            backButton.setContentDescription("返回");
            touch(backButton, back);
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                    dp(context, 48), dp(context, 48), Gravity.START | Gravity.CENTER_VERTICAL);
            backParams.leftMargin = dp(context, 8);
            titleRow.addView(backButton, backParams);
            action = text(context, actionText, 13, PRIMARY, false);
            action.setGravity(Gravity.CENTER);
            action.setMinHeight(dp(context, 48));
            // With a null onAction the action text is displayed but never wired as clickable;
            // Account relies on this and hides it as well.
            if (onAction != null) touch(action, onAction);
            // The description joins the action text and page title, e.g. the refresh label
            // followed by the page title on the device manager.
            action.setContentDescription(actionText + title);
            FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(
                    dp(context, 64), dp(context, 48), Gravity.END | Gravity.CENTER_VERTICAL);
            actionParams.rightMargin = dp(context, 8);
            titleRow.addView(action, actionParams);
            toolbar.addView(titleRow, new Toolbar.LayoutParams(-1, dp(context, 56)));
            addView(toolbar, new LayoutParams(-1, -2));

            View divider = new View(context);
            divider.setBackgroundColor(LINE);
            addView(divider, new LayoutParams(-1, dp(context, 1)));

            // fillViewport lets the body stretch to at least the visible height, and the zero
            // height with weight 1 gives the scroll view all space left under the toolbar and
            // divider.
            scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            addView(scroll, new LayoutParams(-1, 0, 1));
            body = new LinearLayout(context);
            body.setOrientation(VERTICAL);
            body.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 24));
            scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        }

        /**
         * Appends a blank spacer of the given height to body; it is not returned, so its height
         * cannot be adjusted later.
         */
        final void gap(int height) {
            View view = new View(getContext());
            body.addView(view, new LayoutParams(1, dp(getContext(), height)));
        }

        /**
         * Appends a padded, rounded card to the end of body and returns it, so call order decides
         * vertical order on the page.
         */
        final LinearLayout card(int color) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(VERTICAL);
            layout.setPadding(dp(getContext(), 16), dp(getContext(), 16),
                    dp(getContext(), 16), dp(getContext(), 16));
            layout.setBackground(ClientUi.shape(getContext(), color, 18));
            body.addView(layout, new LayoutParams(-1, -2));
            return layout;
        }

        /**
         * Disables the action while loading; only a label starting with the refresh word is
         * swapped to its in-progress form and back, so other action texts are left untouched.
         */
        void loading(boolean active) {
            action.setEnabled(!active);
            String label = action.getText().toString();
            if (label.startsWith("刷新")) action.setText(active ? "刷新中" : "刷新");
        }
    }

    /**
     * Device management page: a summary card, the device list, a bind-or-sign-in entry, a notice
     * and a tappable status line that also triggers refresh.
     */
    public static final class Manager extends Shell {
        final TextView title;
        final TextView subtitle;
        final TextView count;
        final TextView listTitle;
        final LinearLayout list;
        final View add;
        final TextView addTitle;
        final TextView addHint;
        final TextView status;
        /**
         * Receives the JSONObject of a tapped row; every row built by addDevice routes through
         * this one callback.
         */
        private final Open open;
        /**
         * Only the device rows currently in list, tracked so busy and failure can enable or
         * disable them without touching placeholders.
         */
        private final ArrayList<View> rows = new ArrayList<>();
        /**
         * Whether the last successful bind described an account; failure uses it to decide how
         * much of the page to lock.
         */
        private boolean accountMode;
        /**
         * Becomes true on the first non-empty bind and never resets, separating a page that has
         * never synced from one whose refresh failed.
         */
        private boolean received;

        public Manager(Context context, Runnable back, Runnable refresh, Runnable bind, Open open) {
            super(context, "设备管理", back, "刷新", refresh);
            this.open = open;

            LinearLayout hero = card(TINT);
            LinearLayout heroRow = new LinearLayout(context);
            heroRow.setGravity(Gravity.CENTER_VERTICAL);
            hero.addView(heroRow, new LayoutParams(-1, -2));
            FrameLayout badge = new FrameLayout(context);
            badge.setBackground(ClientUi.shape(context, Color.WHITE, 12));
            badge.addView(icon(context, R.drawable.hoplink_devices, PRIMARY),
                    new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.CENTER));
            heroRow.addView(badge, new LayoutParams(dp(context, 44), dp(context, 44)));
            LinearLayout heroText = new LinearLayout(context);
            heroText.setOrientation(VERTICAL);
            LayoutParams heroTextParams = new LayoutParams(0, -2, 1);
            heroTextParams.leftMargin = dp(context, 12);
            heroTextParams.rightMargin = dp(context, 8);
            heroRow.addView(heroText, heroTextParams);
            title = text(context, "管理你的设备", 16, INK, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            heroText.addView(title, new LayoutParams(-1, -2));
            subtitle = text(context, "正在同步设备名额", 11, MUTED, false);
            subtitle.setMaxLines(2);
            LayoutParams subParams = new LayoutParams(-1, -2);
            subParams.topMargin = dp(context, 7);
            heroText.addView(subtitle, subParams);
            // The dash is a placeholder until bind writes the bound-to-limit count or hides the
            // view.
            count = text(context, "—", 24, PRIMARY, true);
            count.setGravity(Gravity.END);
            count.setMaxLines(1);
            count.setEllipsize(TextUtils.TruncateAt.END);
            // Uniform auto-size exists only from API 26; below that the count keeps size 24 and
            // relies on single-line ellipsis when the text is too wide.
            if (Build.VERSION.SDK_INT >= 26) {
                count.setAutoSizeTextTypeUniformWithConfiguration(14, 24, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }
            heroRow.addView(count, new LayoutParams(dp(context, 70), dp(context, 44)));

            gap(20);
            listTitle = text(context, "设备列表", 12, MUTED, true);
            LayoutParams listTitleParams = new LayoutParams(-1, -2);
            listTitleParams.leftMargin = dp(context, 3);
            listTitleParams.bottomMargin = dp(context, 10);
            body.addView(listTitle, listTitleParams);
            list = new LinearLayout(context);
            list.setOrientation(VERTICAL);
            body.addView(list, new LayoutParams(-1, -2));
            // Loading placeholder shown until the first bind or failure replaces the list
            // contents.
            TextView empty = text(context, "正在获取已绑定设备…", 13, MUTED, false);
            empty.setGravity(Gravity.CENTER);
            empty.setMinHeight(dp(context, 110));
            empty.setBackground(ClientUi.shape(context, Color.WHITE, 18));
            list.addView(empty, new LayoutParams(-1, -2));

            gap(4);
            add = card(Color.WHITE);
            LinearLayout addRow = new LinearLayout(context);
            addRow.setGravity(Gravity.CENTER_VERTICAL);
            ((LinearLayout) add).addView(addRow, new LayoutParams(-1, -2));
            TextView addBadge = text(context, "+", 25, PRIMARY, false);
            addBadge.setGravity(Gravity.CENTER);
            addBadge.setBackground(ClientUi.shape(context, TINT, 12));
            addRow.addView(addBadge, new LayoutParams(dp(context, 42), dp(context, 42)));
            LinearLayout addText = new LinearLayout(context);
            addText.setOrientation(VERTICAL);
            LayoutParams addTextParams = new LayoutParams(0, -2, 1);
            addTextParams.leftMargin = dp(context, 12);
            addTextParams.rightMargin = dp(context, 8);
            addRow.addView(addText, addTextParams);
            addTitle = text(context, "绑定其他设备", 14, INK, true);
            addText.addView(addTitle, new LayoutParams(-1, -2));
            addHint = text(context, "登录同一账户，共享会员时长", 11, MUTED, false);
            addHint.setMaxLines(2);
            LayoutParams addHintParams = new LayoutParams(-1, -2);
            addHintParams.topMargin = dp(context, 6);
            addText.addView(addHint, addHintParams);
            addRow.addView(icon(context, R.drawable.hoplink_chevron_right, MUTED),
                    new LayoutParams(dp(context, 15), dp(context, 15)));
            // The bind entry starts disabled so it cannot be tapped before any status has arrived;
            // bind and failure later decide its state.
            add.setMinimumHeight(dp(context, 82));
            touch(add, bind);
            add.setEnabled(false);

            gap(16);
            LinearLayout notice = card(SOFT);
            notice.addView(text(context, "共享会员，设备各自独立", 13, INK, true));
            TextView noticeText = text(context, "未购买套餐可绑定 1 台设备；购买后按套餐名额绑定。移除设备后将停止共享会员。", 12, MUTED, false);
            noticeText.setLineSpacing(dp(context, 4), 1);
            LayoutParams noticeParams = new LayoutParams(-1, -2);
            noticeParams.topMargin = dp(context, 8);
            notice.addView(noticeText, noticeParams);
            status = text(context, "正在同步设备信息…", 11, MUTED, false);
            status.setGravity(Gravity.CENTER);
            status.setMinHeight(dp(context, 44));
            status.setMaxLines(2);
            // Tapping the status line runs the same refresh action as the toolbar button, giving a
            // larger retry target after a failed sync.
            touch(status, refresh);
            status.setContentDescription("刷新设备信息");
            LayoutParams statusParams = new LayoutParams(-1, -2);
            statusParams.topMargin = dp(context, 6);
            body.addView(status, statusParams);
        }

        /**
         * Applies a status snapshot: fills the summary, rebuilds the list from the devices array,
         * chooses the bind entry text and ends the loading state. A null or empty status is
         * ignored entirely, so the previous content stays.
         */
        void bind(JSONObject status) {
            if (status == null || status.length() == 0) return;
            received = true;
            boolean account = status.optString("identity_kind").equals("account");
            accountMode = account;
            int bound = status.optInt("bound_count");
            // device_limit defaults to 1 while the two counts default to 0, so a sparse account
            // status reads as zero bound out of one.
            int limit = status.optInt("device_limit", 1);
            int available = status.optInt("available_slots");
            title.setText(account ? status.optString("username", "账户设备") : "登录后管理设备");
            subtitle.setText(account ? "已绑定 " + bound + " 台 · 最多 " + limit + " 台"
                    : "登录账户，查看已绑定设备");
            // Formats as bound over limit, e.g. bound_count 2 and device_limit 3 give "2/3";
            // non-account statuses clear and hide it.
            count.setText(account ? bound + "/" + limit : "");
            count.setVisibility(account ? VISIBLE : GONE);
            listTitle.setText("已绑定设备");
            listTitle.setVisibility(account ? VISIBLE : GONE);
            list.setVisibility(account ? VISIBLE : GONE);
            // Refresh, list and status line are shown only in account mode; a non-account status
            // leaves just the summary, the sign-in entry and the notice.
            action.setVisibility(account ? VISIBLE : GONE);
            this.status.setVisibility(account ? VISIBLE : GONE);
            // The list is rebuilt from scratch each time, so rows must be cleared with it or busy
            // and failure would act on detached views.
            list.removeAllViews();
            rows.clear();
            JSONArray devices = account ? status.optJSONArray("devices") : null;
            if (devices != null) {
                for (int index = 0; index < devices.length(); index++) {
                    JSONObject device = devices.optJSONObject(index);
                    if (device != null) addDevice(device);
                }
            }
            // An account whose devices array is missing, empty or holds only non-object entries
            // gets an explicit empty message instead of a blank list.
            if (account && rows.isEmpty()) {
                TextView empty = text(getContext(), "暂无已绑定设备，请刷新重试", 13, MUTED, false);
                empty.setMinHeight(dp(getContext(), 100));
                empty.setGravity(Gravity.CENTER);
                list.addView(empty, new LayoutParams(-1, -2));
            }
            // Entry text: non-account shows the sign-in wording; an account with available_slots 2
            // shows the bind title and a hint naming 2 remaining slots; 0 or fewer shows the
            // limit-reached wording.
            addTitle.setText(!account ? "登录账户"
                    : available > 0 ? "绑定其他设备" : "设备名额已用满");
            addHint.setText(!account ? "查看设备列表，管理共享设备"
                    : available > 0 ? "还有 " + available + " 个名额 · 在新设备登录此账户"
                    : "移除其他设备，或查看支持更多设备的套餐");
            // Any successful bind re-enables the entry regardless of slots, since the full-account
            // case still leads somewhere from its callback.
            add.setEnabled(true);
            this.status.setText(account ? "点击设备查看详情与管理操作" : "");
            // Ends loading last so the refresh button is re-enabled and its label restored after
            // the content is in place.
            loading(false);
        }

        /**
         * Builds one tappable row for a device and appends it to both list and rows.
         */
        private void addDevice(JSONObject device) {
            Context context = getContext();
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(context, 14), dp(context, 16), dp(context, 14), dp(context, 16));
            row.setMinimumHeight(dp(context, 108));
            row.setBackground(ClientUi.shape(context, Color.WHITE, 18));
            FrameLayout badge = new FrameLayout(context);
            badge.setBackground(ClientUi.shape(context, SOFT, 12));
            int resource = mobile(device) ? R.drawable.hoplink_device_phone
                    : R.drawable.hoplink_device_desktop;
            badge.addView(icon(context, resource, PRIMARY),
                    new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.CENTER));
            row.addView(badge, new LayoutParams(dp(context, 44), dp(context, 44)));
            LinearLayout lines = new LinearLayout(context);
            lines.setOrientation(VERTICAL);
            LayoutParams lineParams = new LayoutParams(0, -2, 1);
            lineParams.leftMargin = dp(context, 12);
            lineParams.rightMargin = dp(context, 8);
            row.addView(lines, lineParams);
            TextView name = text(context, name(device), 15, INK, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            lines.addView(name, new LayoutParams(-1, -2));
            TextView uid = text(context, "UID " + uid(device), 11, MUTED, false);
            uid.setSingleLine(true);
            LayoutParams uidParams = new LayoutParams(-1, -2);
            uidParams.topMargin = dp(context, 6);
            lines.addView(uid, uidParams);
            TextView detail = text(context,
                    platform(device) + (device.optBoolean("is_current") ? " · 本机设备" : " · 已绑定"),
                    11, device.optBoolean("is_current") ? PRIMARY : MUTED, false);
            LayoutParams detailParams = new LayoutParams(-1, -2);
            detailParams.topMargin = dp(context, 5);
            lines.addView(detail, detailParams);
            row.addView(icon(context, R.drawable.hoplink_chevron_right, MUTED),
                    new LayoutParams(dp(context, 15), dp(context, 15)));
            row.setContentDescription(name(device) + "，"
                    + (device.optBoolean("is_current") ? "本机设备，" : "")
                    + "UID " + uid(device) + "，查看详情");
            // Blocking descendant focus makes the whole row a single accessibility and keyboard
            // stop that announces the combined description set just above.
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // The lambda captures this device's JSONObject, so a later bind that rebuilds the list
            // cannot change what an existing row reports.
            touch(row, () -> open.run(device));
            LayoutParams rowParams = new LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(context, 10);
            list.addView(row, rowParams);
            rows.add(row);
        }

        /**
         * Locks or unlocks refresh, every device row and the bind entry together during an
         * operation; the status line stays tappable.
         */
        void busy(boolean active) {
            action.setEnabled(!active);
            for (View row : rows) row.setEnabled(!active);
            add.setEnabled(!active);
        }

        /**
         * Handles a failed sync. A non-account page that has synced before only re-enables its
         * entry; otherwise rows and entry are locked, the status line asks for a retry, and a page
         * that never synced replaces its placeholder with a not-synced message.
         */
        void failure() {
            loading(false);
            // In non-account mode the list is hidden, so there is nothing to lock; the entry stays
            // usable so sign-in remains reachable.
            if (received && !accountMode) {
                add.setEnabled(true);
                return;
            }
            for (View row : rows) row.setEnabled(false);
            add.setEnabled(false);
            status.setText(received ? "同步失败，已保留列表，请点击刷新后操作" : "设备信息暂时无法获取，点击这里重试");
            // After an earlier successful sync the old rows remain visible though disabled; only a
            // page that never synced clears the list.
            if (!received) {
                list.removeAllViews();
                TextView empty = text(getContext(), "设备列表尚未同步", 14, MUTED, false);
                empty.setGravity(Gravity.CENTER);
                empty.setMinHeight(dp(getContext(), 110));
                empty.setBackground(ClientUi.shape(getContext(), Color.WHITE, 18));
                list.addView(empty, new LayoutParams(-1, -2));
            }
        }
    }

    /**
     * Account security page with the signed-in name, a masked password with a reveal toggle, and
     * password, sign-out and delete actions; its spacing shrinks to fit the viewport.
     */
    public static final class Account extends Shell {
        final TextView name;
        final TextView passwordValue;
        final ImageButton passwordEye;
        private LinearLayout secretRow;
        private LinearLayout identity;
        private LinearLayout heroWords;
        private TextView heroTitle;
        private TextView signed;
        private FrameLayout art;
        private TextView caption;
        private LinearLayout passwordCard;
        private LinearLayout rules;
        private TextView rulesHeading;
        private TextView note;
        private LinearLayout deleteCard;
        /**
         * Four parallel lists filled together by accountAction, so the same index refers to one
         * action's row, icon well, text column and hint inside spacing.
         */
        private final ArrayList<View> actionRows = new ArrayList<>();
        private final ArrayList<View> actionWells = new ArrayList<>();
        private final ArrayList<View> actionLabels = new ArrayList<>();
        private final ArrayList<TextView> actionHints = new ArrayList<>();
        private TextView heading;
        private View identityGap;
        private View passwordGap;
        private LinearLayout exitCard;
        private View exitGap;
        private Runnable reveal;
        private boolean passwordShown;
        /**
         * The measure inputs from the last spacing fit; onMeasure reuses the fitted spacing while
         * all of them and spacingDirty are unchanged.
         */
        private int lastWidthSpec;
        private int lastHeightSpec;
        private int lastTopInset;
        private int lastFont;
        /**
         * Starts true so the first measure always runs the full fit.
         */
        private boolean spacingDirty = true;
        /**
         * One stored Runnable instance, so removeCallbacks can cancel exactly the pending
         * auto-hide posted by showPassword.
         */
        private final Runnable remask = this::hidePassword;

        public Account(Context context, Runnable back, Runnable password, Runnable logout, Runnable delete) {
            super(context, "我的账户", back, "", null);
            // The inherited action is given no text or handler, so it is hidden.
            action.setVisibility(GONE);

            identity = card(TINT);
            identity.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20));
            identity.setMinimumHeight(dp(context, 168));
            // The identity card is created through card for its position and padding, then its
            // background is replaced by this gradient with a larger radius and a stroke.
            GradientDrawable cover = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] {-1968904, -656131});
            cover.setCornerRadius(dp(context, 24));
            cover.setStroke(dp(context, 1), -2560526);
            identity.setBackground(cover);
            LinearLayout top = new LinearLayout(context);
            top.setGravity(Gravity.CENTER_VERTICAL);
            heroWords = new LinearLayout(context);
            heroWords.setOrientation(VERTICAL);
            heroTitle = text(context, "账号与安全", 18, INK, true);
            heroWords.addView(heroTitle, new LayoutParams(-1, -2));
            signed = text(context, "已登录", 11, PRIMARY, true);
            signed.setGravity(Gravity.CENTER);
            signed.setBackground(ClientUi.shape(context, 0xdfffffff, 9));
            LayoutParams badgeParams = new LayoutParams(dp(context, 78), dp(context, 25));
            badgeParams.topMargin = dp(context, 9);
            heroWords.addView(signed, badgeParams);
            top.addView(heroWords, new LayoutParams(0, -2, 1));
            art = new FrameLayout(context);
            GradientDrawable artwork = ClientUi.shape(context, 0xCFFFFFFF, 22);
            artwork.setStroke(dp(context, 1), -3545106);
            art.setBackground(artwork);
            art.addView(icon(context, R.drawable.hoplink_profile_shield, PRIMARY),
                    new FrameLayout.LayoutParams(dp(context, 36), dp(context, 36), Gravity.CENTER));
            LayoutParams artParams = new LayoutParams(dp(context, 64), dp(context, 64));
            artParams.leftMargin = dp(context, 12);
            top.addView(art, artParams);
            identity.addView(top, new LayoutParams(-1, -2));
            caption = text(context, "当前登录账号", 11, MUTED, false);
            LayoutParams captionParams = new LayoutParams(-1, -2);
            captionParams.topMargin = dp(context, 15);
            identity.addView(caption, captionParams);
            name = text(context, "", 23, INK, true);
            name.setMaxLines(3);
            LayoutParams nameParams = new LayoutParams(-1, -2);
            nameParams.topMargin = dp(context, 4);
            identity.addView(name, nameParams);
            secretRow = new LinearLayout(context);
            secretRow.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams secretParams = new LayoutParams(-1, -2);
            secretParams.topMargin = dp(context, 6);
            identity.addView(secretRow, secretParams);
            secretRow.addView(text(context, "密码", 12, MUTED, false),
                    new LayoutParams(dp(context, 42), -2));
            // Unlimited lines let a long revealed value wrap; the view's height can then change,
            // which is why revealing and hiding mark spacing dirty.
            passwordValue = text(context, "******", 16, INK, true);
            passwordValue.setMaxLines(Integer.MAX_VALUE);
            // Disabling state saving, selection and long-press keeps the revealed value out of
            // saved view state and out of copy actions.
            passwordValue.setSaveEnabled(false);
            passwordValue.setTextIsSelectable(false);
            passwordValue.setLongClickable(false);
            secretRow.addView(passwordValue, new LayoutParams(0, -2, 1));
            passwordEye = new ImageButton(context);
            passwordEye.setImageResource(R.drawable.ref_ic_password_hide);
            passwordEye.setImageTintList(ColorStateList.valueOf(PRIMARY));
            passwordEye.setBackground(null);
            passwordEye.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
            passwordEye.setContentDescription("查看账户密码");
            // The eye delegates to whatever passwordAction installed; before that is called, taps
            // do nothing.
            touch(passwordEye, () -> { if (reveal != null) reveal.run(); });
            secretRow.addView(passwordEye,
                    new LayoutParams(dp(context, 48), dp(context, 44)));

            // Spacers here are kept as fields, unlike gap, so spacing can resize them.
            identityGap = accountGap(20);
            heading = text(context, "安全操作", 12, MUTED, true);
            // Marking the section title as a heading is only available from API 28.
            if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
            LayoutParams headingParams = new LayoutParams(-1, -2);
            headingParams.leftMargin = dp(context, 3);
            headingParams.bottomMargin = dp(context, 10);
            body.addView(heading, headingParams);
            passwordCard = actionCard(context, false);
            passwordCard.setMinimumHeight(dp(context, 98));
            passwordCard.setGravity(Gravity.CENTER_VERTICAL);
            accountAction(passwordCard, "修改密码",
                    "更新用于登录的密码", R.drawable.hoplink_lock, false, password);

            passwordGap = accountGap(12);
            exitCard = actionCard(context, false);
            // The sign-out card is taller than the others because it also holds the notice panel
            // added below its row.
            exitCard.setMinimumHeight(dp(context, 194));
            accountAction(exitCard, "退出账户",
                    "结束本机的账号登录", R.drawable.hoplink_logout, false, logout);
            rules = new LinearLayout(context);
            rules.setOrientation(VERTICAL);
            rules.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
            rules.setBackground(ClientUi.shape(context, TINT, 14));
            LayoutParams rulesParams = new LayoutParams(-1, -2);
            rulesParams.topMargin = dp(context, 14);
            exitCard.addView(rules, rulesParams);
            rulesHeading = text(context, "退出与注销须知", 12, INK, true);
            rules.addView(rulesHeading, new LayoutParams(-1, -2));
            note = text(context,
                    "退出或注销前，请先解绑其他已登录设备。\n仅剩本机退出后，会员权益转移到本设备。",
                    11, MUTED, false);
            note.setLineSpacing(dp(context, 3), 1);
            LayoutParams noteParams = new LayoutParams(-1, -2);
            noteParams.topMargin = dp(context, 7);
            rules.addView(note, noteParams);

            exitGap = accountGap(12);
            deleteCard = actionCard(context, true);
            deleteCard.setMinimumHeight(dp(context, 84));
            deleteCard.setGravity(Gravity.CENTER_VERTICAL);
            accountAction(deleteCard, "注销账户",
                    "注销后无法再登录", R.drawable.hoplink_account_delete, true, delete);
        }

        /**
         * White card with a rounded stroked background; destructive cards get a different stroke
         * colour.
         */
        private LinearLayout actionCard(Context context, boolean destructive) {
            LinearLayout layout = card(Color.WHITE);
            layout.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
            GradientDrawable background = ClientUi.shape(context, Color.WHITE, 20);
            background.setStroke(dp(context, 1), destructive ? -925213 : -1773839);
            layout.setBackground(background);
            return layout;
        }

        /**
         * Builds one action row inside the given card and records its parts in the parallel lists
         * for spacing.
         */
        private void accountAction(LinearLayout card, String label, String sublabel,
                int glyph, boolean destructive, Runnable action) {
            Context context = getContext();
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(context, 54));
            row.setContentDescription(label + "，" + sublabel);
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            touch(row, action);
            FrameLayout badge = new FrameLayout(context);
            badge.setBackground(ClientUi.shape(context, destructive ? -200720 : TINT, 15));
            badge.addView(icon(context, glyph, destructive ? DANGER : PRIMARY),
                    new FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER));
            row.addView(badge, new LayoutParams(dp(context, 46), dp(context, 46)));
            LinearLayout lines = new LinearLayout(context);
            lines.setOrientation(VERTICAL);
            LayoutParams lineParams = new LayoutParams(0, -2, 1);
            lineParams.leftMargin = dp(context, 13);
            lineParams.rightMargin = dp(context, 8);
            row.addView(lines, lineParams);
            TextView labelView = text(context, label, 16, destructive ? DANGER : INK, true);
            labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The label carries its own click listener, so a tap landing on the label text runs
            // the action just like a tap elsewhere on the row.
            labelView.setOnClickListener(unused -> action.run());
            lines.addView(labelView, new LayoutParams(-1, -2));
            TextView hint = text(context, sublabel, 11, MUTED, false);
            hint.setMaxLines(2);
            hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams hintParams = new LayoutParams(-1, -2);
            hintParams.topMargin = dp(context, 5);
            lines.addView(hint, hintParams);
            row.addView(icon(context, R.drawable.hoplink_chevron_right,
                    destructive ? DANGER : PRIMARY), new LayoutParams(dp(context, 16), dp(context, 16)));
            card.addView(row, new LayoutParams(-1, -2));
            actionRows.add(row);
            actionWells.add(badge);
            actionLabels.add(lines);
            actionHints.add(hint);
        }

        /**
         * Same as Shell.gap but returns the spacer so its height can be changed later.
         */
        private View accountGap(int height) {
            View view = new View(getContext());
            body.addView(view, new LayoutParams(1, dp(getContext(), height)));
            return view;
        }

        /**
         * Interpolates linearly and rounds before dp, e.g. fraction 0.5 with compact 40 and
         * regular 64 gives round(40 + 24 × 0.5) = 52, then dp(52).
         */
        private int space(float fraction, int compact, int regular) {
            return dp(getContext(), Math.round(compact + (regular - compact) * fraction));
        }

        /**
         * Changes only the top and bottom padding, keeping left and right as already set, and only
         * when either one differs.
         */
        private void verticalPadding(View view, int value) {
            if (view.getPaddingTop() != value || view.getPaddingBottom() != value) {
                view.setPadding(view.getPaddingLeft(), value,
                        view.getPaddingRight(), value);
            }
        }

        /**
         * Assumes the view's parent is a LinearLayout and edits its layout params in place; the
         * change takes effect on the next measure pass, which onMeasure performs right after
         * spacing.
         */
        private void topMargin(View view, int value) {
            ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = value;
        }

        // Interpolates all spacing between the compact (0) and regular (1) layout.
        private void spacing(float fraction) {
            // Applies one fraction to every adjustable size on the page; fraction 1 reproduces the
            // constructor's regular sizes, fraction 0 gives the tightest layout.
            body.setPadding(dp(getContext(), 18), space(fraction, 2, 16), dp(getContext(), 18),
                    space(fraction, 4, 24));
            verticalPadding(identity, space(fraction, 6, 20));
            // The constructor's 168 minimum height would stop the identity card shrinking, so it
            // is dropped once spacing takes over.
            identity.setMinimumHeight(0);

            LinearLayout.LayoutParams artParams = (LinearLayout.LayoutParams) art.getLayoutParams();
            artParams.width = artParams.height = space(fraction, 40, 64);
            // Below 0.15 the hero drops its artwork and caption and puts the title and signed-in
            // badge side by side, saving vertical space.
            boolean compactHero = fraction < 0.15f;
            art.setVisibility(compactHero ? GONE : VISIBLE);
            caption.setVisibility(compactHero ? GONE : VISIBLE);
            heroWords.setOrientation(compactHero ? HORIZONTAL : VERTICAL);
            heroTitle.getLayoutParams().width = compactHero ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
            LinearLayout.LayoutParams signedParams = (LinearLayout.LayoutParams) signed.getLayoutParams();
            signedParams.height = space(fraction, 20, 25);
            signedParams.topMargin = compactHero ? 0 : space(fraction, 4, 9);
            signedParams.leftMargin = compactHero ? dp(getContext(), 10) : 0;
            topMargin(caption, space(fraction, 6, 15));
            topMargin(name, space(fraction, 2, 4));
            topMargin(secretRow, space(fraction, 2, 6));

            identityGap.getLayoutParams().height = space(fraction, 4, 20);
            passwordGap.getLayoutParams().height = exitGap.getLayoutParams().height = space(fraction, 4, 12);
            // Each element has its own hide threshold: the section heading goes below 0.35, the
            // notice heading below 0.2, the hero extras below 0.15.
            heading.setVisibility(fraction < 0.35f ? GONE : VISIBLE);
            ((LinearLayout.LayoutParams) heading.getLayoutParams()).bottomMargin =
                    space(fraction, 6, 10);
            View[] cards = {passwordCard, exitCard, deleteCard};
            for (View card : cards) verticalPadding(card, space(fraction, 6, 16));
            // Minimum heights shrink too, otherwise the cards would keep their regular height
            // however small their padding became.
            passwordCard.setMinimumHeight(space(fraction, 56, 98));
            exitCard.setMinimumHeight(space(fraction, 104, 194));
            deleteCard.setMinimumHeight(space(fraction, 56, 84));
            // Walks the parallel lists by index, so all four must hold one entry per action row.
            for (int index = 0; index < actionRows.size(); index++) {
                actionRows.get(index).setMinimumHeight(space(fraction, 44, 54));
                LinearLayout.LayoutParams well =
                        (LinearLayout.LayoutParams) actionWells.get(index).getLayoutParams();
                well.width = well.height = space(fraction, 36, 46);
                ((LinearLayout.LayoutParams) actionLabels.get(index).getLayoutParams()).leftMargin =
                        space(fraction, 10, 13);
                topMargin(actionHints.get(index), space(fraction, 3, 5));
            }
            int rulesPadding = space(fraction, 6, 12);
            rules.setPadding(rulesPadding, rulesPadding, rulesPadding, rulesPadding);
            topMargin(rules, space(fraction, 6, 14));
            rulesHeading.setVisibility(fraction < 0.2f ? GONE : VISIBLE);
            // With the notice heading gone, the note needs no gap above it.
            topMargin(note, rulesHeading.getVisibility() == GONE ? 0 : space(fraction, 4, 7));
            note.setLineSpacing(space(fraction, 2, 3), 1);
        }

        /**
         * Sums the measured heights and vertical margins of visible body children plus body
         * padding, giving the height body needs regardless of how fillViewport stretched it.
         */
        private int naturalBodyHeight() {
            int total = body.getPaddingTop() + body.getPaddingBottom();
            for (int index = 0; index < body.getChildCount(); index++) {
                View child = body.getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                total += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
            return total;
        }

        // Bisects the spacing fraction so the body fits the viewport without scrolling when possible.
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The font scale is compared through its raw float bits so an exact change of scale
            // invalidates the cached fit.
            int font = Float.floatToIntBits(getResources().getConfiguration().fontScale);
            int topInset = toolbar.getPaddingTop();
            // Fast path: nothing that affects fit has changed since the last full pass, so a plain
            // measure with the current spacing is enough.
            if (!spacingDirty && widthSpec == lastWidthSpec && heightSpec == lastHeightSpec
                    && topInset == lastTopInset && font == lastFont) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            float low = 0, high = 1;
            try {
                // Tries the regular layout first; if the height is unconstrained, the viewport has
                // no height, or the body already fits, that layout is kept.
                spacing(1); super.onMeasure(widthSpec, heightSpec);
                int viewport = scroll.getMeasuredHeight();
                if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED || viewport <= 0
                        || naturalBodyHeight() <= viewport) return;
                // If even the tightest layout overflows, it is kept and the page scrolls;
                // bisection only runs when fraction 0 fits and fraction 1 does not.
                spacing(0); super.onMeasure(widthSpec, heightSpec);
                if (naturalBodyHeight() > viewport) return;
                // Six halvings narrow the largest fitting fraction to within 1/64. If the body
                // fits up to about 0.4: 0.5 fails, 0.25 fits, 0.375 fits, 0.4375 fails, 0.40625
                // fails, 0.390625 fits, leaving low at 0.390625.
                for (int step = 0; step < 6; step++) {
                    float middle = (low + high) / 2;
                    spacing(middle); super.onMeasure(widthSpec, heightSpec);
                    if (naturalBodyHeight() <= viewport) low = middle;
                    else high = middle;
                }
                // The last probe may have been one that overflowed, so the best fitting fraction
                // is applied and measured again before returning.
                spacing(low); super.onMeasure(widthSpec, heightSpec);
            } finally {
                // Runs on every exit including the early returns, so the cache records the inputs
                // of whichever fit was applied and clears the dirty flag.
                lastWidthSpec = widthSpec; lastHeightSpec = heightSpec;
                lastTopInset = topInset; lastFont = font; spacingDirty = false;
            }
        }

        /**
         * A change of username marks spacing dirty and re-masks the password, so a value revealed
         * for one account is not left showing next to another name.
         */
        void bind(String username) {
            if (!TextUtils.equals(name.getText(), username)) {
                spacingDirty = true;
                hidePassword();
            }
            name.setText(username);
            name.setContentDescription("当前登录账号：" + username);
        }

        /**
         * Stores the action the eye button runs; the callback decides whether to fetch and reveal
         * or to hide.
         */
        void passwordAction(Runnable action) { reveal = action; }
        boolean passwordVisible() { return passwordShown; }

        /**
         * While busy the eye is disabled and dimmed, and its description switches to the
         * in-progress wording; afterwards it reflects the current shown state.
         */
        void passwordBusy(boolean busy) {
            passwordEye.setEnabled(!busy);
            passwordEye.setAlpha(busy ? 0.45f : 1);
            passwordEye.setContentDescription(busy ? "正在获取账户密码"
                    : passwordShown ? "隐藏账户密码" : "查看账户密码");
        }

        /**
         * Displays the given password, switches the eye to its shown state and restarts the
         * auto-hide timer; removing any pending callback first keeps repeated reveals from hiding
         * early.
         */
        void showPassword(String value) {
            spacingDirty = true;
            removeCallbacks(remask);
            passwordShown = true;
            passwordValue.setText(value);
            passwordEye.setImageResource(R.drawable.ref_ic_password_show);
            passwordEye.setContentDescription("隐藏账户密码");
            // The revealed value is masked again automatically 30,000 ms after the most recent
            // reveal.
            postDelayed(remask, 30_000);
        }

        /**
         * Masks the value and cancels any pending auto-hide; spacing is marked dirty only when the
         * shown text actually changes back.
         */
        void hidePassword() {
            if (passwordShown) spacingDirty = true;
            removeCallbacks(remask);
            passwordShown = false;
            passwordValue.setText("******");
            passwordEye.setImageResource(R.drawable.ref_ic_password_hide);
            passwordEye.setContentDescription("查看账户密码");
        }

        @Override
        protected void onDetachedFromWindow() {
            // Masking on detach also cancels the pending auto-hide, so no posted callback outlives
            // the window and the value is not left revealed on reattach.
            hidePassword();
            super.onDetachedFromWindow();
        }
    }
}
