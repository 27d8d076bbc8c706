/*
 * Builds the sign-in screen in code and holds the small helpers that the log, password, play and
 * support screens use, and the toolbar-plus-scroll base page of the log and password screens.
 * Colours follow the device screens: dark ink headings, muted secondary text and the teal accent
 * on pale cards.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AuthViews {
    /**
     * Packed colour ints: INK for headings, MUTED for secondary text, PRIMARY for accents, TINT for secondary button fills, ERROR for form messages.
     */
    private static final int INK = 0xFF17212F;
    private static final int MUTED = 0xFF647780;
    private static final int PRIMARY = 0xFF087EA4;
    private static final int TINT = 0xFFEDF8FA;
    private static final int PAGE = 0xFFFAFCFE;
    private static final int ERROR = 0xFFB9424C;

    static int dp(Context context, int value) {
        return ClientUi.dp(context, value);
    }

    static TextView text(Context context, String value, int size, int color, boolean bold) {
        return ClientUi.text(context, value, size, color, bold);
    }

    /**
     * Full-width pill button with a 48 minimum height: a primary button is white on the accent,
     * any other one is accent text on the pale tint.
     */
    static TextView button(Context context, String label, boolean primary, Runnable action) {
        TextView view = text(context, label, 15, primary ? Color.WHITE : PRIMARY, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        view.setBackground(ClientUi.shape(context, primary ? PRIMARY : TINT, 13));
        touch(view, action);
        return view;
    }

    /**
     * An accent-tinted icon sized sizeDp square when added without layout parameters; it is
     * hidden from accessibility because the surrounding text carries the meaning.
     */
    static ImageView icon(Context context, int resource, int sizeDp) {
        ImageView view = new ImageView(context);
        view.setImageResource(resource);
        view.setImageTintList(ColorStateList.valueOf(PRIMARY));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setLayoutParams(new ViewGroup.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
        return view;
    }

    /**
     * Makes a view focusable and clickable through one code path and applies PressFeedback.
     */
    static void touch(View view, Runnable action) {
        view.setFocusable(true);
        view.setOnClickListener(unused -> action.run());
        PressFeedback.apply(view);
    }

    /**
     * The device screens' base page (toolbar with back button and centred title, divider,
     * scrolling body with gap and card) without its toolbar action. back is kept so pages can lock
     * it while they are busy.
     */
    public abstract static class Shell extends DeviceViews.Shell {
        final View back;

        Shell(Context context, String title, Runnable back) {
            super(context, title, back, "", null);
            action.setVisibility(GONE);
            // The toolbar's title row holds the heading, then the back button.
            this.back = ((ViewGroup) toolbar.getChildAt(0)).getChildAt(1);
        }
    }

    /**
     * Sign-in screen: the backend's HTTPS address, a username and a password, with log in and
     * register. The address is stored in base_url once HttpBusinessApi accepts it; the request
     * runs off the main thread and signedIn runs on the main thread after it succeeds.
     */
    public static final class Form extends Shell {
        /** One daemon thread runs the requests, so a form never keeps the process alive. */
        private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
            Thread task = new Thread(r, "auth-form");
            task.setDaemon(true);
            return task;
        });
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable signedIn;
        final EditText address;
        final EditText username;
        final EditText password;
        final TextView error;
        final TextView login;
        final TextView register;

        public Form(Context context, Runnable back, Runnable signedIn) {
            super(context, "登录账户", back);
            this.signedIn = signedIn;

            LinearLayout intro = new LinearLayout(context);
            intro.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout mark = new FrameLayout(context);
            mark.setBackground(ClientUi.shape(context, TINT, 16));
            mark.addView(icon(context, R.drawable.hoplink_lock, 28), new FrameLayout.LayoutParams(
                    dp(context, 28), dp(context, 28), Gravity.CENTER));
            intro.addView(mark, new LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)));
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(VERTICAL);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
            copyParams.leftMargin = dp(context, 14);
            intro.addView(copy, copyParams);
            copy.addView(text(context, "登录或注册账户", 20, INK, true));
            TextView hint = text(context, "填写后台地址，登录已有账户或注册新账户。", 12, MUTED, false);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.topMargin = dp(context, 7);
            copy.addView(hint, hintParams);
            body.addView(intro, new LinearLayout.LayoutParams(-1, -2));
            gap(24);

            LinearLayout form = card(Color.WHITE);
            address = field(context, form, "后台地址", "以 https:// 开头的后台地址", false);
            address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            address.setText(ProxyBridge.preferences(context, "business-session").getString("base_url", ""));
            username = field(context, form, "用户名", "输入用户名", true);
            username.setId(R.id.ref_tie_login_username);
            if (Build.VERSION.SDK_INT >= 26) username.setAutofillHints("username");
            password = field(context, form, "密码", "输入密码", true);
            password.setId(R.id.ref_tie_login_password);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            password.setImeOptions(EditorInfo.IME_ACTION_DONE);
            if (Build.VERSION.SDK_INT >= 26) password.setAutofillHints("password");

            error = text(context, "", 12, ERROR, false);
            error.setMinLines(2);
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(-1, -2);
            errorParams.topMargin = dp(context, 8);
            body.addView(error, errorParams);
            login = button(context, "登录", true, () -> submit(false));
            login.setId(R.id.ref_btn_login);
            body.addView(login, new LinearLayout.LayoutParams(-1, -2));
            register = button(context, "注册", false, () -> submit(true));
            register.setId(R.id.ref_btn_register);
            LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(-1, -2);
            registerParams.topMargin = dp(context, 8);
            body.addView(register, registerParams);
            password.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                if (login.isEnabled()) submit(false);
                return true;
            });
        }

        /**
         * Shared look of every input on the sign-in and password screens: a single line of
         * 15 sp text with its hint, inside a pale bordered field. Callers set the input type after
         * this, because setSingleLine resets the transformation.
         */
        static void configureInput(Context context, EditText input, String hint) {
            input.setSingleLine(true);
            input.setHint(hint);
            input.setTextSize(15);
            input.setTextColor(INK);
            input.setHintTextColor(MUTED);
            input.setPadding(dp(context, 14), 0, dp(context, 14), 0);
            input.setBackground(ClientUi.border(context, PAGE, 12, 0xFFDCEBED));
        }

        /** Adds a label and a configured input to the card; only the first label has no gap. */
        private static EditText field(Context context, LinearLayout card, String label, String hint,
                                      boolean spaced) {
            TextView caption = text(context, label, 12, INK, true);
            LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-1, -2);
            if (spaced) captionParams.topMargin = dp(context, 14);
            card.addView(caption, captionParams);
            EditText input = new EditText(context);
            configureInput(context, input, hint);
            input.setContentDescription(label);
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, dp(context, 50));
            inputParams.topMargin = dp(context, 8);
            card.addView(input, inputParams);
            return input;
        }

        /**
         * Checks the fields, makes the API on the typed address (its constructor refuses anything
         * but a bare HTTPS origin), stores that address, then logs in or registers off the main
         * thread. Nothing is sent while a field is empty.
         */
        private void submit(boolean create) {
            String base = address.getText().toString().trim();
            String name = username.getText().toString().trim();
            String secret = password.getText().toString();
            if (base.isEmpty() || name.isEmpty() || secret.isEmpty()) {
                error.setText(base.isEmpty() ? "请填写后台地址" : name.isEmpty() ? "请填写用户名" : "请填写密码");
                return;
            }
            Context context = getContext();
            BusinessApi api;
            try {
                api = new HttpBusinessApi(context, new ApiCatalog(context), base);
            } catch (Exception failure) {
                error.setText(message(failure));
                return;
            }
            ProxyBridge.preferences(context, "business-session").edit().putString("base_url", base).commit();
            busy(true, create);
            String operation = create ? "account.register" : "account.login";
            JSONObject params = ApiCatalog.object("username", name, "password", secret);
            WORK.execute(() -> {
                try {
                    api.call(operation, params);
                    main.post(() -> {
                        busy(false, create);
                        signedIn.run();
                    });
                } catch (Exception failure) {
                    main.post(() -> {
                        busy(false, create);
                        error.setText(message(failure));
                    });
                }
            });
        }

        /** Locks the fields, both buttons and back while a request runs. */
        private void busy(boolean active, boolean create) {
            if (active) error.setText("");
            address.setEnabled(!active);
            username.setEnabled(!active);
            password.setEnabled(!active);
            back.setEnabled(!active);
            login.setText(active && !create ? "正在登录…" : "登录");
            register.setText(active && create ? "正在注册…" : "注册");
            login.setEnabled(!active);
            register.setEnabled(!active);
            login.setAlpha(active ? 0.45f : 1f);
            register.setAlpha(active ? 0.45f : 1f);
        }

        /** HttpBusinessApi.Failure already carries the friendly text and the HTTP status. */
        private static String message(Exception failure) {
            return failure.getMessage() == null ? "请求失败，请稍后重试" : failure.getMessage();
        }
    }
}
