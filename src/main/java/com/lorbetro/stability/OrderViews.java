/*
 * Builds the membership order screen: a fixed toolbar with a back button above a scrolling body
 * that is rebuilt from an order JSON object. Callers hand the page its five callbacks through
 * actions, then call bind whenever the order or the busy flag changes. bind clears the body and
 * lays out a status heading, an explanation, a pricing card and buttons that depend on the order
 * state. The back button reads its callback at click time, but bind wires the other buttons to
 * whatever callbacks are stored when it runs, so actions should come before bind.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.Locale;

import org.json.JSONObject;

/** Membership order status views. */
public final class OrderViews {
    private static final int CANVAS = 0xFFFAFCFE;
    private static final int INK = 0xFF17212F;
    private static final int MUTED = 0xFF6B7B8A;
    private static final int PRIMARY = 0xFF087EA4;

    // ── Order page: status, pricing summary card and actions ───
    public static final class Page extends LinearLayout {
        private final Toolbar toolbar;
        /**
         * These callbacks stay null until actions is called; only the back button's listener
         * checks for null.
         */
        private Runnable back;
        private Runnable cancel;
        private Runnable home;
        private Runnable refresh;
        /**
         * Scrolling container that bind empties and refills; every gap and button is appended
         * here.
         */
        private final LinearLayout body;
        private Runnable support;

