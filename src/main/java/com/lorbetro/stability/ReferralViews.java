/*
 * Builds the referral screens entirely in code. The shared Shell supplies a toolbar with a back
 * button and an optional text action above a scrolling body. Page, Qr, Rewards, Rules and Input
 * each fill that body in their constructors, appending cards, gaps and buttons in call order.
 * Every tap is handed to a Runnable passed in by the caller, so these views never load or save
 * anything themselves. The caller later pushes JSON results in through bind or the Rules
 * constructor, and reports problems through failure, ready or unavailable. Static helpers turn the
 * JSON fields into display text for durations, reward rates and the user's UID.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReferralViews {
    /**
     * Colours are packed ARGB ints with a full alpha byte, shared by every screen for text, tints
     * and card backgrounds.
     */
    private static final int INK = 0xff17212f, MUTED = 0xff647780, PRIMARY = 0xff087ea4, TINT = 0xffedf8fa, SOFT = 0xffeaf4f6, LINE = 0xffe8f0f1;

    /**
     * Formats a second count as at most two units, always the largest non-zero unit plus the next
     * one down. Zero or negative input gives the zero-hours text.
     */
    static String duration(long seconds) {
        if (seconds <= 0) return "0 小时";
        long d = seconds / 86_400, h = seconds % 86_400 / 3_600, m = seconds % 3_600 / 60;
        // Days drop the minutes. For example, 90061 s gives d=1 and h=1, so the result reads 1 day
        // 1 hour. 5400 s gives h=1 and m=30, and 30 s falls through to the "under one minute"
        // text.
        return d > 0 ? d + " 天" + (h > 0 ? " " + h + " 小时" : "") : h > 0 ? h + " 小时" + (m > 0 ? " " + m + " 分钟" : "") : m > 0 ? m + " 分钟" : "不足 1 分钟";
    }

    /**
     * Prefers the exact given_seconds field when the key is present, and otherwise converts the
     * coarser given_hours field. For example, 3 hours becomes 10800.
     */
    static long totalSeconds(JSONObject data) { return data.has("given_seconds") ? data.optLong("given_seconds") : data.optLong("given_hours") * 3_600L; }

    /**
     * The rate arrives in basis points, where 100 bps equals one percent.
     */
    static String rate(JSONObject data) {
        int bps = data.optInt("reward_rate_bps");
        // Whole percents skip String.format. For example, 1500 gives "15%". Other values get two
        // decimals and then lose trailing zeros: 1250 gives "12.50%" and then "12.5%", while 105
        // stays "1.05%".
        return bps % 100 == 0 ? bps / 100 + "%" : String.format(Locale.US, "%.2f%%", bps / 100.0).replaceAll("0+%$", "%");
    }

    /**
     * Falls back when uid is absent, JSON null or empty. So a blank server value never replaces a
     * UID the caller already knows.
     */
    static String uid(JSONObject d, String fallback) {
        String uid = d.isNull("uid") ? fallback : d.optString("uid", fallback);
        return uid.isEmpty() ? fallback : uid;
    }

    /**
     * Base layout for every referral screen: a vertical column of toolbar, a 1dp divider and a
     * ScrollView. Subclasses add content only to body, and the order of their card, gap and
     * addView calls is the on-screen order.
     */
    public static abstract class Shell extends LinearLayout {
        final ScrollView scroll;
        final LinearLayout body;
        final TextView action;

        /**
         * A null onAction hides the action text entirely, which is how screens without a toolbar
         * action are built.
         */
        Shell(Context context, String title, Runnable back, String actionName, Runnable onAction) {
            super(context);
            setOrientation(VERTICAL); setBackgroundColor(0xfffafcfe);
            Toolbar bar = new Toolbar(context); bar.setPadding(0, dp(35), 0, 0); bar.setContentInsetsRelative(0, 0);
            FrameLayout row = new FrameLayout(context);
            TextView name = text(title, 18, INK, true); name.setGravity(Gravity.CENTER); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
            // The 72dp side margins keep a long, end-ellipsized title clear of the 48dp back
            // button and the 64dp action, both of which are 8dp from the edges.
            FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(-1, -1); nameLp.setMargins(dp(72), 0, dp(72), 0); row.addView(name, nameLp);
            ImageButton icon = new ImageButton(context); icon.setImageResource(R.drawable.hoplink_back); icon.setImageTintList(ColorStateList.valueOf(INK)); icon.setBackground(null); icon.setPadding(dp(12), dp(12), dp(12), dp(12)); icon.setContentDescription("返回"); icon.setOnClickListener(v -> back.run()); PressFeedback.apply(icon);
            FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL); backLp.leftMargin = dp(8); row.addView(icon, backLp);
            action = text(actionName, 13, PRIMARY, false); action.setGravity(Gravity.CENTER); action.setContentDescription(actionName);
            if (onAction != null) { action.setOnClickListener(v -> onAction.run()); PressFeedback.apply(action); } else action.setVisibility(GONE);
            FrameLayout.LayoutParams actionLp = new FrameLayout.LayoutParams(dp(64), dp(48), Gravity.END | Gravity.CENTER_VERTICAL); actionLp.rightMargin = dp(8); row.addView(action, actionLp);
            bar.addView(row, new Toolbar.LayoutParams(-1, dp(56))); addView(bar, new LayoutParams(-1, -2));
            View line = new View(context); line.setBackgroundColor(LINE); addView(line, new LayoutParams(-1, dp(1)));
            // Height 0 with weight 1 lets the scroll area take all space left below the toolbar.
            // fillViewport stretches short content to that height.
            scroll = new ScrollView(context); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); addView(scroll, new LayoutParams(-1, 0, 1));
            body = new LinearLayout(context); body.setOrientation(VERTICAL); body.setPadding(dp(18), dp(16), dp(18), dp(24)); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        }

        final int dp(int value) { return ClientUi.dp(getContext(), value); }
        final TextView text(String value, int size, int color, boolean bold) { return ClientUi.text(getContext(), value, size, color, bold); }
        /**
         * Decorative icons are excluded from accessibility, since the text next to them carries
         * the meaning.
         */
        final ImageView icon(int resId, int tint) { ImageView icon = new ImageView(getContext()); icon.setImageResource(resId); icon.setImageTintList(ColorStateList.valueOf(tint)); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); return icon; }
        /**
         * Adds a vertical spacer of the given dp height directly to body, so it separates whatever
         * was appended before and after it.
         */
        final void gap(int value) { body.addView(new View(getContext()), new LayoutParams(1, dp(value))); }

        /**
         * The card is already attached to body when returned, so calling this fixes its position.
         * Callers then fill it.
         */
        final LinearLayout card(int color) {
            LinearLayout card = new LinearLayout(getContext()); card.setOrientation(VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); card.setBackground(ClientUi.shape(getContext(), color, 18)); body.addView(card, new LayoutParams(-1, -2)); return card;
        }

        /**
         * The minimum height of 48dp keeps the tap target usable even for a short label. Longer
         * labels wrap to two lines before ellipsizing.
         */
        final TextView button(String label, int color, int background, Runnable action) {
            TextView button = text(label, 14, color, true); button.setGravity(Gravity.CENTER); button.setMinHeight(dp(48)); button.setMaxLines(2); button.setEllipsize(TextUtils.TruncateAt.END); button.setPadding(dp(10), dp(10), dp(10), dp(10)); button.setBackground(ClientUi.shape(getContext(), background, 13)); button.setOnClickListener(v -> action.run()); PressFeedback.apply(button); return button;
        }

        /**
         * Disabled buttons are also dimmed to 45% opacity, so the enabled state is visible as well
         * as enforced.
         */
        final void active(TextView button, boolean enabled) { button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .45f); }
        /**
         * Acts only while the toolbar action shows the refresh or refreshing label. Shells with
         * another action, such as the rules link on Page, are left unchanged. While active, the
         * action is disabled so a second refresh tap is ignored.
         */
        void loading(boolean active) { if (action.getText().toString().equals("刷新") || action.getText().toString().equals("刷新中")) { action.setText(active ? "刷新中" : "刷新"); action.setEnabled(!active); } }
    }

    /**
     * Main referral page: a summary card (rate, invite count, total reward), the user's UID with a
     * copy button, share and QR buttons, a three-step guide, and a tappable status line.
     */
    public static final class Page extends Shell {
        private final TextView percentage, description, invited, total, code, share, qr, status;
        private JSONObject data = new JSONObject();
        /**
         * Set by the first non-empty bind. It lets failure tell a failed update apart from a first
         * load that never succeeded.
         */
        private boolean received;

        public Page(Context context, String uid, Runnable back, Runnable rules, Runnable rewards, Runnable copy, Runnable shareAction, Runnable qrAction, Runnable refresh) {
            super(context, "推荐有奖", back, "规则", rules);
            LinearLayout overview = card(TINT);
            LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout circle = new FrameLayout(context); circle.setBackground(ClientUi.shape(context, 0xffffffff, 12)); circle.addView(icon(R.drawable.hoplink_profile_gift, PRIMARY), new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
            top.addView(circle, new LayoutParams(dp(42), dp(42)));
            LinearLayout info = new LinearLayout(context); info.setOrientation(VERTICAL); LinearLayout.LayoutParams infoLp = new LayoutParams(0, -2, 1); infoLp.leftMargin = dp(11); infoLp.rightMargin = dp(8); top.addView(info, infoLp);
            TextView title = text("邀请好友，共享会员", 16, INK, true); title.setMaxLines(2); info.addView(title, new LayoutParams(-1, -2));
            description = text("分享好用的连接\n一起获得会员", 11, MUTED, false); description.setMaxLines(2); description.setEllipsize(TextUtils.TruncateAt.END);
            // The description gets a fixed height from three times its text size plus 2dp. This
            // way swapping between the two-line descriptions in bind does not resize the header
            // row.
            LinearLayout.LayoutParams descLp = new LayoutParams(-1, (int) Math.ceil(description.getTextSize() * 3) + dp(2)); descLp.topMargin = dp(6); info.addView(description, descLp);
            LinearLayout reward = new LinearLayout(context); reward.setOrientation(VERTICAL); reward.setGravity(Gravity.CENTER);
            // Auto-sizing needs API 26. On older versions a wide rate string is ellipsized at 26sp
            // instead of shrinking toward 14sp.
            percentage = text("—", 26, PRIMARY, true); percentage.setGravity(Gravity.CENTER); if (Build.VERSION.SDK_INT >= 26) percentage.setAutoSizeTextTypeUniformWithConfiguration(14, 26, 1, TypedValue.COMPLEX_UNIT_SP); percentage.setMaxLines(1); percentage.setEllipsize(TextUtils.TruncateAt.END); reward.addView(percentage, new LayoutParams(-1, -2));
            TextView label = text("时长奖励", 10, MUTED, false); label.setGravity(Gravity.CENTER); LinearLayout.LayoutParams lp = new LayoutParams(-1, -2); lp.topMargin = dp(4); reward.addView(label, lp);
            top.addView(reward, new LayoutParams(dp(76), -2)); overview.addView(top, new LayoutParams(-1, -2));
            View line = new View(context); line.setBackgroundColor(0xffddedef); LayoutParams divider = new LayoutParams(-1, dp(1)); divider.setMargins(0, dp(14), 0, dp(14)); overview.addView(line, divider);
            LinearLayout metrics = new LinearLayout(context); LinearLayout left = new LinearLayout(context); LinearLayout right = new LinearLayout(context); left.setOrientation(VERTICAL); right.setOrientation(VERTICAL); metrics.addView(left, new LayoutParams(0, -2, 1)); metrics.addView(right, new LayoutParams(0, -2, 1));
            left.addView(text("成功邀请", 11, MUTED, false)); right.addView(text("累计获得", 11, MUTED, false));
            invited = text("—", 21, INK, true); total = text("—", 21, PRIMARY, true); invited.setMaxLines(1); total.setMaxLines(1); total.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams invitedLp = new LayoutParams(-1, -2); invitedLp.topMargin = dp(6); left.addView(invited, invitedLp); LayoutParams totalLp = new LayoutParams(-1, -2); totalLp.topMargin = dp(6); right.addView(total, totalLp); overview.addView(metrics, new LayoutParams(-1, -2));
            TextView myRewards = text("我的奖励", 12, PRIMARY, true); myRewards.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); myRewards.setMinHeight(dp(44)); myRewards.setOnClickListener(v -> rewards.run()); myRewards.setContentDescription("查看我的推荐奖励"); PressFeedback.apply(myRewards); overview.addView(myRewards, new LayoutParams(-1, -2));

            // An empty uid shows the "syncing" placeholder until bind supplies one through uid().
            gap(14); LinearLayout codeCard = card(0xffffffff); LinearLayout codeRow = new LinearLayout(context); codeRow.setGravity(Gravity.CENTER_VERTICAL); LinearLayout codeText = new LinearLayout(context); codeText.setOrientation(VERTICAL); codeText.addView(text("我的推荐 UID", 11, MUTED, false)); code = text(uid.isEmpty() ? "正在同步" : uid, 20, INK, true); code.setMaxLines(1); code.setEllipsize(TextUtils.TruncateAt.END); code.setContentDescription("我的推荐 UID：" + uid); LayoutParams codeLp = new LayoutParams(-1, -2); codeLp.topMargin = dp(6); codeText.addView(code, codeLp); codeRow.addView(codeText, new LayoutParams(0, -2, 1));
            TextView copyButton = button("复制", PRIMARY, TINT, copy); LayoutParams copyLp = new LayoutParams(dp(62), -2); copyLp.leftMargin = dp(10); codeRow.addView(copyButton, copyLp); codeCard.addView(codeRow, new LayoutParams(-1, -2));
            TextView hint = text("好友首次使用后 24 小时内填写推荐 UID", 11, MUTED, false); LayoutParams hintLp = new LayoutParams(-1, -2); hintLp.topMargin = dp(10); codeCard.addView(hint, hintLp);

            // Share and QR start disabled. Only bind can enable them, once the server reports the
            // feature enabled and supplies the matching payload.
            gap(12); LinearLayout invite = new LinearLayout(context); share = button("分享链接", 0xffffffff, PRIMARY, shareAction); qr = button("邀请二维码", PRIMARY, SOFT, qrAction); LayoutParams shareLp = new LayoutParams(0, -2, 1); shareLp.rightMargin = dp(8); invite.addView(share, shareLp); invite.addView(qr, new LayoutParams(0, -2, 1)); body.addView(invite, new LayoutParams(-1, -2)); active(share, false); active(qr, false);

            gap(18); LinearLayout guide = card(0xffffffff); guide.addView(text("三步获得奖励", 13, INK, true)); LinearLayout steps = new LinearLayout(context); LayoutParams stepsLp = new LayoutParams(-1, -2); stepsLp.topMargin = dp(14); guide.addView(steps, stepsLp);
            String[] stepTitles = {"分享邀请", "好友填 UID", "自动获赠"}; String[] stepHints = {"链接或二维码", "24 小时内填写", "查看奖励明细"};
            // Builds three equal-weight columns from the parallel title and hint arrays, each
            // headed by its 1-based step number.
            for (int i = 0; i < 3; i++) {
                LinearLayout step = new LinearLayout(context); step.setOrientation(VERTICAL); step.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                TextView number = text(String.valueOf(i + 1), 12, PRIMARY, true); number.setGravity(Gravity.CENTER); number.setBackground(ClientUi.shape(context, TINT, 12)); step.addView(number, new LayoutParams(dp(24), dp(24)));
                TextView stepTitle = text(stepTitles[i], 11, INK, true); stepTitle.setGravity(Gravity.CENTER); stepTitle.setMaxLines(2); LayoutParams titleLp = new LayoutParams(-1, -2); titleLp.topMargin = dp(8); step.addView(stepTitle, titleLp);
                TextView hintText = text(stepHints[i], 10, MUTED, false); hintText.setGravity(Gravity.CENTER); hintText.setMaxLines(2); LayoutParams hintTextLp = new LayoutParams(-1, -2); hintTextLp.topMargin = dp(5); step.addView(hintText, hintTextLp); steps.addView(step, new LayoutParams(0, -2, 1));
            }
            // The status line doubles as the retry control, calling refresh on every tap whatever
            // its current text.
            status = text("正在同步推荐信息…", 11, MUTED, false); status.setGravity(Gravity.CENTER); status.setMinHeight(dp(44)); status.setMaxLines(2); status.setOnClickListener(v -> refresh.run()); status.setContentDescription("刷新推荐信息"); PressFeedback.apply(status); LayoutParams statusLp = new LayoutParams(-1, -2); statusLp.topMargin = dp(8); body.addView(status, statusLp);
        }

        /**
         * A null or empty object is ignored, so a blank response keeps whatever was shown before.
         */
        void bind(JSONObject values, String fallbackUid) {
            if (values == null || values.length() == 0) return;
            received = true; data = values; boolean enabled = values.optBoolean("enabled");
            // The rate is shown only when the feature is enabled and the rate is positive.
            // Otherwise it shows a dash.
            percentage.setText(enabled && values.optInt("reward_rate_bps") > 0 ? rate(values) : "—");
            description.setText(enabled ? "好友获会员\n你也得奖励" : "活动准备中\n敬请期待开放");
            // The invite count defaults to 0 when the field is missing. The displayed UID and its
            // accessibility text are updated together.
            invited.setText(values.optInt("invitee_num") + " 人"); total.setText(duration(totalSeconds(values))); String value = uid(values, fallbackUid); code.setText(value); code.setContentDescription("我的推荐 UID：" + value);
            // Each invite button needs the feature enabled and its own field to be non-null and
            // non-empty. A response can therefore enable sharing while leaving the QR button
            // disabled, or the reverse.
            active(share, enabled && !values.isNull("share_info") && !values.optString("share_info").isEmpty()); active(qr, enabled && !values.isNull("qr_code_image") && !values.optString("qr_code_image").isEmpty()); status.setText(enabled ? "推荐奖励自动到账，可在「我的奖励」查看" : "推荐活动暂未开放，请留意后续通知");
        }

        /**
         * Leaves the last bound values visible and only changes the status text to a retry prompt.
         */
        void failure() { status.setText(received ? "更新失败，点击重试" : "推荐信息暂时无法获取，点击重试"); }
    }

    /**
     * QR invite screen. The caller loads the bitmap into image, then calls ready or unavailable to
     * set the save button and the status text.
     */
    public static final class Qr extends Shell {
        final ImageView image;
        private final TextView status, save;

        public Qr(Context context, String uid, Runnable back, Runnable saveAction, Runnable shareAction) {
            super(context, "邀请二维码", back, "", null);
            LinearLayout card = card(0xffffffff); card.setGravity(Gravity.CENTER_HORIZONTAL); TextView title = text("邀请好友体验 HopLink", 17, INK, true); title.setGravity(Gravity.CENTER); card.addView(title, new LayoutParams(-1, -2));
            TextView hint = text("扫码获取邀请信息，首次使用后 24 小时内填写 UID", 11, MUTED, false); hint.setGravity(Gravity.CENTER); LayoutParams hintLp = new LayoutParams(-1, -2); hintLp.topMargin = dp(10); card.addView(hint, hintLp);
            // The height is forced to min(width, 244dp). For example, a 300dp wide frame is 244dp
            // tall, and a 200dp wide one is 200dp tall, so the FIT_CENTER image is at most 244dp
            // on its longer side.
            FrameLayout frame = new FrameLayout(context) { @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), dp(244)), MeasureSpec.EXACTLY)); } };
            image = new ImageView(context); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription("HopLink 邀请二维码"); frame.addView(image, new FrameLayout.LayoutParams(-1, -1)); LayoutParams frameLp = new LayoutParams(-1, -2); frameLp.topMargin = dp(20); card.addView(frame, frameLp);
            // The UID is fixed at construction. This screen has no bind to update it later.
            TextView code = text("推荐 UID：" + uid, 18, INK, true); code.setGravity(Gravity.CENTER); LayoutParams codeLp = new LayoutParams(-1, -2); codeLp.topMargin = dp(18); card.addView(code, codeLp);
            status = text("正在加载邀请二维码…", 11, MUTED, false); status.setGravity(Gravity.CENTER); status.setMinHeight(dp(40)); card.addView(status, new LayoutParams(-1, -2));
            // Save stays disabled until ready. Sharing the link is always enabled because it does
            // not depend on the image.
            gap(16); save = button("保存二维码", 0xffffffff, PRIMARY, saveAction); body.addView(save, new LayoutParams(-1, -2)); active(save, false); gap(10); TextView shareButton = button("分享邀请链接", PRIMARY, SOFT, shareAction); body.addView(shareButton, new LayoutParams(-1, -2));
        }

        /**
         * Enables saving once an image is in place.
         */
        void ready() { active(save, true); status.setText("把二维码分享给好友，即可开始邀请"); }
        /**
         * Disables saving again, so calling this after ready also withdraws the save option.
         */
        void unavailable() { active(save, false); status.setText("二维码暂时无法获取，请返回后重试"); }
    }

    /**
     * Reward history screen: a total-duration summary above one row per reward record, or a
     * placeholder card when there are none.
     */
    public static final class Rewards extends Shell {
        private final TextView amount, status;
        private final LinearLayout entries;
        private boolean received;

        public Rewards(Context context, Runnable back, Runnable refresh) {
            // The refresh label is what makes Shell.loading toggle this screen's toolbar action.
            super(context, "我的奖励", back, "刷新", refresh);
            LinearLayout summary = card(TINT); summary.addView(text("累计获得的会员时长", 12, MUTED, false)); amount = text("—", 26, PRIMARY, true); LayoutParams amountLp = new LayoutParams(-1, -2); amountLp.topMargin = dp(10); summary.addView(amount, amountLp);
            gap(14); entries = new LinearLayout(context); entries.setOrientation(VERTICAL); body.addView(entries, new LayoutParams(-1, -2)); status = text("正在同步奖励记录…", 11, MUTED, false); status.setGravity(Gravity.CENTER); status.setMinHeight(dp(44)); body.addView(status, new LayoutParams(-1, -2));
        }

        /**
         * A null or empty object is ignored, so the previous list survives a blank response.
         */
        void bind(JSONObject data) {
            if (data == null || data.length() == 0) return;
            // All rows are cleared before rebuilding, so repeated binds replace the list instead
            // of appending to it. A missing rewards array counts as zero records.
            received = true; amount.setText(ReferralViews.duration(ReferralViews.totalSeconds(data))); entries.removeAllViews(); JSONArray rewards = data.optJSONArray("rewards"); int count = rewards == null ? 0 : rewards.length();
            if (count == 0) {
                LinearLayout empty = new LinearLayout(getContext()); empty.setOrientation(VERTICAL); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(20), dp(28), dp(20), dp(28)); empty.setMinimumHeight(dp(184)); empty.setBackground(ClientUi.shape(getContext(), 0xffffffff, 18));
                empty.addView(icon(R.drawable.hoplink_profile_gift, PRIMARY), new LayoutParams(dp(32), dp(32))); TextView title = text("还没有奖励记录", 15, INK, true); LayoutParams titleLp = new LayoutParams(-2, -2); titleLp.topMargin = dp(14); empty.addView(title, titleLp); TextView hint = text("邀请好友后，到账奖励会显示在这里", 11, MUTED, false); hint.setGravity(Gravity.CENTER); LayoutParams hintLp = new LayoutParams(-1, -2); hintLp.topMargin = dp(8); empty.addView(hint, hintLp); entries.addView(empty, new LayoutParams(-1, -2));
            } else for (int i = 0; i < count; i++) {
                // Array items that are not JSON objects are skipped without adding a row.
                JSONObject reward = rewards.optJSONObject(i); if (reward == null) continue;
                LinearLayout entry = new LinearLayout(getContext()); entry.setOrientation(VERTICAL); entry.setPadding(dp(16), dp(14), dp(16), dp(14)); entry.setBackground(ClientUi.shape(getContext(), 0xffffffff, 18));
                // The friend label uses gid when that key is present, and otherwise uid. The
                // amount prefers exact seconds over hours times 3600, matching totalSeconds.
                LinearLayout top = new LinearLayout(getContext()); TextView uid = text("来自好友 " + reward.optString("gid", reward.optString("uid")), 14, INK, true); uid.setMaxLines(1); uid.setEllipsize(TextUtils.TruncateAt.END); top.addView(uid, new LayoutParams(0, -2, 1)); TextView added = text("+ " + ReferralViews.duration(reward.has("seconds") ? reward.optLong("seconds") : reward.optLong("hours") * 3_600L), 14, PRIMARY, true); added.setGravity(Gravity.END); top.addView(added, new LayoutParams(-2, -2)); entry.addView(top, new LayoutParams(-1, -2));
                // created_at is in epoch seconds, so it is multiplied by 1000 for Date. A missing
                // or zero timestamp drops the date part. Only kind "indirect" gets the indirect
                // label.
                long creation = reward.optLong("created_at"); String meta = (reward.optString("kind").equals("indirect") ? "间接推荐奖励" : "推荐奖励") + (creation > 0 ? " · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(creation * 1000)) : ""); TextView metaText = text(meta, 11, MUTED, false); LayoutParams metaLp = new LayoutParams(-1, -2); metaLp.topMargin = dp(8); entry.addView(metaText, metaLp); LayoutParams entryLp = new LayoutParams(-1, -2); entryLp.bottomMargin = dp(10); entries.addView(entry, entryLp);
            }
            status.setText(count > 0 ? "显示最近 " + count + " 条奖励记录" : "奖励以实际到账记录为准");
        }

        /**
         * Re-enables the refresh action, and keeps any rows from an earlier successful bind.
         */
        void failure() { loading(false); status.setText(received ? "更新失败，已保留上次记录" : "奖励记录暂时无法获取，请点击右上角刷新"); }
    }

    /**
     * Static rules screen built once from the data passed in. It has no bind, so new rules need a
     * new instance.
     */
    public static final class Rules extends Shell {
        public Rules(Context context, Runnable back, JSONObject data) {
            super(context, "推荐规则", back, "", null); LinearLayout card = card(0xffffffff); card.addView(text("邀请好友，获得会员时长", 18, INK, true), new LayoutParams(-1, -2));
            // A missing or empty rules array falls back to three built-in rules.
            JSONArray values = data.optJSONArray("rules"); if (values == null || values.length() == 0) values = new JSONArray(Arrays.asList("好友首次使用后 24 小时内，在个人中心填写你的推荐 UID。", "符合活动规则的会员奖励会自动到账，可在「我的奖励」查看。", "当前推荐活动尚未开放，具体奖励比例和规则以开放后的说明为准。"));
            // Rules are numbered from 1 in array order. optString turns non-string items into
            // their string form.
            for (int i = 0; i < values.length(); i++) { TextView rule = text((i + 1) + ". " + values.optString(i), 14, MUTED, false); rule.setLineSpacing(dp(5), 1); LayoutParams lp = new LayoutParams(-1, -2); lp.topMargin = dp(18); card.addView(rule, lp); }
        }
    }

    /**
     * Form for entering the referrer's UID. submit is enabled only when entry is allowed, no
     * submission is running, and the text is exactly ten digits.
     */
    public static final class Input extends Shell {
        /**
         * allowed comes from the eligibility state in bind. submitting is set by submitting()
         * while a request runs.
         */
        private final EditText input; private final TextView submit, tip; private boolean submitting, allowed;

        public Input(Context context, Runnable back, Runnable action) {
            super(context, "填写推荐 UID", back, "", null); LinearLayout card = card(0xffffffff); TextView title = text("是谁推荐你使用 HopLink？", 18, INK, true); card.addView(title, new LayoutParams(-1, -2));
            tip = text("正在确认填写资格…", 12, MUTED, false); tip.setLineSpacing(dp(4), 1); LayoutParams tipLp = new LayoutParams(-1, -2); tipLp.topMargin = dp(12); card.addView(tip, tipLp);
            // The numeric keyboard and the 10-character length filter limit typing, but pasted
            // text can still hold non-digits. That is why enabling also checks the full ten-digit
            // pattern.
            input = new EditText(context); input.setTextSize(18); input.setTextColor(INK); input.setHintTextColor(MUTED); input.setSingleLine(true); input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)}); input.setHint("输入朋友的 10 位推荐 UID"); input.setPadding(dp(14), 0, dp(14), 0); input.setBackground(ClientUi.border(context, 0xfffafcfe, 12, LINE)); LinearLayout.LayoutParams inputLp = new LayoutParams(-1, dp(56)); inputLp.topMargin = dp(20); card.addView(input, inputLp);
            TextView note = text("仅可填写一次，请确认 UID 正确", 11, MUTED, false); LayoutParams noteLp = new LayoutParams(-1, -2); noteLp.topMargin = dp(10); card.addView(note, noteLp); gap(18);
            submit = button("确认填写", 0xffffffff, PRIMARY, action); body.addView(submit, new LayoutParams(-1, -2)); active(submit, false);
            // Re-checks the enable rule on every edit. For example, nine digits keep submit
            // disabled, and the tenth enables it if allowed and not submitting.
            input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int start, int before, int count) { } public void onTextChanged(CharSequence value, int start, int before, int count) { active(submit, allowed && !submitting && value.toString().matches("[0-9]{10}")); } public void afterTextChanged(Editable value) { } });
        }

        /**
         * Surrounding whitespace is trimmed, so the pattern check in bind and submitting runs on
         * the trimmed text.
         */
        String value() { return input.getText().toString().trim(); }
        /**
         * Computes the eligibility state from the data at the current elapsed-realtime clock, then
         * delegates to the two-argument bind.
         */
        void bind(JSONObject data) { bind(data, new ReferralEligibility(data, SystemClock.elapsedRealtime()).state(SystemClock.elapsedRealtime())); }
        void bind(JSONObject d, ReferralEligibility.State s) {
            // Only the AVAILABLE state allows entry. A JSON-null referrer_uid is treated as no
            // referrer.
            allowed = s == ReferralEligibility.State.AVAILABLE; String value = d.isNull("referrer_uid") ? "" : d.optString("referrer_uid");
            // An existing referrer is copied into the field and labels the button as already
            // filled. Otherwise the label reflects whether a submission is in progress.
            if (!value.isEmpty()) { input.setText(value); submit.setText("已填写"); } else submit.setText(submitting ? "正在提交…" : "确认填写");
            // The input and the submit button are re-evaluated with the same allowed and
            // submitting rule that the text watcher uses.
            tip.setText(ReferralEligibility.hint(s)); input.setEnabled(allowed && !submitting); active(submit, allowed && !submitting && value().matches("[0-9]{10}"));
        }
        /**
         * Call with true before sending and with false afterwards. This locks the field and button
         * while a request is running and restores them afterwards.
         */
        void submitting(boolean active) { submitting = active; input.setEnabled(allowed && !active); submit.setText(active ? "正在提交…" : "确认填写"); active(submit, allowed && !active && value().matches("[0-9]{10}")); }
        /**
         * Clears both flags and locks the form. Only a later bind can set allowed again and
         * re-enable entry.
         */
        void failure() { allowed = false; submitting = false; input.setEnabled(false); active(submit, false); tip.setText("暂时无法确认填写资格，请返回后重试。"); }
    }
}
