/*
 * Binds connection-mode, loading and region-row state onto inflated views, and supplies the custom
 * widgets those views use. The static helpers find children by id under a root view and push state
 * into them. They write text only when it has changed, and show hint or status rows only when
 * their text is non-empty. ModeSwitch keeps its checked state under caller control: user toggles
 * go to onModeRequested, and only bind changes what is shown. Scroller turns a downward pull from
 * the top into an onRefresh call unless the loading flag set by loading() is on; ModeOption and
 * Region present as radio buttons to accessibility, and Flag draws a country code as one centered
 * glyph.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public final class LineViews {
    private LineViews() {
    }

    /**
     * Walks the whole subtree depth first, giving PressFeedback to every clickable view, the root
     * included; non-clickable groups are still descended into.
     */
    static void feedback(View view) {
        if (view.isClickable()) {
            PressFeedback.apply(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                feedback(group.getChildAt(index));
            }
        }
    }

    /**
     * ModeSwitch checked means the non-global mode, so global=true leaves it unchecked. When
     * locked, the controls are dimmed to 0.55 alpha and made unresponsive, and PressFeedback is
     * reset on each of the four touch targets. text must not be null, because its emptiness
     * decides whether the hint row is shown.
     */
    static void mode(View view, boolean global, boolean locked, String text) {
        ModeSwitch mode = view.findViewById(R.id.hoplink_mode_switch);
        mode.bind(!global, locked);
        View controls = view.findViewById(R.id.hoplink_mode_controls);
        View touch = view.findViewById(R.id.hoplink_mode_switch_touch);
        controls.setAlpha(locked ? 0.55f : 1f);
        touch.setEnabled(!locked);
        View smartOption = view.findViewById(R.id.ref_smart_stream);
        View globalOption = view.findViewById(R.id.ref_global_speed);
        smartOption.setSelected(!global);
        globalOption.setSelected(global);
        smartOption.setEnabled(!locked);
        globalOption.setEnabled(!locked);
        if (locked) {
            PressFeedback.reset(mode);
            PressFeedback.reset(touch);
            PressFeedback.reset(smartOption);
            PressFeedback.reset(globalOption);
        }
        // The escaped labels name the current mode. State descriptions exist only from API 30, so
        // older devices get just the content description.
        mode.setContentDescription("\u8fde\u63a5\u6a21\u5f0f\uff0c" + (global ? "\u5168\u5c40\u4ee3\u7406" : "\u667a\u80fd\u5206\u6d41"));
        if (Build.VERSION.SDK_INT >= 30) {
            mode.setStateDescription(global ? "\u5168\u5c40\u4ee3\u7406" : "\u667a\u80fd\u5206\u6d41");
        }
        // Only the selected option gets the escaped suffix appended, so the pair always announces
        // exactly one option as selected.
        smartOption.setContentDescription("\u667a\u80fd\u5206\u6d41" + (!global ? "\uff0c\u5df2\u9009\u62e9" : ""));
        globalOption.setContentDescription("\u5168\u5c40\u4ee3\u7406" + (!global ? "" : "\uff0c\u5df2\u9009\u62e9"));
        if (Build.VERSION.SDK_INT >= 30) {
            smartOption.setStateDescription(!global ? "\u5df2\u9009\u62e9" : "\u672a\u9009\u62e9");
            globalOption.setStateDescription(!global ? "\u672a\u9009\u62e9" : "\u5df2\u9009\u62e9");
        }
        text(view, R.id.hoplink_lines_connection_hint, text);
        view.findViewById(R.id.hoplink_lines_connection_hint).setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * While loading, refresh is disabled and dimmed to 0.4, and the Scroller's loading flag is set
     * so that a pull gesture cannot start a second refresh. The status row hides when text is
     * empty, so text must not be null.
     */
    static void loading(View view, boolean loading, String text) {
        View refresh = view.findViewById(R.id.hoplink_lines_refresh);
        refresh.setEnabled(!loading);
        refresh.setAlpha(loading ? 0.4f : 1f);
        if (loading) {
            PressFeedback.reset(refresh);
        }
        ((Scroller) view.findViewById(R.id.hoplink_lines_scroll)).loading = loading;
        refresh.setContentDescription(loading ? "\u6b63\u5728\u5237\u65b0\u5730\u533a\u5217\u8868" : "\u5237\u65b0\u5730\u533a\u5217\u8868");
        text(view, R.id.hoplink_lines_status, text);
        view.findViewById(R.id.hoplink_lines_status).setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Row states combine like this: unavailable rows dim to 0.6 and show only the unavailable
     * badge; available paid rows show the lock and the member badge instead of the checkbox;
     * available free rows show the checkbox, with the badge only when selected. For example,
     * available=true, paid=false and selected=false gives an unchecked checkbox and no badge. When
     * auto is false, code must be non-null, because both countryLabel and Flag read it.
     */
    static void region(
        View row,
        String title,
        String code,
        boolean auto,
        boolean selected,
        boolean available,
        boolean paid
    ) {
        row.setSelected(selected);
        row.setAlpha(available ? 1f : 0.6f);
        text(row, R.id.ref_country_line_name, title);
        String label = auto ? "\u6839\u636e\u5f53\u524d\u7f51\u7edc\u81ea\u52a8\u9009\u62e9\u53ef\u7528\u7ebf\u8def" : countryLabel(code);
        text(row, R.id.hoplink_line_subtitle, label);
        ImageView flag = row.findViewById(R.id.ref_national_flag);
        // Auto rows use the globe resource and a fixed escaped subtitle; other rows draw their
        // code as a Flag.
        if (auto) {
            flag.setImageResource(R.drawable.hoplink_globe);
        } else {
            flag.setImageDrawable(new Flag(code));
        }
        CheckBox check = row.findViewById(R.id.ref_check_current_line);
        check.setChecked(selected);
        check.setVisibility(available && !paid ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.hoplink_line_lock).setVisibility(available && paid ? View.VISIBLE : View.GONE);
        TextView badge = row.findViewById(R.id.hoplink_line_badge);
        badge.setText(!available ? "\u6682\u4e0d\u53ef\u7528" : paid ? "\u94c2\u91d1\u4f1a\u5458" : "\u5df2\u9009\u62e9");
        badge.setVisibility(selected || paid || !available ? View.VISIBLE : View.GONE);
        // The spoken description ends with one escaped suffix, chosen in this order: unavailable,
        // then paid, then selected, and otherwise a prompt to tap.
        row.setContentDescription(title + "\uff0c" + label + (available ? (paid ? "\uff0c\u9700\u94c2\u91d1\u4f1a\u5458" : (selected ? "\uff0c\u5df2\u9009\u62e9" : "\uff0c\u70b9\u6309\u9009\u62e9")) : "\uff0c\u6682\u4e0d\u53ef\u7528"));
        if (Build.VERSION.SDK_INT >= 30) {
            row.setStateDescription(!available ? "\u6682\u4e0d\u53ef\u7528" : (!selected ? "\u672a\u9009\u62e9" : "\u5df2\u9009\u62e9"));
        }
    }

    /**
     * TextUtils.equals compares content, so unchanged text is not set again, which spares a
     * relayout each time state is rebound.
     */
    private static void text(View root, int id, String value) {
        TextView view = root.findViewById(id);
        if (!TextUtils.equals(view.getText(), value)) {
            view.setText(value);
        }
    }

    /**
     * Matching ignores case, and UK and GB give the same name. An unknown code falls back to the
     * upper-cased code plus an escaped suffix, so "nl" gives "NL · " followed by that suffix; an
     * empty code gives a separate escaped label.
     */
    private static String countryLabel(String code) {
        switch (code.toUpperCase(Locale.ROOT)) {
            case "HK":
                return "Hong Kong";
            case "US":
                return "United States";
            case "JP":
                return "Japan";
            case "SG":
                return "Singapore";
            case "TW":
                return "Taiwan";
            case "KR":
                return "South Korea";
            case "GB":
            case "UK":
                return "United Kingdom";
            case "DE":
                return "Germany";
            case "FR":
                return "France";
            case "CA":
                return "Canada";
            case "AU":
                return "Australia";
            default:
                return code.isEmpty() ? "\u624b\u52a8\u9009\u62e9\u7ebf\u8def" : code.toUpperCase(Locale.ROOT) + " \u00b7 \u624b\u52a8\u9009\u62e9";
        }
    }

    /**
     * Reported to accessibility as a radio button whose checked state mirrors isSelected(), which
     * mode() sets on the two options.
     */
    public static final class ModeOption extends TextView {
        public ModeOption(Context context, AttributeSet attributes) {
            super(context, attributes);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return "android.widget.RadioButton";
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setCheckable(true);
            info.setChecked(isSelected());
        }
    }

    /**
     * Detects pull-to-refresh without intercepting scrolling: it only watches events as they pass
     * through dispatchTouchEvent.
     */
    public static final class Scroller extends ScrollView {
        /**
         * Set by LineViews.loading; while it is true, no pull triggers onRefresh.
         */
        boolean loading;
        private boolean fromTop;
        private float downX;
        private float downY;
        public Runnable onRefresh;

        public Scroller(Context context, AttributeSet attributes) {
            super(context, attributes);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // Records whether the gesture began at the very top, so a pull that starts
                // mid-list and scrolls up to the top does not count.
                fromTop = getScrollY() == 0;
            }
            // A pull counts only on release, still at the top, when the finger moved down more
            // than ClientUi.dp(..., 100f) and further down than sideways. If that threshold is 300
            // pixels, a down at y=50 and an up at y=420 with x shifting by 30 gives 370 > 300 and
            // 370 > 30, so it fires.
            boolean pulled = event.getActionMasked() == MotionEvent.ACTION_UP
                && fromTop
                && getScrollY() == 0
                && !loading
                && event.getY() - downY > ClientUi.dp(getContext(), 100f)
                && event.getY() - downY > Math.abs(event.getX() - downX);
            // The pull is judged before super handles the release, and onRefresh runs only
            // afterwards, so the scroll view completes its own handling of the release before the
            // refresh starts.
            boolean handled = super.dispatchTouchEvent(event);
            if (pulled && onRefresh != null) {
                onRefresh.run();
            }
            return handled;
        }
    }

    /**
     * A switch whose visible state is driven only by bind: user toggles are forwarded to
     * onModeRequested as a request, and the shown state stays put until the owner rebinds.
     */
    public static final class ModeSwitch extends Switch {
        public CompoundButton.OnCheckedChangeListener onModeRequested;
        private boolean ready = true;

        public ModeSwitch(Context context, AttributeSet attributes) {
            super(context, attributes);
        }

        /**
         * When the switch is being disabled while still enabled, a synthetic ACTION_CANCEL is
         * first fed to Switch's own touch handling, before setEnabled(false), so a thumb drag in
         * progress is dropped. The state change then goes through super.setChecked, which bypasses
         * the request logic below.
         */
        void bind(boolean checked, boolean disabled) {
            if (disabled && isEnabled()) {
                long time = SystemClock.uptimeMillis();
                MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                super.onTouchEvent(event);
                event.recycle();
            }
            if (isChecked() != checked) {
                super.setChecked(checked);
            }
            setEnabled(!disabled);
        }

        @Override
        public void setChecked(boolean checked) {
            if (!ready) {
                super.setChecked(checked);
                return;
            }
            // A request is raised only if the switch is enabled, the value actually differs and a
            // listener exists; otherwise the toggle is swallowed silently.
            if (isEnabled() && checked != isChecked() && onModeRequested != null) {
                onModeRequested.onCheckedChanged(this, checked);
            }
            // Re-applies the current value, not the requested one, so a tap never flips the switch
            // by itself.
            super.setChecked(isChecked());
        }
    }

    /**
     * A selectable region row: it gets PressFeedback at construction and announces itself as a
     * checkable radio button, checked once region() has marked it selected.
     */
    public static final class Region extends LinearLayout {
        public Region(Context context, AttributeSet attributes) {
            super(context, attributes);
            PressFeedback.apply(this);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return "android.widget.RadioButton";
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setCheckable(true);
            info.setChecked(isSelected());
        }
    }

    /**
     * Draws a code as one text glyph scaled to the drawable's bounds, so its size comes entirely
     * from the bounds the ImageView assigns.
     */
    private static final class Flag extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String value;

        Flag(String code) {
            // Set once here, so an alpha given through setAlpha is kept by draw().
            paint.setColor(0xFF087EA4);
            String country = code.toUpperCase(Locale.ROOT);
            // UK is mapped to GB so that it forms the same letter pair as the GB code.
            if ("UK".equals(country)) {
                country = "GB";
            }
            // Two regional indicator symbols render as the country's flag emoji.
            if (country.matches("[A-Z]{2}")) {
                // Each letter maps to the regional indicator at the same offset from A. For "JP",
                // J is 9 and gives U+1F1EF, and P is 15 and gives U+1F1F5.
                String first = new String(Character.toChars(0x1F1E6 + country.charAt(0) - 'A'));
                String second = new String(Character.toChars(0x1F1E6 + country.charAt(1) - 'A'));
                value = first + second;
            } else {
                // Anything that is not exactly two letters after upper-casing gets a fixed
                // fallback glyph.
                value = "\uD83C\uDF10";
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Text size is 83% of the bounds height, so 48 px bounds give 39.84 px. Ascent is
            // negative, so subtracting half of ascent+descent from the center y puts the glyph's
            // vertical middle on the bounds' center.
            paint.setTextSize(bounds.height() * 0.83f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT, because the glyph never covers the whole of its bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
