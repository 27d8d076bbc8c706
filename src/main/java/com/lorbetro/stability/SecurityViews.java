/*
 * Builds the password-change screen on top of AuthViews.Shell. It shows an intro row with the
 * account, a card holding one masked new-password field with a show/hide toggle, an error line, a
 * submit button and an information card. The save callback is wired both to the submit button and
 * to the keyboard Done action, and the caller reads the typed value through secret(). busy() locks
 * input while a request runs, and error() shows a message that the next edit clears. update()
 * keeps the button's label, enabled state and opacity in step with the busy flag and the 6–20
 * character rule.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Password change. The old password is intentionally not collected. */
public final class SecurityViews {
    public static final class Password extends AuthViews.Shell {
        final EditText password;
        final ImageButton eye;
        final TextView submit;
        final TextView error;
        /**
         * True while a save is running. It is set only through busy() and read by update() to pick
         * the button label and keep submit disabled.
         */
        private boolean busy;

        /**
         * account is used only in the intro text. back goes to Shell, whose own back control is
         * what busy() disables. save is run by the submit button and by the Done action.
         */
        public Password(Context context, String account, Runnable back,
                        Runnable save) {
            super(context, "\u4fee\u6539\u5bc6\u7801", back);

            LinearLayout intro = new LinearLayout(context);
            intro.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout shield = new FrameLayout(context);
            shield.setBackground(ClientUi.shape(context, 0xFFEDF8FA, 16f));
            shield.addView(
                    AuthViews.icon(context, R.drawable.hoplink_lock, 28),
                    new FrameLayout.LayoutParams(
                            AuthViews.dp(context, 28),
                            AuthViews.dp(context, 28),
                            Gravity.CENTER));
            // A 56dp rounded square with the 28dp lock icon centred inside it.
            LinearLayout.LayoutParams shieldParams =
                    new LinearLayout.LayoutParams(
                            AuthViews.dp(context, 56),
                            AuthViews.dp(context, 56));
            intro.addView(shield, shieldParams);
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take all the row width left beside the
            // 56dp shield plus its 14dp margin.
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            copyParams.leftMargin = AuthViews.dp(context, 14);
            intro.addView(copy, copyParams);
            copy.addView(AuthViews.text(context, "\u8bbe\u7f6e\u65b0\u7684\u767b\u5f55\u5bc6\u7801",
                    20, 0xFF17212F, true));
            TextView accountLine = AuthViews.text(
                    context, "\u5f53\u524d\u8d26\u6237 \u00b7 " + account, 12,
                    0xFF647780, false);
            // Capped at two lines so a long account string cannot push the form down without
            // limit.
            accountLine.setMaxLines(2);
            LinearLayout.LayoutParams accountParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            accountParams.topMargin = AuthViews.dp(context, 7);
            copy.addView(accountLine, accountParams);
            body.addView(intro, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            gap(24);

            LinearLayout form = card(Color.WHITE);
            form.addView(AuthViews.text(context, "\u65b0\u5bc6\u7801", 12,
                    0xFF17212F, true));
            LinearLayout field = new LinearLayout(context);
            field.setGravity(Gravity.CENTER_VERTICAL);
            // The rounded border belongs to this row rather than the EditText, so the field and
            // the eye button share one outline.
            field.setBackground(ClientUi.border(
                    context, 0xFFFAFCFE, 12f, 0xFFDCEBED));
            LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            fieldParams.topMargin = AuthViews.dp(context, 10);
            form.addView(field, fieldParams);

            password = new EditText(context);
            password.setId(R.id.ref_input_new_password);
            AuthViews.Form.configureInput(
                    context, password, "\u8f93\u5165 6\u201320 \u4f4d\u65b0\u5bc6\u7801");
            // Clearing the EditText background leaves the row's border as the only visible frame.
            password.setBackground(null);
            password.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
            // The 20-character cap matches the upper bound checked in update(), so typing can
            // never produce an over-long value.
            password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            // Keeps the typed password out of saved view state, so a recreated screen starts with
            // an empty field.
            password.setSaveEnabled(false);
            password.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // setAutofillHints exists only from API 26, so older devices skip the hint.
            if (Build.VERSION.SDK_INT >= 26) {
                password.setAutofillHints("newPassword");
            }
            // Zero width with weight 1 fills the row except for the fixed 48dp eye button.
            field.addView(password, new LinearLayout.LayoutParams(
                    0, AuthViews.dp(context, 50), 1));

            eye = new ImageButton(context);
            eye.setImageResource(R.drawable.ref_ic_password_hide);
            eye.setImageTintList(ColorStateList.valueOf(0xFF647780));
            eye.setBackground(null);
            int pad = AuthViews.dp(context, 12);
            eye.setPadding(pad, pad, pad, pad);
            eye.setContentDescription("\u663e\u793a\u5bc6\u7801");
            // shown is true when the text is currently masked. In that case the field switches to
            // plain text and the icon to the "show" drawable; otherwise it switches back to
            // masking with the "hide" drawable. The content description follows the same choice.
            AuthViews.touch(eye, () -> {
                boolean shown = password.getTransformationMethod()
                        instanceof PasswordTransformationMethod;
                // The caret is captured before the transformation is swapped and restored after
                // it. It is clamped to 0..length, so a -1 (no selection) becomes 0.
                int cursor = password.getSelectionStart();
                password.setTransformationMethod(shown
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                eye.setImageResource(shown
                        ? R.drawable.ref_ic_password_show
                        : R.drawable.ref_ic_password_hide);
                eye.setContentDescription(shown ? "\u9690\u85cf\u5bc6\u7801" : "\u663e\u793a\u5bc6\u7801");
                password.setSelection(Math.max(0, Math.min(cursor, password.length())));
            });
            field.addView(eye, new LinearLayout.LayoutParams(
                    AuthViews.dp(context, 48), AuthViews.dp(context, 50)));

            TextView note = AuthViews.text(
                    context,
                    "\u65e0\u9700\u586b\u5199\u65e7\u5bc6\u7801\uff0c\u8bf7\u8bbe\u7f6e\u4e00\u4e2a\u5bb9\u6613\u8bb0\u4f4f\u7684\u65b0\u5bc6\u7801\u3002",
                    12, 0xFF647780, false);
            note.setLineSpacing(AuthViews.dp(context, 3), 1f);
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            noteParams.topMargin = AuthViews.dp(context, 10);
            form.addView(note, noteParams);

            // Two reserved lines keep the submit button from jumping when a message appears. The
            // polite live region makes accessibility services announce new messages.
            error = AuthViews.text(context, "", 12, 0xFFB9424C, false);
            error.setMinLines(2);
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            errorParams.topMargin = AuthViews.dp(context, 8);
            body.addView(error, errorParams);
            // The button runs save directly; whether it can be pressed is decided by update().
            submit = AuthViews.button(context, "\u786e\u8ba4\u4fee\u6539", true, save);
            submit.setId(R.id.ref_btn_update_password_sure);
            body.addView(submit, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            gap(22);
            LinearLayout impact = card(0xFFEDF8FA);
            impact.addView(AuthViews.text(
                    context, "\u4fee\u6539\u540e\u7684\u767b\u5f55\u72b6\u6001", 12,
                    0xFF17212F, true));
            TextView impactCopy = AuthViews.text(
                    context,
                    "\u672c\u673a\u4fdd\u6301\u767b\u5f55\uff0c\u5176\u4ed6\u8bbe\u5907\u5c06\u9000\u51fa\u8d26\u6237\uff0c\u9700\u8981\u4f7f\u7528\u65b0\u5bc6\u7801\u91cd\u65b0\u767b\u5f55\u3002\u4f1a\u5458\u6743\u76ca\u548c\u5230\u671f\u65f6\u95f4\u4fdd\u6301\u4e0d\u53d8\u3002",
                    12, 0xFF647780, false);
            impactCopy.setLineSpacing(AuthViews.dp(context, 4), 1f);
            LinearLayout.LayoutParams impactParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            impactParams.topMargin = AuthViews.dp(context, 8);
            impact.addView(impactCopy, impactParams);
            // Any edit clears the last error and re-checks the length rule, so a stale message
            // never sits beside changed input.
            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence value, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence value, int start,
                                          int before, int count) {
                    error.setText("");
                    update();
                }

                @Override
                public void afterTextChanged(Editable value) {
                }
            });
            // Done runs save only when submit is enabled, meaning not busy and 6–20 characters. It
            // returns true even when disabled, so with 5 characters Done is consumed and nothing
            // happens.
            password.setOnEditorActionListener((view, action, event) -> {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    if (submit.isEnabled()) {
                        save.run();
                    }
                    return true;
                }
                return false;
            });
            // Initial state: the field is empty, so submit starts disabled at 45% opacity.
            update();
        }

        /**
         * Returns the raw text untrimmed, so spaces count toward the length and are part of the
         * password.
         */
        String secret() {
            return password.getText().toString();
        }

        /**
         * Disables the field, the toggle and the shell's back control together while a save runs,
         * then refreshes the button label and state.
         */
        void busy(boolean value) {
            busy = value;
            password.setEnabled(!value);
            eye.setEnabled(!value);
            back.setEnabled(!value);
            update();
        }

        /**
         * The text stays until the next edit in the password field clears it.
         */
        void error(String value) {
            error.setText(value);
        }

        /**
         * Examples: 5 characters gives a disabled button at alpha .45; 6 characters and not busy
         * gives enabled at alpha 1; while busy the button is disabled with the busy label whatever
         * the length.
         */
        private void update() {
            submit.setText(busy ? "\u6b63\u5728\u4fee\u6539\u2026" : "\u786e\u8ba4\u4fee\u6539");
            submit.setEnabled(!busy && password.length() >= 6
                    && password.length() <= 20);
            submit.setAlpha(submit.isEnabled() ? 1f : .45f);
        }
    }
}
