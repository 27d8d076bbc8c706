/*
 * Builds a membership purchase screen entirely in code and rebuilds its contents from a membership
 * JSON object on each bind. Page creates fixed chrome once: a toolbar with back and support
 * controls, an offer banner, a scrolling body and a footer. Each bind call clears the body and
 * footer and refills them. The body gets two tier header cards side by side and, below them, two
 * columns of checkable plan rows. The footer gets the total, a summary, a call-to-action button
 * and a footnote. Taps go back to the caller through the Runnables and Selection given to
 * actions(), and the page never changes its own selection, so the caller rebinds with a new sid to
 * show a choice. The offer passed to bind is stored in currentOffer first and read again when the
 * footer is built.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchaseViews {
    /**
     * ARGB colours shared by every view in the page: text, secondary text, borders and dividers,
     * page background and accent.
     */
    private static final int INK = 0xff17212f, MUTED = 0xff6b7b8a, LINE = 0xffe9eef3,
            CANVAS = 0xfffafcfe, PRIMARY = 0xff087ea4, ICE = 0xffeaf3f8;

    /**
     * Never instantiated; the class only groups the nested views.
     */
    private PurchaseViews() {
    }

    /**
     * Receives the tier ("standard" or "platinum") and sid of a tapped plan row; the caller is
     * expected to rebind with that sid for the row to appear checked.
     */
    interface Selection {
        void choose(String tier, String sid);
    }

    /**
     * Radio indicator drawn by hand, with its checked state fixed at construction, so a change of
     * selection needs a new instance, which bind provides by rebuilding. It is hidden from
     * accessibility because the enclosing PlanRow reports the checked state.
     */
    private static final class Radio extends View {
        private final boolean checked;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Radio(Context context, boolean checked) {
            super(context);
            this.checked = checked;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Radius is half the smaller side minus 1dp so the 1.5dp stroke, centred on the
            // circle, stays inside the bounds: a 16dp view gives centre 8dp and radius 7dp, and
            // the stroke reaches out to 7.75dp.
            float centerX = getWidth() / 2f, centerY = getHeight() / 2f,
                    radius = Math.min(centerX, centerY) - ClientUi.dp(getContext(), 1);
            // Style is reset on every draw because a checked draw leaves the shared paint in FILL
            // mode.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ClientUi.dp(getContext(), 1.5f));
            paint.setColor(checked ? PRIMARY : 0xffc8d3dc);
            canvas.drawCircle(centerX, centerY, radius, paint);
            // Only a checked radio gets the filled inner dot at half the outer radius, drawn in
            // the same accent colour.
            if (checked) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, radius * 0.5f, paint);
            }
        }
    }

    /**
     * Plan row that presents itself to accessibility services as a radio button, with its checked
     * state taken from the View's selected flag that planColumn sets.
     */
    public static final class PlanRow extends LinearLayout {
        public PlanRow(Context context) {
            super(context);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return "android.widget.RadioButton";
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setCheckable(true);
            // Screen readers therefore report the selection that bind applied through setSelected,
            // not any separate checked field.
            info.setChecked(isSelected());
        }
    }

    /** Membership purchase page: plan columns for both tiers and a checkout footer. */
    public static final class Page extends LinearLayout {
        /**
         * Set by actions(). back and support are null-checked at click time, while retry, proceed
         * and selectPlan are run directly, so actions must supply them before the related controls
         * can be tapped.
         */
        private Runnable back, support, retry, proceed;
        private final Toolbar toolbar;
        private final ScrollView scroll;
        private final LinearLayout body;
        private final DeviceOfferViews.Banner offerBanner;
        /**
         * Replaced by offer() on every bind; checkout reads it to decide whether the offer styling
         * applies to the footer.
         */
        private DeviceOffer currentOffer = new DeviceOffer(null, 0L);
        private final LinearLayout footer;
        private Selection selectPlan;

        /**
         * Builds the permanent chrome in order: toolbar, divider, banner, scroll with body,
         * divider, footer. Body and footer stay empty until bind, and the layout direction is
         * forced left-to-right so the standard column always sits on the left.
         */
        public Page(Context context, AttributeSet attributes) {
            super(context, attributes);
            setOrientation(VERTICAL);
            setBackgroundColor(CANVAS);
            setLayoutDirection(LAYOUT_DIRECTION_LTR);

            toolbar = new Toolbar(context);
            toolbar.setPadding(0, dp(35), 0, 0);
            toolbar.setBackgroundColor(CANVAS);
            FrameLayout bar = new FrameLayout(context);
            // A custom 56dp bar inside the Toolbar carries the title and both buttons; actions()
            // removes the Toolbar's own title, icon and insets so the bar spans the full width.
            toolbar.addView(bar, new Toolbar.LayoutParams(-1, dp(56)));
            addView(toolbar, new LayoutParams(-1, -2));
            TextView title = text("选择会员", 20, INK, true);
            title.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= 28) {
                title.setAccessibilityHeading(true);
            }
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -1);
            // 56dp side margins equal the 48dp buttons plus their 8dp margins, keeping the centred
            // title clear of both buttons.
            titleParams.setMargins(dp(56), 0, dp(56), 0);
            bar.addView(title, titleParams);
            ImageButton backButton = new ImageButton(context);
            backButton.setId(R.id.hoplink_purchase_back);
            backButton.setImageResource(R.drawable.hoplink_back);
            backButton.setBackground(null);
            backButton.setPadding(dp(12), dp(12), dp(12), dp(12));
            backButton.setContentDescription("返回");
            // The click handler reads the back field when tapped, so callbacks set later by
            // actions() take effect without rebuilding the button.
            action(backButton, () -> {
                if (back != null) {
                    back.run();
                }
            });
            FrameLayout.LayoutParams backParams =
                    new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL);
            backParams.leftMargin = dp(8);
            bar.addView(backButton, backParams);
            TextView supportButton = text("客服", 13, PRIMARY, true);
            supportButton.setId(R.id.hoplink_purchase_support);
            supportButton.setGravity(Gravity.CENTER);
            supportButton.setContentDescription("联系在线客服");
            action(supportButton, () -> {
                if (support != null) {
                    support.run();
                }
            });
            FrameLayout.LayoutParams supportParams =
                    new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
            supportParams.rightMargin = dp(8);
            bar.addView(supportButton, supportParams);
            // Divider under the toolbar; the one added before the footer lands between the scroll
            // area and the footer.
            divider(this);

            offerBanner = new DeviceOfferViews.Banner(context);
            LayoutParams bannerParams = new LayoutParams(-1, -2);
            bannerParams.setMargins(dp(16), dp(10), dp(16), 0);
            addView(offerBanner, bannerParams);

            scroll = new ScrollView(context);
            scroll.setId(R.id.hoplink_purchase_scroll);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            // Zero height with weight 1 makes the scroll area take all the space left between the
            // banner and the footer, which keeps the footer pinned at the bottom.
            addView(scroll, new LayoutParams(-1, 0, 1));
            body = column();
            body.setPadding(dp(16), dp(8), dp(16), dp(4));
            scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

            footer = column();
            footer.setBackgroundColor(0xffffffff);
            footer.setPadding(dp(18), dp(12), dp(18), dp(10));
            divider(this);
            addView(footer, new LayoutParams(-1, -2));
        }

        /**
         * Stores the callbacks and clears the Toolbar's default navigation icon, title and
         * start/end insets. On API 24 and later it also clears the extra inset used after a
         * navigation icon, so the custom bar is not pushed inward.
         */
        void actions(Runnable back, Runnable support, Runnable retry, Runnable proceed, Selection selectPlan) {
            this.back = back;
            this.support = support;
            this.retry = retry;
            this.proceed = proceed;
            this.selectPlan = selectPlan;
            toolbar.setNavigationIcon(null);
            toolbar.setTitle("");
            toolbar.setContentInsetsRelative(0, 0);
            if (Build.VERSION.SDK_INT >= 24) {
                toolbar.setContentInsetStartWithNavigation(0);
            }
        }

        private int dp(float value) {
            return ClientUi.dp(getContext(), value);
        }

        private TextView text(String value, float sp, int color, boolean bold) {
            return ClientUi.text(getContext(), value, sp, color, bold);
        }

        private LinearLayout column() {
            LinearLayout view = new LinearLayout(getContext());
            view.setOrientation(VERTICAL);
            return view;
        }

        private LinearLayout horizontal() {
            LinearLayout view = new LinearLayout(getContext());
            view.setOrientation(HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            return view;
        }

        /**
         * One-dp full-width rule in the border colour, skipped by accessibility.
         */
        private void divider(LinearLayout parent) {
            View view = new View(getContext());
            view.setBackgroundColor(LINE);
            view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            parent.addView(view, new LayoutParams(-1, dp(1)));
        }

        /**
         * Invisible 1px-wide spacer of the given dp height; gap(parent, 0) adds a zero-height
         * child.
         */
        private void gap(LinearLayout parent, int size) {
            View view = new View(getContext());
            view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            parent.addView(view, new LayoutParams(1, dp(size)));
        }

        /**
         * Every interactive element goes through here, so each one is focusable and gets the same
         * press feedback.
         */
        private void action(View view, Runnable runnable) {
            view.setFocusable(true);
            view.setOnClickListener(value -> runnable.run());
            PressFeedback.apply(view);
        }

        /**
         * Accent-coloured text button with a 44dp minimum touch height.
         */
        private TextView smallButton(String value, Runnable runnable) {
            TextView view = text(value, 13, PRIMARY, true);
            view.setGravity(Gravity.CENTER);
            view.setMinHeight(dp(44));
            action(view, runnable);
            return view;
        }

        /**
         * bind calls this first so the banner and the footer's offer check see the same
         * DeviceOffer.
         */
        void offer(DeviceOffer value) {
            currentOffer = value;
            offerBanner.bind(value);
        }

        /**
         * Convenience overload that builds the offer from the "new_device_offer" object,
         * timestamped with elapsedRealtime; membership must be non-null because it is read
         * directly.
         */
        void bind(
                JSONObject membership,
                String currentTier,
                String selectedSid,
                boolean platinumReadOnly,
                boolean loading,
                boolean refreshFailed
        ) {
            bind(
                    membership,
                    currentTier,
                    selectedSid,
                    platinumReadOnly,
                    loading,
                    refreshFailed,
                    new DeviceOffer(
                            membership.optJSONObject("new_device_offer"),
                            SystemClock.elapsedRealtime()
                    )
            );
        }

        /**
         * Rebuilds everything below the banner from m. currentTier must be non-null because equals
         * is called on it.
         */
        void bind(
                JSONObject m,
                String currentTier,
                String selectedSid,
                boolean platinumReadOnly,
                boolean loading,
                boolean refreshFailed,
                DeviceOffer offer
        ) {
            offer(offer);
            // The scroll offset is captured before the children are removed, because clearing the
            // body shrinks the content and can reset the scroll position.
            int restoredScroll = scroll.getScrollY();
            body.removeAllViews();
            footer.removeAllViews();
            List<MembershipCatalog.Item> standardItems = MembershipCatalog.items(m, "standard");
            List<MembershipCatalog.Item> platinumItems = MembershipCatalog.items(m, "platinum");
            // The selection is looked up only in the current tier's list, so a sid belonging to
            // the other tier cannot mark a row in this column.
            MembershipCatalog.Item selected = MembershipCatalog.selected(
                    currentTier.equals("platinum") ? platinumItems : standardItems, selectedSid);
            // creditMode becomes true when any plan in either tier has a positive credit_used.
            // Both columns receive it so every row uses the taller 84dp minimum and the two
            // columns stay level.
            boolean eligibleCredit = false;
            for (MembershipCatalog.Item item : standardItems) {
                if (item.pricing() != null && item.pricing().optLong("credit_used") > 0) {
                    eligibleCredit = true;
                }
            }
            for (MembershipCatalog.Item item : platinumItems) {
                if (item.pricing() != null && item.pricing().optLong("credit_used") > 0) {
                    eligibleCredit = true;
                }
            }
            final boolean creditMode = eligibleCredit;

            LinearLayout columns = horizontal();
            columns.setGravity(Gravity.TOP);
            body.addView(columns, new LayoutParams(-1, -2));
            // The header cards use match-parent height inside this row, so both stretch to the
            // taller card.
            header(columns, m, "standard", currentTier, selected, standardItems);
            header(columns, m, "platinum", currentTier, selected, platinumItems);
            gap(body, 10);
            LinearLayout plans = horizontal();
            plans.setGravity(Gravity.TOP);
            plans.setId(R.id.hoplink_purchase_grid);
            body.addView(plans, new LayoutParams(-1, -2));
            // Only the standard column can be read-only; the platinum column always receives
            // false.
            planColumn(
                    plans,
                    m,
                    "standard",
                    currentTier,
                    selected,
                    standardItems,
                    platinumReadOnly,
                    creditMode
            );
            planColumn(plans, m, "platinum", currentTier, selected, platinumItems,
                    false, creditMode);

            // The note is chosen in priority order: loading first, then the load failure, then the
            // still-preparing text. With loading and refreshFailed both true, the loading text is
            // shown.
            if (standardItems.isEmpty() && platinumItems.isEmpty()) {
                TextView note = text(
                        loading
                                ? "正在加载套餐…"
                                : refreshFailed
                                        ? "套餐加载失败，请重试"
                                        : "套餐准备中，请稍后再来",
                        14,
                        MUTED,
                        false
                );
                note.setGravity(Gravity.CENTER);
                note.setPadding(dp(12), dp(20), dp(12), dp(16));
                body.addView(note, new LayoutParams(-1, -2));
            }
            // The retry button appears after any failed refresh, even when plans are present, and
            // also when loading has ended with both lists empty.
            if (refreshFailed || (!loading && standardItems.isEmpty() && platinumItems.isEmpty())) {
                body.addView(smallButton("重新加载套餐", () -> retry.run()),
                        new LayoutParams(-1, dp(44)));
            }
            // The activity-scope note depends on the offer being active at this bind; it is not
            // re-evaluated until the next bind.
            if (offer.active(SystemClock.elapsedRealtime())) {
                TextView scope = text(
                        "活动与其他折扣择优使用；抵扣与余额按订单明细结算。",
                        10,
                        MUTED,
                        false
                );
                scope.setPadding(dp(3), dp(6), dp(3), dp(6));
                body.addView(scope, new LayoutParams(-1, -2));
            }
            // The purchase is blocked only when the standard tier is current under a read-only
            // platinum membership; with platinum current, the footer stays usable.
            checkout(
                    m,
                    currentTier,
                    selected,
                    platinumReadOnly && currentTier.equals("standard"),
                    loading,
                    refreshFailed
            );
            // Posted so the saved offset is applied after the rebuilt body has been laid out and
            // can scroll that far.
            scroll.post(() -> scroll.scrollTo(0, restoredScroll));
        }

        /**
         * Zero width with weight 1 splits the row evenly, and the 5dp margin on each inner side
         * leaves 10dp between the columns.
         */
        private LayoutParams columnParams(String tier, int height) {
            LayoutParams params = new LayoutParams(0, height, 1);
            if (tier.equals("standard")) {
                params.rightMargin = dp(5);
            } else {
                params.leftMargin = dp(5);
            }
            return params;
        }

        /**
         * Only shortens the visible text; header() keeps the full feature text as the content
         * description.
         */
        private String shortFeature(String value) {
            return value
                    .replace("自动匹配可用线路", "自动匹配线路")
                    .replace("多平台共享会员时长", "多平台共享时长")
                    .replace("手动选择国家和地区", "手动选择地区")
                    .replace("全局代理模式", "全局代理");
        }

        /**
         * Collects the non-empty strings from membership.<tier>.features, in order; a missing tier
         * object or array gives an empty list.
         */
        private List<String> features(JSONObject membership, String tier) {
            List<String> values = new ArrayList<>();
            JSONObject source = membership.optJSONObject(tier);
            JSONArray features = source == null ? null : source.optJSONArray("features");
            if (features != null) {
                for (int i = 0; i < features.length(); i++) {
                    if (!features.optString(i).isEmpty()) {
                        values.add(features.optString(i));
                    }
                }
            }
            return values;
        }

        /**
         * Builds one tier card with its name, device and traffic limits, and feature list, added
         * to the shared header row.
         */
        private void header(
                LinearLayout parent,
                JSONObject membership,
                String tier,
                String currentTier,
                MembershipCatalog.Item selected,
                List<MembershipCatalog.Item> items
        ) {
            boolean platinum = tier.equals("platinum");
            LinearLayout card = column();
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackground(ClientUi.border(
                    getContext(),
                    0xffffffff,
                    15,
                    LINE
            ));
            parent.addView(card, columnParams(tier, -1));
            TextView name = text(platinum ? "铂金会员" : "青铜会员", 17, INK, true);
            name.setId(platinum ? R.id.hoplink_purchase_platinum : R.id.hoplink_purchase_standard);
            // The card name is marked selected only for the tier that is currently chosen.
            name.setSelected(tier.equals(currentTier));
            if (Build.VERSION.SDK_INT >= 28) {
                name.setAccessibilityHeading(true);
            }
            card.addView(name, new LayoutParams(-1, -2));

            gap(card, 5);
            // For the other tier, or when nothing is selected, the limits come from
            // MembershipCatalog's pick for an empty sid; if that pick is null, the limit line
            // stays empty.
            if (!tier.equals(currentTier) || selected == null) {
                selected = MembershipCatalog.selected(items, "");
            }
            List<String> limitParts = new ArrayList<>();
            if (selected != null) {
                // For example, device_limit 3 with quota_unlimited true produces "3 台设备 · 不限流量",
                // and a device_limit of 0 leaves out the device part.
                int devices = selected.source.optInt("device_limit");
                if (devices > 0) {
                    limitParts.add(devices + " 台设备");
                }
                if (selected.source.optBoolean("quota_unlimited")) {
                    limitParts.add("不限流量");
                }
            }
            TextView limitLine = text(TextUtils.join(" · ", limitParts), 11, MUTED, false);
            limitLine.setId(platinum ? R.id.hoplink_purchase_platinum_limits
                    : R.id.hoplink_purchase_limits);
            card.addView(limitLine, new LayoutParams(-1, -2));

            gap(card, 8);
            List<String> tierFeatures = features(membership, tier);
            List<String> bronzeFeatures = features(membership, "standard");
            // When platinum lists every standard feature, the list is replaced by a summary entry
            // followed by only the extra features: standard [A, B] and platinum [A, B, C] gives
            // [summary, C]. If even one standard feature is missing from platinum, the full list
            // is shown.
            if (platinum && !bronzeFeatures.isEmpty() && tierFeatures.containsAll(bronzeFeatures)) {
                List<String> displayed = new ArrayList<>();
                displayed.add("青铜全部权益");
                for (String feature : tierFeatures) {
                    if (!bronzeFeatures.contains(feature)) {
                        displayed.add(feature);
                    }
                }
                tierFeatures = displayed;
            }
            // A placeholder line keeps the card from being empty when no features are provided.
            if (tierFeatures.isEmpty()) {
                tierFeatures = Arrays.asList("权益信息待同步");
            }
            for (String feature : tierFeatures) {
                LinearLayout row = horizontal();
                row.setPadding(0, dp(1), 0, dp(1));
                row.addView(new ClientUi.Icon(getContext(), "check", PRIMARY),
                        new LinearLayout.LayoutParams(dp(13), dp(13)));
                TextView text = text(shortFeature(feature), 12, INK, false);
                text.setContentDescription(feature);
                LinearLayout.LayoutParams textParams =
                        new LinearLayout.LayoutParams(0, -2, 1);
                textParams.leftMargin = dp(4);
                row.addView(text, textParams);
                card.addView(row, new LayoutParams(-1, -2));
            }
        }

        /**
         * Adds one PlanRow per item to a new column. Each row's look, label, price lines and
         * accessibility text depend on credit, offer, selection and read-only state.
         */
        private void planColumn(
                LinearLayout parent,
                JSONObject membership,
                String tier,
                String currentTier,
                MembershipCatalog.Item selected,
                List<MembershipCatalog.Item> items,
                boolean platinumReadOnly,
                boolean creditMode
        ) {
            LinearLayout column = column();
            parent.addView(column, columnParams(tier, -2));
            for (MembershipCatalog.Item item : items) {
                boolean discounted;
                {
                    // discounted means a credit was applied (credit_used > 0); offerDiscounted,
                    // from the next line, is a separate flag, and a row can carry both.
                    discounted = item.pricing() != null && item.pricing().optLong("credit_used") > 0;
                }
                boolean offerDiscounted = item.offerApplied();
                // A row is checked only when it is not read-only, its column is the current tier
                // and its sid matches the resolved selection.
                boolean sameCurrent = !platinumReadOnly && tier.equals(currentTier)
                        && selected != null && selected.sid.equals(item.sid);
                final boolean defaultSelected = sameCurrent;
                PlanRow row = new PlanRow(getContext());
                row.setTag(item.sid);
                row.setSelected(defaultSelected);
                row.setOrientation(VERTICAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Credit rows get tighter vertical padding because they carry an extra credit
                // line.
                int topPadding = discounted ? dp(3) : dp(6);
                int bottomPadding = discounted ? dp(3) : dp(6);
                row.setPadding(dp(12), topPadding, dp(12), bottomPadding);
                // The minimum height is 84dp for a credit row, or for any row when creditMode or
                // an offer applies; otherwise it is 76dp.
                row.setMinimumHeight(dp(discounted ? 84 : (creditMode || offerDiscounted ? 84 : 76)));
                GradientDrawable background = ClientUi.border(
                        getContext(),
                        defaultSelected ? 0xfff0f8fb : 0xffffffff,
                        14,
                        defaultSelected ? PRIMARY : LINE
                );
                // The stroke is set again so a selected row gets a 1.5dp accent border and the
                // others a 1dp border, whatever ClientUi.border set.
                background.setStroke(dp(defaultSelected ? 1.5f : 1f), defaultSelected ? PRIMARY : LINE);
                row.setBackground(background);
                LinearLayout header = horizontal();
                TextView label = text(item.title, 14, INK, true);
                // The offer badge is shown only on offer rows without a credit; credit rows show
                // the credit breakdown instead.
                if (offerDiscounted && !discounted) {
                    TextView badge = text("7折", 10, 0xffc94a12, true);
                    badge.setPadding(dp(4), dp(1), dp(4), dp(1));
                    badge.setBackground(ClientUi.shape(
                            getContext(),
                            0xfffff0e4,
                            5
                    ));
                    LinearLayout.LayoutParams badgeParams =
                            new LinearLayout.LayoutParams(-2, -2);
                    badgeParams.rightMargin = dp(4);
                    header.addView(badge, badgeParams);
                }
                if (discounted) {
                    // For a title "Plan" and 365 days, the label becomes "Plan · 365天". The span
                    // runs from index 4 to the end, so the suffix is drawn in the secondary colour
                    // at 0.7857 of 14sp, about 11sp.
                    String fullLabel = item.title + " · " + item.days + "天";
                    SpannableString marked = new SpannableString(fullLabel);
                    marked.setSpan(new RelativeSizeSpan(0.78571427f), item.title.length(),
                            fullLabel.length(), 0);
                    marked.setSpan(new ForegroundColorSpan(MUTED), item.title.length(),
                            fullLabel.length(), 0);
                    label.setText(marked);
                    label.setSingleLine(false);
                    label.setMaxLines(2);
                    label.setIncludeFontPadding(false);
                }
                header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                header.addView(new Radio(getContext(), defaultSelected),
                        new LinearLayout.LayoutParams(dp(16), dp(16)));
                row.addView(header, new LayoutParams(-1, -2));
                gap(row, discounted ? 0 : 3);
                // Price colour precedence: read-only black overrides everything, then the offer
                // colour, then the accent for the selected row, then the normal text colour.
                TextView price = text(
                        MembershipCatalog.money(membership, item.payable()),
                        21,
                        platinumReadOnly ? 0xff000000 : (offerDiscounted ? 0xffc94a12 : (defaultSelected ? PRIMARY : INK)),
                        true
                );
                // Credit rows put a small label before the price on one line, with baseline
                // alignment and font padding turned off to keep the row compact.
                if (discounted) {
                    price.setIncludeFontPadding(false);
                    LinearLayout priceLine = horizontal();
                    priceLine.setBaselineAligned(false);
                    TextView priceLabel = text("应付", 11, MUTED, false);
                    priceLabel.setIncludeFontPadding(false);
                    LinearLayout.LayoutParams labelParams =
                            new LinearLayout.LayoutParams(-2, -2);
                    labelParams.rightMargin = dp(4);
                    priceLine.addView(priceLabel, labelParams);
                    priceLine.addView(price, new LinearLayout.LayoutParams(-2, -2));
                    row.addView(priceLine, new LayoutParams(-1, -2));
                } else {
                    row.addView(price, new LayoutParams(-1, -2));
                }
                gap(row, discounted ? 1 : 2);
                String meta;
                // Offer and credit rows both show the original amount from pricing, divided by
                // 100.0, so an original_amount of 1999 is shown as money(membership, 19.99).
                if (offerDiscounted) {
                    meta = "原价 " + MembershipCatalog.money(
                            membership,
                            item.pricing().optLong("original_amount") / 100.0
                    );
                } else if (discounted) {
                    meta = "原价 " + MembershipCatalog.money(
                            membership,
                            item.pricing().optLong("original_amount") / 100.0
                    );
                } else {
                    // Other rows show the original price and days for upgrades. Otherwise they
                    // show the days plus a monthly rate when months > 1: price 60 over 12 months
                    // passes 5.0 to money().
                    meta = item.upgrade()
                            ? "原价 " + MembershipCatalog.money(membership, item.price)
                            + " · " + item.days + " 天"
                            : item.days + " 天" + (item.months > 1
                            ? " · " + MembershipCatalog.money(
                            membership,
                            item.price / item.months
                    ) + "/月"
                            : "");
                }
                TextView detail = text(meta, discounted ? 10 : 11, MUTED, false);
                // The strike-through applies only to offer rows; credit rows keep the original
                // price readable.
                if (offerDiscounted) {
                    detail.setPaintFlags(detail.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                if (discounted) {
                    detail.setIncludeFontPadding(false);
                    row.addView(detail, new LayoutParams(-1, -2));
                    TextView credit = text(
                            "抵扣 " + MembershipCatalog.money(
                                    membership,
                                    item.pricing().optLong("credit_used") / 100.0
                            ),
                            10,
                            PRIMARY,
                            true
                    );
                    credit.setIncludeFontPadding(false);
                    row.addView(credit, new LayoutParams(-1, -2));
                } else {
                    row.addView(detail, new LayoutParams(-1, -2));
                }
                String tierName = tier.equals("platinum") ? "铂金会员" : "青铜会员";
                // The spoken description is built from tier, title, days, currency (defaulting to
                // USD) and the payable amount. The amount is formatted with Locale.US, so 12.5
                // always reads "12.50" with a period. Offer, upgrade, credit, and then read-only
                // or selected clauses are appended.
                String value = tierName + "，" + item.title + "，" + item.days + " 天，总价 "
                        + membership.optString("currency", "USD") + " "
                        + String.format(Locale.US, "%.2f", item.payable())
                        + (offerDiscounted ? "，新设备限时7折，原价 "
                        + MembershipCatalog.money(membership, item.price) : "")
                        + (item.upgrade() ? "，升级补差，原价 "
                        + MembershipCatalog.money(membership, item.price) : "")
                        + (discounted ? "，抵扣 " + MembershipCatalog.money(
                        membership,
                        item.pricing().optLong("credit_used") / 100.0
                ) + "，应付 " + MembershipCatalog.money(membership, item.payable()) : "")
                        + (platinumReadOnly ? "，铂金有效期内不可购买" : defaultSelected ? "，已选择" : "");
                row.setContentDescription(value);
                // Only rows that are not read-only and have no purchase_error accept taps.
                // Disabled rows with a purchase error are dimmed to 0.7, while read-only rows keep
                // full opacity.
                if (!platinumReadOnly && item.source.optString("purchase_error").isEmpty()) {
                    // The tap only reports the tier and sid; nothing changes on screen until the
                    // caller rebinds.
                    action(row, () -> selectPlan.choose(tier, item.sid));
                } else {
                    row.setEnabled(false);
                    row.setClickable(false);
                    row.setFocusable(false);
                    if (!platinumReadOnly) {
                        row.setAlpha(0.7f);
                    }
                }
                column.addView(row, new LayoutParams(-1, -2));
                // Rows are compared by reference with the last item, so the 6dp gap goes between
                // rows and never after the last one.
                if (item != items.get(items.size() - 1)) {
                    gap(column, 6);
                }
            }
        }

        /**
         * Rebuilds the footer row and footnote. platinumActive is true when a platinum membership
         * blocks buying the standard tier.
         */
        private void checkout(
                JSONObject membership,
                String tier,
                MembershipCatalog.Item selected,
                boolean platinumActive,
                boolean loading,
                boolean refreshFailed
        ) {
            JSONObject pending = membership.optJSONObject("pending_order");
            boolean manual = membership.optBoolean("manual_orders_enabled");
            String purchaseError = selected == null ? "" : selected.source.optString("purchase_error");
            // A selection is purchasable only when it exists, is not blocked by platinum and
            // carries no purchase_error.
            boolean purchasable = selected != null && !platinumActive && purchaseError.isEmpty();
            // A pending manual order is replaced by a new one only when the selection can be purchased.
            boolean createOrder = pending == null || (purchasable
                    && pending.optString("state").equals("pending")
                    && pending.optBoolean("manual", true));
            // The offer styling needs the selected plan to carry the offer, the stored offer to be
            // active right now, and no platinum block. It drives the total colour, button colour,
            // button label and footnote.
            boolean dealActive = selected != null && selected.offerApplied()
                    && currentOffer.active(SystemClock.elapsedRealtime())
                    && !platinumActive;

            LinearLayout order = horizontal();
            LinearLayout info = column();
            TextView total = text(
                    selected == null ? "—" : MembershipCatalog.money(membership, selected.payable()),
                    26,
                    dealActive ? 0xffc94a12 : INK,
                    true
            );
            // createOrder is true whenever pending is null, so in this branch a pending order
            // always exists. The pending amount is divided by 100.0, so an amount of 2599 is shown
            // as money(membership, 25.99).
            if (!createOrder) {
                total.setText(MembershipCatalog.money(membership, pending.optLong("amount") / 100.0));
            }
            total.setId(R.id.hoplink_purchase_total);
            info.addView(total);
            gap(info, 4);
            TextView summary = text(
                    selected == null
                            ? "请选择会员时长"
                            : (tier.equals("platinum") ? "铂金" : "青铜") + " · " + selected.title,
                    12,
                    MUTED,
                    false
            );
            if (!createOrder) {
                summary.setText("待支付 · " + pending.optString("name"));
            }
            summary.setId(R.id.hoplink_purchase_summary);
            info.addView(summary);
            order.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

            // Label precedence: updating, then viewing the pending order, then blocked by
            // platinum, then submitting a manual order (offer variant when the offer applies),
            // else continue.
            TextView cta = text(
                    loading
                            ? "正在更新…"
                            : !createOrder
                                    ? "查看订单"
                                    : platinumActive
                                            ? "暂不可购买"
                                            : manual
                                                    ? (dealActive ? "7折提交订单" : "提交订单")
                                                    : "继续",
                    16,
                    0xffffffff,
                    true
            );
            cta.setId(R.id.hoplink_purchase_continue);
            cta.setGravity(Gravity.CENTER);
            cta.setBackground(ClientUi.shape(
                    getContext(),
                    dealActive ? 0xffc94a12 : PRIMARY,
                    13
            ));
            // proceed runs in every state, so the caller decides between viewing the pending order
            // and creating or continuing an order.
            action(cta, () -> proceed.run());
            // Enabled only when not loading, the last refresh did not fail, and there is a pending
            // order or a purchasable selection. A pending order with an errored selection still
            // enables the button to view that order.
            cta.setEnabled(!loading && !refreshFailed && (pending != null || purchasable));
            // Disabled buttons are dimmed to 40% opacity.
            cta.setAlpha(cta.isEnabled() ? 1f : 0.4f);
            cta.setContentDescription(
                    !createOrder
                            ? "查看待支付订单"
                            : platinumActive
                                    ? "铂金会员有效期内不可购买青铜会员"
                                    : (pending != null
                                            ? "提交订单，自动替换未支付旧订单"
                                            : "提交所选会员订单，等待后台确认收款并开通")
            );
            order.addView(cta, new LayoutParams(dp(144), dp(50)));
            footer.addView(order, new LayoutParams(-1, -2));

            JSONArray channels = membership.optJSONArray("channels");
            String currency = membership.optString("currency", "USD");
            // Footnote precedence: offer savings, taken from pricing.offer.discount_amount divided
            // by 100.0, when creating a deal order; then the pending-order notice; then the
            // replace notice when an older order exists; then, for non-manual or blocked cases,
            // the platinum notice or the currency note. Last come the upgrade credit breakdown,
            // the manual-confirmation note or the purchase error. For example, currency "EUR" with
            // no channels and manual off gives "EUR 计价 · 支付渠道暂未开放".
            String note = dealActive && createOrder
                    ? "原价 " + MembershipCatalog.money(membership, selected.price)
                    + " · 立省 " + MembershipCatalog.money(
                    membership,
                    selected.pricing().optJSONObject("offer").optLong("discount_amount") / 100.0
            )
                    : !createOrder
                    ? "查看待处理订单"
                    : (pending != null
                            ? "提交后自动替换未支付旧订单"
                            : (!manual || platinumActive
                                    ? (platinumActive
                                            ? "铂金有效期内不可购买青铜会员"
                                            : (currency.equals("USD") ? "以美元计价" : currency + " 计价")
                                            + (channels == null || channels.length() == 0 ? " · 支付渠道暂未开放" : ""))
                                    : (purchaseError.isEmpty()
                                            ? (selected != null && selected.upgrade()
                                                    ? "原价 " + MembershipCatalog.money(membership, selected.price)
                                                    + " · 青铜抵扣 " + MembershipCatalog.money(
                                                    membership,
                                                    selected.pricing().optLong("credit_used") / 100.0
                                            )
                                                    : "无需在线支付 · 等待后台确认收款" )
                                            : purchaseError)));
            // The footnote is centred below the order row with a 10dp top margin.
            TextView footnote = text(note, 11, MUTED, false);
            footnote.setGravity(Gravity.CENTER);
            LayoutParams noteParams = new LayoutParams(-1, -2);
            noteParams.topMargin = dp(10);
            footer.addView(footnote, noteParams);
        }
    }
}
