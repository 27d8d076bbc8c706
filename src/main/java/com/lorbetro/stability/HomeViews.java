/*
 * Supplies the home-screen widgets: a helper that formats a membership line, a container that
 * sizes each child as a centered square, and a circular connect button. Stage measures its
 * children to one square side, and Connection's own onMeasure then scales its icon slot, spinner
 * and label to that square. Connection turns the VPN state, a phase string and a
 * membership-checking flag into label text, spinner or power icon, accessibility text and an
 * enabled flag. It also fades a shared gradient between two color pairs when it enters or leaves
 * the connected state, and snaps that fade to its end whenever the view is hidden or detached.
 */
package com.lorbetro.stability;

import android.graphics.Color;
import android.view.Gravity;

public final class HomeViews {
    static final int CANVAS = 0xfffafcfe, PRIMARY = 0xff087ea4;
    private HomeViews() {}

    /**
     * Builds a bold name line and, only when rest is non-empty, a second smaller primary-colored
     * line.
     */
    static void bindMembership(android.widget.TextView view, String name, String rest) {
        // For example, name "Gold" with rest "" gives just "Gold", while rest "3" gives "Gold", a
        // newline, then the suffix. rest must be non-null, because isEmpty is called on it.
        String value = name + (rest.isEmpty() ? "" : "\n剩余 " + rest);
        // TextUtils.equals compares characters only, so an unchanged string skips rebuilding the
        // spans and calling setText again.
        if (android.text.TextUtils.equals(view.getText(), value)) return;
        android.text.SpannableString s = new android.text.SpannableString(value);
        s.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, name.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!rest.isEmpty()) {
            // The +1 skips the newline, so both spans start at the suffix and run to the end of
            // the text.
            int start = name.length() + 1;
            s.setSpan(new android.text.style.RelativeSizeSpan(.86f), start, value.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new android.text.style.ForegroundColorSpan(PRIMARY), start, value.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(s);
    }

    /** Lays out its children as centered squares sized from the available space. */
    public static final class Stage extends android.view.ViewGroup {
        public Stage(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
        @Override protected void onMeasure(int w, int h) {
            int width = android.view.View.MeasureSpec.getSize(w);
            int height = android.view.View.MeasureSpec.getSize(h);
            // An UNSPECIFIED height spec can report 0, so a fixed fallback height is used instead.
            // Otherwise the clamp below would force the side to 0.
            if (android.view.View.MeasureSpec.getMode(h) == android.view.View.MeasureSpec.UNSPECIFIED) height = ClientUi.dp(getContext(), 160);
            // Take 58% of the width, capped. For example, a width of 1000 gives 580 unless the cap
            // is smaller.
            int side = Math.min(Math.round(width * .58f), ClientUi.dp(getContext(), 260));
            // Leave ClientUi.dp(16) of height free. A negative result on very short stages is
            // raised to 0.
            side = Math.max(0, Math.min(side, height - ClientUi.dp(getContext(), 16)));
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).measure(
                        android.view.View.MeasureSpec.makeMeasureSpec(side, android.view.View.MeasureSpec.EXACTLY),
                        android.view.View.MeasureSpec.makeMeasureSpec(side, android.view.View.MeasureSpec.EXACTLY));
            // The stage itself takes the full given width and height, not the square's size.
            setMeasuredDimension(width, height);
        }
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                android.view.View child = getChildAt(i);
                int side = child.getMeasuredWidth();
                // For example, a width of 1000 and a side of 580 gives left = 210.
                int left = (getWidth() - side) / 2;
                int vertical = Math.max(0, getHeight() - side);
                // The button sits slightly above center.
                int top = Math.max(0, vertical / 2 - Math.min(ClientUi.dp(getContext(), 24), vertical / 5));
                child.layout(left, top, left + side, top + side);
            }
        }
    }

    public static final class Connection extends android.widget.FrameLayout {
        // 已连接状态的渐变终点。
        private static final int CONNECTED_END = 0xff178cbf;
        /**
         * stack is the vertical column that holds the icon slot and the label.
         */
        private final android.widget.LinearLayout stack;
        /**
         * iconSlot overlays the power icon and the spinner in the same square, so either one can
         * be shown without the label moving.
         */
        private final android.widget.FrameLayout iconSlot;
        private final ClientUi.Icon power;
        private final android.widget.ProgressBar progress;
        private final android.widget.TextView label;
        /**
         * A single gradient instance is shared: installBackground wraps it on each size change,
         * and applyColor recolors it in place.
         */
        private final android.graphics.drawable.GradientDrawable face = new android.graphics.drawable.GradientDrawable();
        // 1 connecting, 2 connected, 3 disconnecting, 4 idle.
        private int state = -1;
        private String phase = "";
        private boolean membershipChecking;
        private android.animation.ValueAnimator colorAnimator;
        /**
         * connectedMix is the blend fraction from 0 (idle colors) to 1 (connected colors) that
         * applyColor reads.
         */
        private float connectedMix;

        public Connection(android.content.Context c, android.util.AttributeSet a) {
            super(c, a);
            setClickable(true);
            setFocusable(true);
            // The polite live region makes screen readers announce changes to the content
            // description, such as the switch to a busy label.
            setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            // Child icons/labels must not become separate targets for TalkBack;
            // this view carries the merged content description.
            setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            face.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            face.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
            // With connectedMix at 0, both gradient stops come out as PRIMARY.
            applyColor();
            // This inset is only a first value: onSizeChanged replaces the background with one
            // inset by 5.5% of the size.
            installBackground(ClientUi.dp(c, 10));
            // Circular outline inset to match the drawn face.
            setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(android.view.View v, android.graphics.Outline o) {
                    // The 5.5% inset is the same one onSizeChanged uses for the face. For example,
                    // a 400-px view gets an inset of 22 px, so the elevation shadow follows the
                    // drawn circle rather than the view's bounds.
                    int inset = Math.round(Math.min(v.getWidth(), v.getHeight()) * .055f);
                    o.setOval(inset, inset, v.getWidth() - inset, v.getHeight() - inset);
                    o.setAlpha(1f);
                }
            });
            setElevation(ClientUi.dp(c, 2));

            stack = new android.widget.LinearLayout(c);
            stack.setOrientation(android.widget.LinearLayout.VERTICAL);
            stack.setGravity(Gravity.CENTER);
            // Hiding the column's subtree keeps the icon and label out of the accessibility tree,
            // so only the merged description on this view is read.
            stack.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            iconSlot = new android.widget.FrameLayout(c);
            power = new ClientUi.Icon(c, "power", Color.WHITE);
            // LayoutParams here resolves to FrameLayout.LayoutParams, and -1 means MATCH_PARENT on
            // both axes.
            iconSlot.addView(power, new LayoutParams(-1, -1));
            progress = new android.widget.ProgressBar(c, null, android.R.attr.progressBarStyleSmall);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
            progress.setVisibility(GONE);
            iconSlot.addView(progress, new LayoutParams(ClientUi.dp(c, 30), ClientUi.dp(c, 30), Gravity.CENTER));
            // The 46 size is provisional; onMeasure resizes the slot to 23% of the button.
            stack.addView(iconSlot, new android.widget.LinearLayout.LayoutParams(ClientUi.dp(c, 46), ClientUi.dp(c, 46)));
            label = ClientUi.text(c, "开启 VPN", 20, Color.WHITE, true);
            label.setId(R.id.ref_tv_show_vpn_state);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            android.widget.LinearLayout.LayoutParams labelParams = new android.widget.LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = ClientUi.dp(c, 13);
            stack.addView(label, labelParams);
            LayoutParams content = new LayoutParams(-1, -2, Gravity.CENTER);
            content.setMargins(ClientUi.dp(c, 16), 0, ClientUi.dp(c, 16), 0);
            addView(stack, content);
            // This first call fills in the label, tag, description and colors before the view is
            // ever shown.
            setConnectionState(VpnState.DISCONNECTED, "idle");
        }

        private void installBackground(int inset) {
            android.graphics.drawable.GradientDrawable mask =
                    new android.graphics.drawable.GradientDrawable();
            mask.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            mask.setColor(Color.WHITE);
            // The translucent white ripple draws over the inset gradient face. The inset white
            // oval mask keeps the ripple inside the same circle.
            setBackground(new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(0x2effffff),
                    new android.graphics.drawable.InsetDrawable(face, inset),
                    new android.graphics.drawable.InsetDrawable(mask, inset)));
        }

        void setConnectionState(int next, String nextPhase) {
            // A null phase is turned into "" so the equals check below and the phase test in
            // updateLabel never hit null.
            if (nextPhase == null) nextPhase = "";
            if (state == next && phase.equals(nextPhase)) return;
            // The state is published as the view's tag. The label is updated before the colors,
            // and updateColors reads the new state to pick its target.
            state = next; phase = nextPhase; updateLabel(); setTag(next); updateColors();
        }

        void setMembershipChecking(boolean checking) {
            if (membershipChecking == checking) return;
            membershipChecking = checking;
            // Only text, spinner and enabled state depend on this flag; colors do not, so
            // updateColors is not called.
            updateLabel();
        }

        private boolean motionEnabled() {
            // From API 26 the platform reports whether animators run. Before that, an animator
            // duration scale of 0 (default 1) means animations are off.
            if (android.os.Build.VERSION.SDK_INT >= 26)
                return android.animation.ValueAnimator.areAnimatorsEnabled();
            return android.provider.Settings.Global.getFloat(getContext()
                    .getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        }

        private void updateColors() {
            // Any running fade is cancelled first so two animators never write connectedMix at
            // once. A new fade starts from wherever the last one stopped.
            if (colorAnimator != null) { colorAnimator.cancel(); colorAnimator = null; }
            float target = state == VpnState.CONNECTED ? 1f : 0f;
            if (connectedMix == target) return;
            // If the view cannot be seen, or animations are disabled, the colors jump straight to
            // the target without animating.
            if (!isAttachedToWindow() || !isLaidOut() || !isShown()
                    || getWindowVisibility() != VISIBLE
                    || !motionEnabled()) {
                connectedMix = target;
                applyColor();
                return;
            }
            colorAnimator = android.animation.ValueAnimator.ofFloat(connectedMix, target);
            colorAnimator.setDuration(200);
            colorAnimator.setInterpolator(
                    new android.view.animation.PathInterpolator(.2f, 0f, 0f, 1f));
            colorAnimator.addUpdateListener(a -> {
                connectedMix = (float) a.getAnimatedValue(); applyColor();
            });
            colorAnimator.start();
        }

        private void applyColor() {
            if (face != null) face.setColors(new int[] {
                    blend(PRIMARY, 0xff3ca9db, connectedMix),
                    blend(PRIMARY, CONNECTED_END, connectedMix)
            });
        }

        /**
         * Linear interpolation per channel, always returning an opaque color. For example, red
         * goes from 0x08 = 8 in PRIMARY to 0x17 = 23 in CONNECTED_END; at 0.5 that is 8 + 15 × 0.5
         * = 15.5, which rounds to 16.
         */
        private static int blend(int start, int end, float value) {
            return Color.rgb(
                    Math.round(Color.red(start) + (Color.red(end) - Color.red(start)) * value),
                    Math.round(Color.green(start) + (Color.green(end) - Color.green(start)) * value),
                    Math.round(Color.blue(start) + (Color.blue(end) - Color.blue(start)) * value));
        }

        /**
         * Cancels the fade, sets the mix to the current state's end value and jumps the ripple to
         * its resting state, so the view never reappears frozen mid-transition.
         */
        private void settleMotion() {
            if (colorAnimator != null) { colorAnimator.cancel(); colorAnimator = null; }
            connectedMix = state == VpnState.CONNECTED ? 1f : 0f;
            applyColor();
            jumpDrawablesToCurrentState();
        }

        @Override protected void onDetachedFromWindow() { settleMotion(); super.onDetachedFromWindow(); }
        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility != VISIBLE) settleMotion();
        }
        @Override protected void onVisibilityChanged(android.view.View c, int v) {
            super.onVisibilityChanged(c, v); if (v != VISIBLE) settleMotion();
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Rebuilds the background with an inset of 5.5% of the smaller side, matching the
            // outline provider. invalidateOutline then recomputes the shadow shape.
            installBackground(Math.round(Math.min(w, h) * .055f));
            invalidateOutline();
        }

        private void updateLabel() {
            boolean busy = state == VpnState.CONNECTING || state == VpnState.DISCONNECTING;
            // Checking only takes over the label when the button is not connected, connecting or
            // disconnecting; in those states the VPN state text wins.
            boolean checking = membershipChecking
                    && state != VpnState.CONNECTED
                    && state != VpnState.CONNECTING
                    && state != VpnState.DISCONNECTING;
            boolean progressVisible = busy || checking;
            String text = checking ? "正在确认"
                    : state == VpnState.CONNECTED ? "关闭 VPN"
                    : state == VpnState.CONNECTING
                    ? (phase.equals("reconnecting") ? "正在重连" : "正在连接")
                    : state == VpnState.DISCONNECTING ? "正在关闭" : "开启 VPN";
            label.setText(text);
            // One of the two glyph-sized slots is always present, so the
            // centered label never jumps when the action changes.
            power.setVisibility(progressVisible ? INVISIBLE : VISIBLE);
            progress.setVisibility(progressVisible ? VISIBLE : GONE);
            String action = checking ? "正在确认会员状态" : text;
            // While connecting, the button stays enabled and the spoken description adds a
            // tap-to-cancel hint.
            if (state == VpnState.CONNECTING) action += "，点按取消";
            setContentDescription(action);
            // The state description API exists from API 30 on, so older versions get the content
            // description only.
            if (android.os.Build.VERSION.SDK_INT >= 30) setStateDescription(
                    state == VpnState.CONNECTED ? "已连接"
                    : state == VpnState.CONNECTING ? "正在连接"
                    : state == VpnState.DISCONNECTING ? "正在断开" : "未连接");
            // Taps are blocked while membership is being checked or while disconnecting.
            setEnabled(!checking && state != VpnState.DISCONNECTING);
        }

        /**
         * Reporting the Button class makes screen readers announce this frame layout as a button.
         */
        @Override public CharSequence getAccessibilityClassName() { return "android.widget.Button"; }

        @Override protected void onMeasure(int w, int h) {
            float density = getResources().getDisplayMetrics().density;
            // For example, a 600-px square at density 3 gives dp = 200, an icon of 138 px, a text
            // size of 200 / 10.8 ≈ 18.5 clamped to 14–20, and a top margin of 36 px.
            int size = Math.min(MeasureSpec.getSize(w), MeasureSpec.getSize(h));
            float dp = size / density;
            int iconSize = Math.round(size * .23f);
            android.widget.LinearLayout.LayoutParams iconParams =
                    (android.widget.LinearLayout.LayoutParams) iconSlot.getLayoutParams();
            // Layout params are only reassigned when the size actually changes. This avoids
            // requesting another layout on every measure pass.
            if (iconParams.width != iconSize) {
                iconParams.width = iconParams.height = iconSize;
                iconSlot.setLayoutParams(iconParams);
            }
            android.widget.FrameLayout.LayoutParams progressParams =
                    (android.widget.FrameLayout.LayoutParams) progress.getLayoutParams();
            // The spinner never grows past ClientUi.dp(30) or past the icon slot.
            int progressSize = Math.min(ClientUi.dp(getContext(), 30), iconSize);
            if (progressParams.width != progressSize) {
                progressParams.width = progressParams.height = progressSize;
                progress.setLayoutParams(progressParams);
            }
            label.setTextSize(Math.min(20, Math.max(14, dp / 10.8f)));
            android.widget.LinearLayout.LayoutParams labelParams =
                    (android.widget.LinearLayout.LayoutParams) label.getLayoutParams();
            int top = Math.round(size * .06f);
            if (labelParams.topMargin != top) { labelParams.topMargin = top; label.setLayoutParams(labelParams); }
            // The children's params are adjusted before super measures them, so they are measured
            // at the new sizes in this same pass.
            super.onMeasure(w, h);
        }
    }
}