        public Page(Context context, AttributeSet attributes) {
            super(context, attributes);
            setOrientation(VERTICAL);
            setBackgroundColor(CANVAS);
            toolbar = new Toolbar(context);
            // The 35dp top padding plus the 56dp bar gives the 91dp minimum height set below.
            toolbar.setPadding(0, dp(35), 0, 0);
            toolbar.setBackgroundColor(CANVAS);
            toolbar.setMinimumHeight(dp(91));
            FrameLayout bar = new FrameLayout(context);
            toolbar.addView(bar, new Toolbar.LayoutParams(-1, dp(56)));
            TextView title = text("会员订单", 20, INK, true);
            title.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                    -1, -1);
            // The 56dp side margins equal the back button's 8dp margin plus its 48dp width, so the
            // centred title never runs under the button.
            titleParams.setMargins(dp(56), 0, dp(56), 0);
            bar.addView(title, titleParams);
            ImageButton backButton = new ImageButton(context);
            backButton.setImageResource(R.drawable.hoplink_back);
            backButton.setBackground(null);
            backButton.setPadding(dp(12), dp(12), dp(12), dp(12));
            backButton.setContentDescription("返回");
            // Reads the field at click time, so actions may be called after construction; a click
            // before that does nothing.
            backButton.setOnClickListener(view -> {
                if (back != null) back.run();
            });
            PressFeedback.apply(backButton);
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                    dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.START);
            backParams.leftMargin = dp(8);
            bar.addView(backButton, backParams);
            addView(toolbar, new LayoutParams(-1, -2));
            ScrollView scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(false);
            // Zero height with weight 1 lets the scroll view take all the space below the toolbar.
            addView(scroll, new LayoutParams(-1, 0, 1));
            body = new LinearLayout(context);
            body.setOrientation(VERTICAL);
            body.setPadding(dp(22), dp(24), dp(22), dp(24));
            scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        }

        private int dp(int value) {
            return ClientUi.dp(getContext(), value);
        }

        private TextView text(String value, int size, int color,
                boolean strong) {
            return ClientUi.text(getContext(), value, size, color, strong);
        }

        /**
         * Spacer: an empty view one pixel wide whose height is the requested dp; in the vertical
         * body only its height matters.
         */
        private void gap(int height) {
            body.addView(new View(getContext()), new LayoutParams(1, dp(height)));
        }

        /**
         * Stores the callbacks and clears the toolbar's own title, navigation icon and start
         * insets, so only the custom bar shows.
         */
        void actions(Runnable back, Runnable refresh, Runnable cancel,
                Runnable home, Runnable support) {
            this.back = back;
            this.refresh = refresh;
            this.cancel = cancel;
            this.home = home;
            this.support = support;
            toolbar.setTitle("");
            toolbar.setNavigationIcon(null);
            toolbar.setContentInsetsRelative(0, 0);
            // The inset-with-navigation setter exists only from API 24, so older devices skip it.
            if (Build.VERSION.SDK_INT >= 24)
                toolbar.setContentInsetStartWithNavigation(0);
        }

        /**
         * Appends a full-width 48dp button to body and returns it. Primary buttons get white text
         * on the primary fill, the others primary text on a light fill, and disabled ones are
         * dimmed to half alpha. The click listener runs action directly, without a null check.
         */
        private TextView button(String label, int id, Runnable action,
                boolean enabled, boolean primary) {
            TextView button = text(label, 16, primary ? Color.WHITE : PRIMARY,
                    true);
            button.setId(id);
            button.setGravity(Gravity.CENTER);
            button.setBackground(ClientUi.shape(getContext(),
                    primary ? PRIMARY : 0xFFEAF3F8, 13));
            button.setOnClickListener(view -> action.run());
            button.setFocusable(true);
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1 : .5f);
            PressFeedback.apply(button);
            body.addView(button, new LayoutParams(-1, dp(48)));
            return button;
        }

        /**
         * Rebuilds the whole body from order; busy disables every button and relabels the refresh
         * button. A missing state counts as pending. Any state other than paid, processing or
         * cancelled gets the pending heading and description, but the generic closing note and the
         * back button.
         */
        void bind(JSONObject order, boolean busy) {
            body.removeAllViews();
            String state = order.optString("state", "pending");
            boolean active = state.equals("paid");
            boolean waiting = state.equals("pending");
            boolean processing = state.equals("processing");
            boolean cancelled = state.equals("cancelled");
            TextView status = text(active ? "套餐已开通" :
                    cancelled ? "订单已取消" :
                    processing ? "正在开通套餐" : "订单已提交",
                    24, INK, true);
            status.setId(R.id.hoplink_order_status);
            // Accessibility headings exist only from API 28.
            if (Build.VERSION.SDK_INT >= 28)
                status.setAccessibilityHeading(true);
            body.addView(status);
            gap(10);
            TextView description = text(active ? "后台已确认收款，会员权益已生效。" :
                    cancelled ? "可返回会员选择页，重新提交订单。" :
                    processing ? "后台已确认收款，请稍后刷新开通结果。" :
                            "等待后台确认收款，确认后开通所选套餐。", 14,
                    MUTED, false);
            body.addView(description, new LayoutParams(-1, -2));
            gap(24);
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setPadding(dp(18), dp(18), dp(18), dp(18));
            card.setBackground(ClientUi.border(getContext(), Color.WHITE, 16,
                    0xFFE9EEF3));
            body.addView(card, new LayoutParams(-1, -2));
            // Any level other than platinum gets the second label.
            TextView plan = text((order.optString("level").equals("platinum") ?
                    "铂金会员" : "青铜会员") + " · " + order.optString("name"),
                    17, INK, true);
            plan.setId(R.id.hoplink_order_plan);
            card.addView(plan);
            // Amounts are in hundredths. For example, amount 1999 with no currency field gives USD
            // 19.99, and a missing amount gives 0.00. Locale.US keeps the decimal separator a dot.
            TextView price = text(order.optString("currency", "USD") + " "
                    + String.format(Locale.US, "%.2f",
                    order.optLong("amount") / 100.0), 29, PRIMARY, true);
            price.setId(R.id.hoplink_order_amount);
            price.setPadding(0, dp(14), 0, dp(14));
            card.addView(price);
            JSONObject pricing = order.optJSONObject("pricing");
            // Upgrade orders show a breakdown: the list price and the credit used, then the
            // balance and any surplus credit, each only when positive.
            if (pricing != null && pricing.optString("kind").equals("upgrade")) {
                card.addView(text("套餐原价：" + MembershipCatalog.money(order,
                        pricing.optLong("original_amount") / 100.0), 13,
                        MUTED, false));
                card.addView(text("剩余价值抵扣：" + MembershipCatalog.money(order,
                        pricing.optLong("credit_used") / 100.0), 13,
                        MUTED, false));
                if (pricing.optLong("balance_amount") > 0)
                    card.addView(text("使用余额：" + MembershipCatalog.money(order,
                            pricing.optLong("balance_amount") / 100.0), 13,
                            MUTED, false));
                if (pricing.optLong("surplus_credit") > 0)
                    card.addView(text("多余抵扣转余额：" + MembershipCatalog.money(
                            order, pricing.optLong("surplus_credit") / 100.0),
                            13, MUTED, false));
                card.addView(text("确认开通后按新周期起算", 13, MUTED, false));
            }
            // The offer lines need both an offer object and its applied flag.
            if (pricing != null && pricing.optJSONObject("offer") != null
                    && pricing.optJSONObject("offer").optBoolean("applied")) {
                TextView offer = text("新设备限时礼遇 · 已享 7 折", 14,
                        0xFFC94A12, true);
                offer.setPadding(0, dp(8), 0, dp(8));
                card.addView(offer);
                // An upgrade has already shown the list price above, so it is added here only for
                // other kinds, which avoids a duplicate line.
                if (!pricing.optString("kind").equals("upgrade"))
                    card.addView(text("套餐原价：" + MembershipCatalog.money(order,
                            pricing.optLong("original_amount") / 100.0), 13, MUTED,
                            false));
                card.addView(text("活动优惠：−" + MembershipCatalog.money(order,
                        pricing.optJSONObject("offer").optLong("discount_amount") / 100.0),
                        13, 0xFFC94A12, false));
            }
            // A missing or zero duration leaves the line out, because optInt returns 0 for a
            // missing key.
            if (order.optInt("duration_days") > 0)
                card.addView(text("会员时长：" + order.optInt("duration_days") + " 天",
                        13, MUTED, false));
            TextView billid = text("订单号：" + order.optString("billid"), 12,
                    MUTED, false);
            billid.setId(R.id.hoplink_order_number);
            billid.setPadding(0, dp(10), 0, 0);
            // Selectable so the user can copy the order number.
            billid.setTextIsSelectable(true);
            card.addView(billid, new LayoutParams(-1, -2));
            gap(20);
            body.addView(text(waiting ? "无需在客户端支付。请联系管理员核实收款，开通结果以后台实际处理为准。" :
                    active ? "返回首页后即可使用对应会员功能。" :
                            "订单状态以后台实际处理为准。", 13, MUTED, false),
                    new LayoutParams(-1, -2));
            gap(22);
            // One primary button is chosen by state: pending and processing get refresh, labelled
            // as querying while busy; paid goes home; cancelled and unknown states go back. For
            // example, processing with busy true gives a disabled button showing the querying
            // label.
            button(waiting || processing ?
                            (busy ? "正在查询…" : "刷新订单状态") :
                            active ? "返回首页" : "返回会员选择",
                    waiting || processing ?
                            R.id.hoplink_order_refresh : R.id.hoplink_order_done,
                    waiting || processing ? refresh : active ? home : back,
                    !busy, true);
            // Cancelling is offered only while the order is pending.
            if (waiting) {
                gap(10);
                button("取消订单", R.id.hoplink_order_cancel, cancel, !busy, false);
            }
            gap(10);
            button("联系在线客服", R.id.hoplink_order_support, support,
                    !busy, false);
        }
    }

}
