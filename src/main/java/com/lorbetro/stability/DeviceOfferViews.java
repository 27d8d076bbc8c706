/*
 * Provides a banner that advertises a time-limited discount for new devices. It starts hidden.
 * bind shows it only while the DeviceOffer is active and writes the countdown text, so the
 * countdown advances only when bind is called again.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DeviceOfferViews {
    /**
     * ARGB colors: a pale fill for the banner background and the accent color for its mark and
     * title.
     */
    static final int SOFT = 0xfffff0e4;
    static final int ACCENT = 0xffc94a12;

    public static final class Banner extends LinearLayout {
        private final TextView detail;

        public Banner(Context context) {
            this(context, null);
        }

        public Banner(Context context, AttributeSet attributes) {
            super(context, attributes);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), dp(10), dp(12), dp(10));
            setBackground(ClientUi.border(context, SOFT, 15, 0xffffd8ba));
            setMinimumHeight(dp(60));
            setVisibility(GONE);
            TextView mark = ClientUi.text(context, "7折", 24, ACCENT, true);
            mark.setGravity(Gravity.CENTER);
            // Decorative; the banner's content description carries the full text.
            mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(mark, new LayoutParams(dp(50), LayoutParams.WRAP_CONTENT));
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(VERTICAL);
            LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            textParams.leftMargin = dp(10);
            addView(copy, textParams);
            TextView title = ClientUi.text(context, "新设备限时礼遇", 14, ACCENT, true);
            title.setMaxLines(2);
            copy.addView(title, new LayoutParams(-1, -2));
            detail = ClientUi.text(context, "", 11, 0xff935332, false);
            detail.setMaxLines(2);
            LayoutParams detailParams = new LayoutParams(-1, -2);
            detailParams.topMargin = dp(3);
            copy.addView(detail, detailParams);
            // The banner takes focus as a single unit, and its children are blocked from focus so
            // it is read and clicked as one control.
            setFocusable(true);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            PressFeedback.apply(this);
        }

        private int dp(int value) { return ClientUi.dp(getContext(), value); }

        /**
         * Passing null removes the listener and makes the banner neither clickable nor focusable.
         */
        void action(Runnable action) {
            setOnClickListener(action == null ? null : unused -> action.run());
            setClickable(action != null);
            setFocusable(action != null);
        }

        void bind(DeviceOffer offer) {
            // This must be the same clock as the nowElapsed given to DeviceOffer's constructor, or
            // the countdown will be shifted.
            long now = SystemClock.elapsedRealtime();
            boolean active = offer.active(now);
            setVisibility(active ? VISIBLE : GONE);
            if (!active) return;
            String text = "开通 / 续费享 7 折 · 剩余 " + offer.countdown(now);
            // The text is set only when the countdown string changed, so repeated binds within the
            // same second change nothing.
            if (!TextUtils.equals(detail.getText(), text)) detail.setText(text);
            // The content description repeats the title and countdown, because the mark is hidden
            // from accessibility and descendants cannot take focus.
            setContentDescription("新设备限时礼遇，" + text);
        }
    }
}
