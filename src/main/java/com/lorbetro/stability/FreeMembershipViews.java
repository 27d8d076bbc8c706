/*
 * Builds a page for a timed chance to win free membership minutes, and keeps it in step with a
 * JSON snapshot from the server. The constructor lays out a hero card (reward, status, claim
 * button, last result), a two-figure statistics card, a rules card and two link buttons. bind
 * validates the snapshot, turns the server's next-attempt time into a deadline on the local
 * monotonic clock, fills every text and then calls tick. canClaim and tick read that shared state
 * to decide the button's label and whether it is enabled. claiming and failed override it until
 * the next successful bind.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public final class FreeMembershipViews {
    /**
     * ARGB colours; the 0xFF top byte makes each one fully opaque.
     */
    static final int PRIMARY = 0xFF087EA4, INK = 0xFF17212F, MUTED = 0xFF647780, TINT = 0xFFEDF8FA;

    public static final class Page extends DeviceViews.Shell {
        final TextView reward, status, submit, last, people, total, rules;
        /**
         * Starts as an empty object rather than null, so canClaim and tick can read it before any
         * bind without a null check.
         */
        private JSONObject data = new JSONObject();
        /**
         * True only after bind accepts a snapshot with a policy and a positive server time; failed
         * clears it.
         */
        private boolean ready;
        /**
         * Set by claiming and cleared by bind or failed; while true, tick leaves the button text
         * alone and canClaim returns false.
         */
        private boolean busy;
        /**
         * Deadline in SystemClock.elapsedRealtime milliseconds; the cooldown ends when elapsed
         * time reaches it.
         */
        private long nextElapsed;

        public Page(Context context, Runnable back, Runnable refresh, Runnable claim,
                Runnable invite, Runnable members) {
            super(context, "免费领会员", back, "刷新", refresh);
            LinearLayout hero = card(TINT);
            hero.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView title = label("好运，为连接加时", 18, INK, true);
            title.setGravity(Gravity.CENTER);
            hero.addView(title, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout prominent = new LinearLayout(context);
            prominent.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams heroRow = new LinearLayout.LayoutParams(-1, -2);
            heroRow.topMargin = dp(14);
            hero.addView(prominent, heroRow);
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.hoplink_profile_gift);
            icon.setImageTintList(ColorStateList.valueOf(PRIMARY));
            icon.setBackground(ClientUi.shape(context, Color.WHITE, 18));
            icon.setPadding(dp(14), dp(14), dp(14), dp(14));
            // The gift icon is decorative, so screen readers skip it.
            icon.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            prominent.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams copyParams =
                    new LinearLayout.LayoutParams(0, -2, 1f);
            copyParams.leftMargin = dp(14);
            prominent.addView(copy, copyParams);
            reward = label("正在获取福利", 24, PRIMARY, true);
            copy.addView(reward, new LinearLayout.LayoutParams(-1, -2));
            TextView subtitle = label("领取免费时长，让连接继续", 12, MUTED, false);
            LinearLayout.LayoutParams sub = new LinearLayout.LayoutParams(-1, -2);
            sub.topMargin = dp(4);
            copy.addView(subtitle, sub);

            status = label("同步后即可查看领取机会", 12, MUTED, false);
            status.setGravity(Gravity.CENTER);
            status.setMinHeight(dp(34));
            LinearLayout.LayoutParams stat = new LinearLayout.LayoutParams(-1, -2);
            stat.topMargin = dp(9);
            hero.addView(status, stat);
            submit = label("正在同步…", 15, Color.WHITE, true);
            submit.setGravity(Gravity.CENTER);
            submit.setMinHeight(dp(50));
            submit.setPadding(dp(12), dp(12), dp(12), dp(12));
            submit.setBackground(ClientUi.shape(context, PRIMARY, 14));
            // Disabled until a successful bind lets tick enable it.
            submit.setEnabled(false);
            submit.setOnClickListener(v -> {
                // canClaim is checked again on click because the state can change after tick last
                // enabled the button, for example once claiming has set busy, so one press cannot
                // start a second claim.
                if (canClaim()) claim.run();
            });
            PressFeedback.apply(submit);
            LinearLayout.LayoutParams submitStyle =
                    new LinearLayout.LayoutParams(-1, -2);
            submitStyle.topMargin = dp(6);
            hero.addView(submit, submitStyle);
            last = label("", 11, MUTED, false);
            last.setGravity(Gravity.CENTER);
            last.setMinHeight(dp(28));
            LinearLayout.LayoutParams lastStyle = new LinearLayout.LayoutParams(-1, -2);
            lastStyle.topMargin = dp(4);
            hero.addView(last, lastStyle);
            gap(14);

            LinearLayout counts = card(Color.WHITE);
            counts.setOrientation(LinearLayout.HORIZONTAL);
            counts.setPadding(dp(8), dp(16), dp(8), dp(16));
            people = stat(counts, "今日领取人数");
            android.view.View divider = new android.view.View(context);
            divider.setBackgroundColor(0xFFE8F0F1);
            counts.addView(divider, new LinearLayout.LayoutParams(dp(1), dp(44)));
            total = stat(counts, "累计赠送时长");
            gap(14);

            LinearLayout rule = card(Color.WHITE);
            rule.addView(label("领取说明", 14, INK, true));
            rules = label("正在同步活动规则…", 12, MUTED, false);
            rules.setLineSpacing(dp(4), 1f);
            LinearLayout.LayoutParams ruleStyle =
                    new LinearLayout.LayoutParams(-1, -2);
            ruleStyle.topMargin = dp(9);
            rule.addView(rules, ruleStyle);
            gap(14);
            LinearLayout routes = new LinearLayout(context);
            LinearLayout.LayoutParams left =
                    new LinearLayout.LayoutParams(0, -2, 1f);
            left.rightMargin = dp(10);
            routes.addView(link("推荐有奖", invite), left);
            routes.addView(link("查看会员", members),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            body.addView(routes, new LinearLayout.LayoutParams(-1, -2));
        }

        private int dp(int value) {
            return ClientUi.dp(getContext(), value);
        }

        private TextView label(String text, int size, int color, boolean bold) {
            return ClientUi.text(getContext(), text, size, color, bold);
        }

        /**
         * Adds a weighted column, so the two figures split the card's width evenly around the
         * divider. Returns the value label, which shows a dash until bind fills it.
         */
        private TextView stat(LinearLayout row, String title) {
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            row.addView(column, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView value = label("—", 23, PRIMARY, true);
            value.setGravity(Gravity.CENTER);
            column.addView(value, new LinearLayout.LayoutParams(-1, -2));
            TextView caption = label(title, 11, MUTED, false);
            caption.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams style = new LinearLayout.LayoutParams(-1, -2);
            style.topMargin = dp(5);
            column.addView(caption, style);
            return value;
        }

        private TextView link(String text, Runnable action) {
            TextView view = label(text, 13, PRIMARY, true);
            view.setGravity(Gravity.CENTER);
            view.setMinHeight(dp(48));
            view.setBackground(ClientUi.shape(getContext(), TINT, 13));
            view.setOnClickListener(v -> action.run());
            view.setFocusable(true);
            PressFeedback.apply(view);
            return view;
        }

        void bind(JSONObject source) {
            data = source;
            JSONObject policy = source.optJSONObject("policy");
            // Without a policy or a positive server_time_ms the snapshot is rejected. data still
            // keeps the new object, but failed clears ready, so canClaim stays false.
            if (policy == null || data.optLong("server_time_ms") <= 0) {
                failed();
                return;
            }
            ready = true;
            busy = false;
            // Remaining wait by server clock, anchored to the local monotonic clock
            long leftMs = Math.max(0, data.optLong("next_at") * 1000
                    - data.optLong("server_time_ms"));
            // next_at is in seconds and server_time_ms in milliseconds. For example, next_at 1000
            // and server_time_ms 940000 give 60000 ms, so the deadline is one minute from now on
            // the monotonic clock. A deadline already in the past is clamped to zero wait.
            nextElapsed = SystemClock.elapsedRealtime() + leftMs;
            reward.setText(policy.optInt("reward_minutes") + " 分钟会员");
            JSONObject stats = data.optJSONObject("statistics");
            people.setText((stats == null ? 0 : stats.optLong("today_people"))
                    + " 人");
            // total_seconds is shown in hours: 5400 gives 1.5, which prints as "1.5 小时".
            total.setText(format(stats == null ? 0
                    : stats.optLong("total_seconds") / 3600d) + " 小时");
            // The rate is in basis points: 2550 divided by 100 is 25.5, which format prints as
            // "25.5" before the percent sign.
            int rate = policy.optInt("success_rate_bps");
            rules.setText("每 24 小时可尝试一次，中奖后获赠 "
                    + policy.optInt("reward_minutes")
                    + " 分钟；中奖概率 " + format(rate / 100d)
                    + "%。无论是否中奖，均从本次尝试起倒计时 24 小时。\n"
                    + "无有效套餐赠送青铜会员；已有有效时长套餐按当前等级延长。\n"
                    + "设备与账号共享领取间隔，奖励自动到账，退出或重装不重置。");
            // This local shadows the field of the same name, so the field is reached through
            // this.last.
            JSONObject last = data.optJSONObject("last_result");
            this.last.setText(last == null ? "奖励由系统自动发放，无需支付"
                    : last.optBoolean("awarded")
                    ? "上次领取 " + duration(last.optLong("seconds")) + " · 已到账"
                    : "上次未领到，下次再试试");
            loading(false);
            // Called straight after bind so the button and status reflect the new snapshot without
            // waiting for another refresh.
            tick();
        }

        /**
         * Two ways to be claimable: the server reports "available" with eligible true, or it
         * reports "cooldown" and the local deadline has passed. Both also need ready, not busy,
         * and policy.enabled.
         */
        boolean canClaim() {
            JSONObject policy = data.optJSONObject("policy");
            return ready && !busy && policy != null
                    && policy.optBoolean("enabled")
                    && ((data.optString("state").equals("available")
                    && data.optBoolean("eligible"))
                    || (data.optString("state").equals("cooldown")
                    && SystemClock.elapsedRealtime() >= nextElapsed));
        }

        void tick() {
            // Returns early so a claim in progress or a failure message is not overwritten.
            if (!ready || busy) return;
            String state = data.optString("state");
            boolean canClaim = canClaim();
            String primary;
            String detail;
            if (canClaim) {
                primary = "试试运气";
                detail = "点击尝试，领取结果以本次发放为准";
            } else if (state.equals("cooldown")) {
                // Adding 999 rounds up to whole seconds, so the display never shows zero while
                // time remains. For example, 3661200 ms left becomes 3662 s, shown as 01:01:02.
                long seconds = Math.max(0,
                        (nextElapsed - SystemClock.elapsedRealtime() + 999) / 1000);
                // Locale.US keeps the digits ASCII whatever the device locale is.
                primary = String.format(Locale.US, "下次领取 %02d:%02d:%02d",
                        seconds / 3600, seconds % 3600 / 60, seconds % 60);
                detail = "本轮机会已使用，稍后再来领取";
            } else if (state.equals("disabled")) {
                primary = "活动暂未开放";
                detail = "已领取的会员时长继续有效";
            } else if (state.equals("new_user")) {
                primary = "新用户体验中";
                detail = "体验窗口结束后，即可参加本活动";
            } else if (state.equals("devices")) {
                primary = "请先管理登录设备";
                detail = "未开通有效套餐时，领取权益仅支持 1 台设备";
            } else if (state.equals("permanent")) {
                primary = "当前会员长期有效";
                detail = "你已享有长期会员权益";
            } else if (state.equals("unsupported_plan")) {
                primary = "请联系在线客服";
                detail = "当前套餐暂不支持叠加此福利";
            } else {
                primary = "暂不可领取";
                detail = "请稍后刷新查看";
            }
            set(submit, primary);
            set(status, detail);
            // Dims the button to half opacity whenever it cannot be used.
            submit.setEnabled(canClaim);
            submit.setAlpha(canClaim ? 1f : .5f);
        }

        /**
         * busy stays set until bind or failed runs, and tick skips updates meanwhile. It also
         * disables the shell's action view.
         */
        void claiming() {
            busy = true;
            submit.setText("正在领取…");
            submit.setEnabled(false);
            submit.setAlpha(.6f);
            action.setEnabled(false);
        }

        /**
         * Clears ready and busy, so the page stays locked until a later bind succeeds.
         */
        void failed() {
            ready = false;
            busy = false;
            submit.setEnabled(false);
            submit.setAlpha(.5f);
            submit.setText("请刷新后重试");
            status.setText("暂未获取到领取状态，请点击右上角刷新");
            loading(false);
        }

        /**
         * setText is called only when the text actually differs, which avoids needless view
         * updates when tick runs with unchanged state.
         */
        private static void set(TextView view, String text) {
            if (!TextUtils.equals(view.getText(), text)) view.setText(text);
        }

    }

    /**
     * At an hour or more it shows hours with up to two decimals: 5400 gives "1.5 小时". Below that
     * it shows whole minutes with a floor of one: 30 gives "1 分钟" and 150 gives "2 分钟".
     */
    static String duration(long seconds) {
        return seconds >= 3600 ? format(seconds / 3600d) + " 小时"
                : Math.max(1, seconds / 60) + " 分钟";
    }

    /**
     * Rounds to two decimals, then strips trailing zeros and any dot left dangling: 2.0 becomes
     * "2.00", then "2.", then "2", and 100 stays "100" because only zeros after the end are
     * removed.
     */
    private static String format(double value) {
        return String.format(Locale.US, "%.2f", value)
                .replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
