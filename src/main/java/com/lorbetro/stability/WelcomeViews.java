/*
 * Renders the new-user trial page and formats remaining durations. `bind` reads the
 * "welcome_trial" object, stores its end time and hour counts, marks the page ready, then calls
 * `tick` once. `tick` may be called again with the current epoch seconds to refresh the texts, and
 * does nothing until `bind` has succeeded. `failed` and a missing trial object both clear ready
 * and disable the main button. That button runs `start` while the trial is active and `purchase`
 * otherwise.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class WelcomeViews {
    public static final class Page extends DeviceViews.Shell {
        final Runnable start;
        final Runnable purchase;
        final TextView title;
        final TextView status;
        final TextView detail;
        final TextView primary;
        final TextView rules;
        /**
         * True only after a `bind` that found a trial object. While it is false, `tick` leaves the
         * texts alone.
         */
        private boolean ready;
        boolean active;
        /**
         * Epoch seconds at which the trial ends, or 0 when the trial is not active.
         */
        private long activeUntil;
        private int hours;
        private int configured;

        public Page(Context context, Runnable back, Runnable reload, Runnable vpn, Runnable plans) {
            super(context, "新用户福利", back, "刷新", reload);
            start = vpn;
            purchase = plans;
            LinearLayout card = card(-1181446);
            title = label(context, "新用户青铜会员体验", 21, -15261393, true);
            card.addView(title);
            status = label(context, "正在同步赠送记录", 14, -16220508, true);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            statusParams.topMargin = ClientUi.dp(context, 12.0F);
            card.addView(status, statusParams);
            detail = label(context, "首次打开自动到账，无需注册或手动领取。", 13, -10193024, false);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            detailParams.topMargin = ClientUi.dp(context, 10.0F);
            card.addView(detail, detailParams);
            gap(16);
            LinearLayout benefits = card(Color.WHITE);
            benefits.addView(label(context, "青铜会员权益", 15, -15261393, true));
            TextView list = label(context, "自动匹配线路 · 智能分流\n不限流量 · 本机独立体验", 13, -10193024, false);
            list.setLineSpacing(ClientUi.dp(context, 7.0F), 1);
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            listParams.topMargin = ClientUi.dp(context, 12.0F);
            benefits.addView(list, listParams);
            gap(16);
            primary = label(context, "同步中", 15, Color.WHITE, true);
            primary.setGravity(Gravity.CENTER);
            primary.setMinHeight(ClientUi.dp(context, 48.0F));
            primary.setPadding(12, 12, 12, 12);
            primary.setBackground(ClientUi.shape(context, -16220508, 14.0F));
            primary.setEnabled(false);
            // `active` is read at click time, so the same button switches target as `tick` flips
            // the flag.
            primary.setOnClickListener(view -> (active ? start : purchase).run());
            PressFeedback.apply(primary);
            body.addView(primary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gap(16);
            rules = label(context, "每台设备仅享一次新用户赠送。重复打开或重装不重复赠送。\n注册或登录未开通、套餐已到期的账号，将本机剩余体验转移到账号，原到期时间不变。\n已有有效套餐时，按确认提示处理本机体验。", 12, -10193024, false);
            rules.setLineSpacing(ClientUi.dp(context, 5.0F), 1);
            body.addView(rules);
        }

        private static TextView label(Context context, String value, int size, int color, boolean bold) {
            return ClientUi.text(context, value, size, color, bold);
        }

        public void bind(JSONObject info) {
            JSONObject trial = info.optJSONObject("welcome_trial");
            if (trial == null) {
                ready = false;
                active = false;
                status.setText("暂未获取到赠送记录");
                detail.setText("请点击右上角刷新，重新同步会员状态。");
                primary.setEnabled(false);
                loading(false);
                return;
            }
            long now = System.currentTimeMillis() / 1000L;
            // A missing key gives 0 and a negative value is clamped to 0.
            long remaining = Math.max(0L, trial.optLong("remaining_seconds"));
            long expiresAt = trial.optLong("expires_at");
            // Takes the earlier of the server expiry and now+remaining. With remaining 7200 and
            // `expires_at` now+3600 the result is now+3600; with `expires_at` missing it is
            // now+7200. Any state other than "active", or zero remaining, gives 0. `optString`
            // returns an empty string for a missing key, so the `equals` call is never on null.
            activeUntil = trial.optString("state").equals("active") && remaining > 0L ? Math.min(expiresAt > 0L ? expiresAt : now + remaining, now + remaining) : 0L;
            hours = trial.optInt("granted_hours");
            configured = trial.optInt("configured_hours");
            ready = true;
            // The title prefers granted hours and falls back to the configured hours. When both
            // are 0, the generic title is kept.
            int value = hours > 0 ? hours : configured;
            title.setText(value > 0 ? value + " 小时青铜会员体验" : "新用户青铜会员体验");
            // Passing the same `now` keeps the first status consistent with the `activeUntil` just
            // computed.
            tick(now);
            primary.setEnabled(true);
            loading(false);
        }

        void tick(long now) {
            if (!ready) {
                return;
            }
            // Example: `activeUntil` = now+5400 gives remaining 5400, which `remaining` formats as
            // "1 小时" because of integer division.
            long remaining = Math.max(0L, activeUntil - now);
            active = remaining > 0L;
            // When inactive, the branches are checked in order: granted hours > 0 means the trial
            // was used and has ended; otherwise configured 0 means the offer is off; otherwise the
            // device is not eligible.
            update(status, active ? "已自动到账 · 剩余 " + WelcomeViews.remaining(remaining) : hours > 0 ? "本设备赠送已结束" : configured == 0 ? "新用户赠送暂未开放" : "本设备不符合新用户赠送条件");
            update(detail, active ? "青铜会员已生效，可直接返回首页使用。" : hours > 0 ? "每台设备仅赠送一次，可查看会员套餐继续使用。" : configured == 0 ? "已获赠的体验时长不受此设置影响。" : "仅首次打开 App 的新设备自动获赠，已有设备不会重复发放。");
            update(primary, active ? "开始体验" : "查看会员套餐");
        }

        /**
         * Skips `setText` when the text is unchanged, so repeated ticks do not reset identical
         * views.
         */
        private static void update(TextView view, String value) {
            if (!TextUtils.equals(view.getText(), value)) {
                view.setText(value);
            }
        }

        /**
         * Clearing `ready` stops later ticks from overwriting the failure message until a new
         * successful `bind`.
         */
        public void failed() {
            ready = false;
            active = false;
            status.setText("会员状态同步失败");
            detail.setText("请点击右上角刷新后重试。");
            primary.setEnabled(false);
            loading(false);
        }
    }

    /**
     * Picks the largest whole unit and truncates. For example, 90000 seconds gives "1 天", 7199
     * seconds gives "1 小时", and 59 seconds gives "1 分钟" because of the floor of 1. Zero or
     * negative input gives the expired text.
     */
    static String remaining(long seconds) {
        if (seconds <= 0L) {
            return "已过期";
        }
        if (seconds >= 86400L) {
            return seconds / 86400L + " 天";
        }
        if (seconds >= 3600L) {
            return seconds / 3600L + " 小时";
        }
        return Math.max(1L, seconds / 60L) + " 分钟";
    }
}
