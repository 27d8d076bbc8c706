/*
 * Provides the shared look of an Android client screen: a fixed palette of opaque ARGB colours, dp
 * conversion, rounded and ripple backgrounds, a styled TextView factory, and two custom views. The
 * shape helpers all route sizes through dp, so callers pass radii and stroke widths in dp. Icon
 * draws a named line glyph on a 24-unit grid scaled to fit its bounds. Orb draws a large round
 * power button whose colours, label, accessibility text and enabled flag follow the state given to
 * setConnectionState. While that state is 1 or 3, Orb keeps redrawing itself to spin a progress
 * arc.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

final class ClientUi {
  /**
   * Every palette entry has alpha 0xff, so all are fully opaque; translucent tints used by the
   * ripple and Orb are written inline instead.
   */
  static final int BG = 0xfff8fafe;
  static final int INK = 0xff20283e;
  static final int MUTED = 0xff6c7890;
  static final int BLUE = 0xff5089f7;
  static final int CYAN = 0xff17b7e7;
  static final int GREEN = 0xff12ad95;
  static final int RED = 0xffe65a70;
  static final int PINK = 0xffff557e;
  static final int LINE = 0xffedf0f7;
  static final int WHITE = 0xffffffff;

  static int dp(Context context, float value) {
    // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 1 dp at
    // density 1.5 gives 1.5 + 0.5 = 2.0, so 2 px.
    return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  static GradientDrawable shape(Context context, int color, float radius) {
    // A new drawable is built on each call, so one caller changing its colour or bounds does not
    // affect another caller's background.
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radius));
    return drawable;
  }

  static GradientDrawable border(Context context, int fill, float radius, int stroke) {
    GradientDrawable drawable = shape(context, fill, radius);
    // The stroke is always 1 dp wide; only its colour comes from the caller.
    drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  static Drawable ripple(Context context, int color, float radius) {
    // The tint is BLUE with alpha 0x18. The white shape is passed as the mask, and a mask only
    // contributes its alpha, so the ripple stays clipped to the same rounded corners as the
    // content.
    return new RippleDrawable(
        ColorStateList.valueOf(0x185089f7), shape(context, color, radius), shape(context, WHITE, radius));
  }

  static TextView text(Context context, String value, float sp, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    // The single-argument setTextSize takes sp, so the size follows the user's font scale.
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    view.setLineSpacing(dp(context, 2), 1.0f);
    // Bold is rendered with the medium-weight family instead of Typeface.BOLD, which gives a
    // lighter emphasis.
    view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    return view;
  }

  static final class Icon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private String kind;
    private int color;

    Icon(Context context, String kind, int color) {
      super(context);
      this.kind = kind;
      this.color = color;
      // Icons are decorative, so screen readers skip them and announce the surrounding control
      // instead.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void update(String nextKind, int nextColor) {
      // The view is repainted only when the kind or colour actually changes. nextKind must be
      // non-null because equals is called on it.
      if (!nextKind.equals(kind) || color != nextColor) {
        kind = nextKind;
        color = nextColor;
        invalidate();
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.save();
      // Example: for a 48×36 view the scale is 36/24 = 1.5 and the glyph box is 36 px, so x shifts
      // by (48−36)/2 = 6 and y by 0, which centres the glyph on the shorter side.
      float scale = Math.min(getWidth(), getHeight()) / 24f;
      canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
      canvas.scale(scale, scale);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      // The width is in grid units, so it scales with the glyph; at scale 1.5 a stroke draws about
      // 2.7 px.
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      Path path = new Path();
      // kind must be non-null, since a switch on a String dereferences it.
      switch (kind) {
        case "menu":
          canvas.drawLine(4, 6, 20, 6, paint);
          canvas.drawLine(4, 12, 17, 12, paint);
          canvas.drawLine(4, 18, 20, 18, paint);
          break;
        case "back":
          path.moveTo(14, 5);
          path.lineTo(7, 12);
          path.lineTo(14, 19);
          canvas.drawPath(path, paint);
          canvas.drawLine(7, 12, 21, 12, paint);
          break;
        case "arrow":
          path.moveTo(9, 6);
          path.lineTo(15, 12);
          path.lineTo(9, 18);
          canvas.drawPath(path, paint);
          break;
        case "close":
          canvas.drawLine(6, 6, 18, 18, paint);
          canvas.drawLine(18, 6, 6, 18, paint);
          break;
        case "check":
          path.moveTo(5, 12);
          path.lineTo(10, 17);
          path.lineTo(19, 7);
          canvas.drawPath(path, paint);
          break;
        case "shield":
          path.moveTo(12, 3);
          path.lineTo(20, 6);
          path.lineTo(19, 14);
          path.quadTo(17, 20, 12, 22);
          path.quadTo(7, 20, 5, 14);
          path.lineTo(4, 6);
          path.close();
          canvas.drawPath(path, paint);
          // Clearing the path keeps the shield outline from being stroked a second time together
          // with the tick.
          path.reset();
          path.moveTo(8, 12);
          path.lineTo(11, 15);
          path.lineTo(16, 9);
          canvas.drawPath(path, paint);
          break;
        case "globe":
          canvas.drawCircle(12, 12, 9, paint);
          canvas.drawOval(8, 3, 16, 21, paint);
          canvas.drawLine(3, 12, 21, 12, paint);
          canvas.drawArc(4, 7, 20, 15, 0, 180, false, paint);
          break;
        case "settings":
          canvas.drawCircle(12, 12, 4, paint);
          for (int i = 0; i < 8; i++) {
            // Saving and restoring around each rotation keeps the eight 45° rotations from
            // compounding, so each tick is placed at exactly 45·i degrees.
            canvas.save();
            canvas.rotate(45 * i, 12, 12);
            canvas.drawLine(12, 2, 12, 5, paint);
            canvas.restore();
          }
          break;
        case "activity":
          path.moveTo(2, 13);
          path.lineTo(7, 13);
          path.lineTo(10, 5);
          path.lineTo(14, 20);
          path.lineTo(17, 10);
          path.lineTo(22, 10);
          canvas.drawPath(path, paint);
          break;
        case "download":
          canvas.drawLine(12, 3, 12, 16, paint);
          path.moveTo(7, 11);
          path.lineTo(12, 16);
          path.lineTo(17, 11);
          canvas.drawPath(path, paint);
          canvas.drawLine(5, 21, 19, 21, paint);
          break;
        case "upload":
          canvas.drawLine(12, 18, 12, 5, paint);
          path.moveTo(7, 10);
          path.lineTo(12, 5);
          path.lineTo(17, 10);
          canvas.drawPath(path, paint);
          canvas.drawLine(5, 21, 19, 21, paint);
          break;
        case "server":
          canvas.drawRoundRect(4, 3, 20, 11, 2, 2, paint);
          canvas.drawRoundRect(4, 14, 20, 22, 2, 2, paint);
          canvas.drawPoint(8, 7, paint);
          canvas.drawPoint(8, 18, paint);
          canvas.drawLine(13, 7, 17, 7, paint);
          canvas.drawLine(13, 18, 17, 18, paint);
          break;
        case "help":
          canvas.drawCircle(12, 12, 9, paint);
          canvas.drawArc(8, 6, 16, 13, 195, 285, false, paint);
          canvas.drawLine(12, 12, 12, 15, paint);
          canvas.drawPoint(12, 18, paint);
          break;
        case "info":
          canvas.drawCircle(12, 12, 9, paint);
          canvas.drawPoint(12, 7, paint);
          canvas.drawLine(12, 11, 12, 17, paint);
          break;
        case "clock":
          canvas.drawCircle(12, 12, 9, paint);
          canvas.drawLine(12, 7, 12, 12, paint);
          canvas.drawLine(12, 12, 16, 15, paint);
          break;
        case "power":
          canvas.drawArc(4, 4, 20, 20, -55, 290, false, paint);
          canvas.drawLine(12, 2, 12, 11, paint);
          break;
        case "spark":
          path.moveTo(14, 2);
          path.lineTo(5, 13);
          path.lineTo(11, 13);
          path.lineTo(10, 22);
          path.lineTo(19, 10);
          path.lineTo(13, 10);
          path.close();
          canvas.drawPath(path, paint);
          break;
        default:
          // Any unrecognised kind still draws something visible: a plain circle.
          canvas.drawCircle(12, 12, 8, paint);
          break;
      }
      // Undoes the translate and scale so that later drawing by the framework uses the view's own
      // coordinates.
      canvas.restore();
    }
  }

  // State codes: 1 connecting, 2 connected, 3 busy (button disabled), 4 idle.
  static final class Orb extends View {
    /**
     * This single Paint is reused for halos, gradient, ring, glyph and text. onDraw therefore
     * resets its shader, style and shadow before each layer.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int state = 4;
    private String phase = "idle";

    Orb(Context context) {
      super(context);
      setClickable(true);
      setFocusable(true);
      // setShadowLayer on non-text shapes needs software rendering on older hardware-accelerated
      // Android versions, so the whole view is drawn in software.
      setLayerType(LAYER_TYPE_SOFTWARE, null);
      // Since state and phase already hold these values, changed is false here; the call only sets
      // the initial description and enabled flag.
      setConnectionState(4, "idle");
    }

    void setConnectionState(int nextState, String nextPhase) {
      // Compared before assignment; nextPhase must be non-null for equals.
      boolean changed = state != nextState || !phase.equals(nextPhase);
      state = nextState;
      phase = nextPhase;
      setContentDescription(
          nextState == 2 ? "关闭 VPN" : nextState == 1
              || nextState == 3 ? "取消连接" : "开启 VPN");
      // setStateDescription exists only from API 30, so older devices get the content description
      // alone.
      if (Build.VERSION.SDK_INT >= 30) {
        setStateDescription(
            nextState == 2 ? "已连接"
                : nextState == 1 || nextState == 3 ? "正在连接" : "未连接");
      }
      // State 3 disables clicks, while state 1 stays clickable so the user can cancel.
      setEnabled(nextState != 3);
      if (changed) {
        invalidate();
      }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
      // Reporting the Button class makes accessibility services announce the orb as a button.
      return "android.widget.Button";
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float cx = getWidth() / 2f;
      float cy = getHeight() / 2f;
      // Sizes are fractions of the smaller side. For a 200 px view the radius is 73 and the outer
      // halo 1.30×73 ≈ 95, which still fits inside the 100 px half-width.
      float radius = Math.min(getWidth(), getHeight()) * 0.365f;
      boolean connected = state == 2;
      boolean connecting = state == 1 || state == 3;
      int main = connected ? BLUE : PINK;
      // This is the fraction of an 1800 ms cycle. At 2700 ms uptime it is 900/1800 = 0.5, so the
      // arc starts at −90 + 180 = 90°, which is the bottom.
      float angle = connecting ? (SystemClock.uptimeMillis() % 1800) / 1800f : 0f;

      paint.setShader(null);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(connected ? 0x0f36acf3 : 0x0fff557e);
      canvas.drawCircle(cx, cy, radius * 1.30f, paint);
      paint.setColor(connected ? 0x1836acf3 : 0x23ff557e);
      // The second and third halos are offset a few dp in opposite directions, so the rings look
      // layered instead of concentric.
      canvas.drawCircle(cx - dp(getContext(), 4), cy + dp(getContext(), 5), radius * 1.13f, paint);
      paint.setColor(connected ? 0x2536acf3 : 0x33ff557e);
      canvas.drawCircle(cx + dp(getContext(), 4), cy - dp(getContext(), 4), radius * 1.065f, paint);
      paint.setColor(main);
      paint.setShadowLayer(dp(getContext(), 16), 0, dp(getContext(), 8),
          connected ? 0x263d9ff5 : 0x28ff557e);
      // The gradient runs diagonally across the circle's bounding square and replaces the flat
      // colour for this fill. CLAMP holds the end colours beyond that square.
      paint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
          connected ? 0xff19bce7 : 0xffff4f76, connected ? 0xff5587f5 : 0xffff7092,
          Shader.TileMode.CLAMP));
      canvas.drawCircle(cx, cy, radius, paint);
      // Both are cleared so the ring, glyph and label that follow get neither a shadow nor the
      // gradient.
      paint.clearShadowLayer();
      paint.setShader(null);

      if (connecting) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(getContext(), 2));
        paint.setColor(main);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float gap = radius * 1.21f;
        // The 105° arc sits at 1.21× radius, between the main circle and the outer halos.
        canvas.drawArc(cx - gap, cy - gap, cx + gap, cy + gap, -90 + angle * 360, 105, false, paint);
      }

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(getContext(), 4));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(WHITE);
      float powerCenterY = cy - radius * 0.24f;
      float powerRadius = radius * 0.22f;
      // The arc sweeps 290° from −55°, which leaves a 70° gap at the top. The vertical stroke
      // enters through that gap, from 1.25 glyph radii above the glyph centre down to the centre.
      canvas.drawArc(cx - powerRadius, powerCenterY - powerRadius,
          cx + powerRadius, powerCenterY + powerRadius, -55, 290, false, paint);
      canvas.drawLine(cx, powerCenterY - powerRadius * 1.25f, cx, powerCenterY, paint);

      paint.setStyle(Paint.Style.FILL);
      paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(dp(getContext(), 20));
      String label = connected ? "关闭 VPN" : connecting
          ? (phase.equals("reconnecting") ? "重新连接" : "正在连接") : "开启 VPN";
      // The text baseline sits half a radius below the centre, under the power glyph.
      canvas.drawText(label, cx, cy + radius * 0.50f, paint);
      // Each frame schedules the next one about 32 ms later, only while connecting and visible.
      // Once the state leaves 1 or 3, the next draw stops the loop.
      if (connecting && getWindowVisibility() == VISIBLE && isShown()) {
        postInvalidateDelayed(32);
      }
    }
  }
}
