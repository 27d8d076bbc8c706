/*
 * Supplies Field, a bordered FrameLayout that wraps an inflated EditText: after inflation it
 * forces the text onto one line and, for text-password inputs, adds a right-aligned icon that
 * toggles masking. The dp helper delegates unit conversion to ClientUi.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class ReferenceViews {
    static int dp(Context context, float value) { return ClientUi.dp(context, value); }

    /** Compact field, including a password reveal action for password inputs. */
    public static class Field extends FrameLayout {
        public Field(Context context, AttributeSet attributes) {
            super(context, attributes);
            setPadding(dp(context, 10), 0, dp(context, 10), 0);
            setBackground(ClientUi.border(context, Color.TRANSPARENT, 4, 0xffc8c8c8));
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            // Only a first child that is an EditText is adjusted; an empty Field or one led by
            // another view is left as inflated.
            if (getChildCount() == 0 || !(getChildAt(0) instanceof EditText)) return;
            EditText input = (EditText) getChildAt(0);
            // setSingleLine replaces the transformation, so a password's masking is put back.
            boolean masked = input.getTransformationMethod() instanceof PasswordTransformationMethod;
            input.setSingleLine(true);
            if (masked) input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // The variation bits must equal the text-password variation exactly, so
            // visible-password, web-password or numeric password inputs get no toggle.
            if ((input.getInputType() & InputType.TYPE_MASK_VARIATION)
                    != InputType.TYPE_TEXT_VARIATION_PASSWORD) return;
            // The 42dp right padding equals the icon width, keeping typed text out from under the
            // icon.
            input.setPadding(input.getPaddingLeft(), input.getPaddingTop(),
                    dp(getContext(), 42), input.getPaddingBottom());
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setImageResource(getResources().getIdentifier(
                    "ref_ic_password_hide", "drawable", getContext().getPackageName()));
            icon.setContentDescription("显示密码");
            addView(icon, new LayoutParams(dp(getContext(), 42),
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            icon.setOnClickListener(view -> {
                // hidden is the state before the click: a masked field is unmasked and an unmasked
                // one is masked, and the icon and description switch to their other variant to
                // match.
                boolean hidden = input.getTransformationMethod()
                        instanceof PasswordTransformationMethod;
                input.setTransformationMethod(hidden
                        ? null : PasswordTransformationMethod.getInstance());
                icon.setContentDescription(hidden ? "隐藏密码" : "显示密码");
                icon.setImageResource(getResources().getIdentifier(
                        hidden ? "ref_ic_password_show" : "ref_ic_password_hide",
                        "drawable", getContext().getPackageName()));
                // Moves the caret to the end of the text after the transformation changes.
                input.setSelection(input.length());
            });
        }
    }
}
