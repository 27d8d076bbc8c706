/*
 * Gathers Android calls that vary by version or device. It starts and sends commands to the VPN
 * service, sets up edge-to-edge windows and inset padding, sets soft-keyboard modes, builds a
 * device diagnostics report, and shows a two-step dialog that leads the user to background-run and
 * battery settings. installWindow registers a listener that sends every inset dispatch through
 * applyInsets. applyInsets pads the root view and, through applyTop, every Toolbar under it. The
 * guide dialogs look up their layout and view ids by name at runtime, and every view id carries a
 * "ref_" prefix.
 */
package com.lorbetro.stability;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceCompatibility {
    /**
     * Returns a context whose font scale is fixed at 1.0, ignoring the user's text size setting.
     */
    static Context referenceContext(Context context) {
        // The configuration is copied so the context's own resources are not changed;
        // createConfigurationContext returns a new context in which only fontScale differs.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        return context.createConfigurationContext(configuration);
    }

    static String brand() {
        // Manufacturer and brand are matched together, lower-cased with Locale.ROOT so the result
        // does not depend on the device language. Checks run in order and the first hit wins, so a
        // string that holds several keywords gets the label of the earliest matching check.
        String value = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (value.contains("huawei")) {
            return "华为";
        }
        if (value.contains("honor")) {
            return "荣耀";
        }
        if (value.contains("xiaomi") || value.contains("redmi") || value.contains("poco")) {
            return "小米 / Redmi";
        }
        if (value.contains("oneplus")) {
            return "一加";
        }
        if (value.contains("realme")) {
            return "realme";
        }
        if (value.contains("oppo")) {
            return "OPPO";
        }
        if (value.contains("vivo")) {
            return "vivo";
        }
        if (value.contains("samsung")) {
            return "三星";
        }
        if (value.contains("meizu")) {
            return "魅族";
        }
        if (value.contains("google")) {
            return "Google";
        }
        // Devices that match no keyword get the raw Build.BRAND, with its case unchanged.
        return Build.BRAND;
    }

    /**
     * Only the CONNECT action sets wanted to true; other actions start the service without
     * touching the flag. Binding follows the start call for every action.
     */
    static void startVpn(Context context, Intent intent) {
        // Persist the connect request synchronously before the service is started.
        if ("com.lorbetro.stability.CONNECT".equals(intent.getAction())) {
            ProxyBridge.preferences(context, "settings")
                .edit()
                .putBoolean("wanted", true)
                .commit();
        }
        // From API 26 a background start must use startForegroundService, and the service must
        // then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        ProxyConnection.bind(context);
    }

    /**
     * Sends a command to the service with plain startService, even on API 26+. For STOP, the flag
     * is cleared and the binding released before the intent is sent; other actions are passed
     * straight through.
     */
    static void commandVpn(Context context, Intent intent) {
        if ("com.lorbetro.stability.STOP".equals(intent.getAction())) {
            // Clear the connect request synchronously before the stop command is delivered.
            ProxyBridge.preferences(context, "settings")
                .edit()
                .putBoolean("wanted", false)
                .commit();
            ProxyConnection.unbind();
        }
        context.startService(intent);
    }

    /**
     * STOP_FOREGROUND_REMOVE on API 24+ and the boolean overload with true both remove the
     * notification along with the foreground state.
     */
    static void stopForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            service.stopForeground(true);
        }
    }

    static void installWindow(Activity activity, View root, Runnable fallback) {
        // Translucent bar flags would override the explicit bar colors set below, so they are
        // cleared first and system-bar background drawing is enabled.
        activity.getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Below API 26 the navigation bar keeps light icons, so a black scrim at alpha 0x55
        // (85/255, about 33%) keeps them readable over light content.
        activity.getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? Color.TRANSPARENT
            : Color.argb(0x55, 0x00, 0x00, 0x00));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system from drawing its own contrast scrim behind the transparent
            // navigation bar.
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30.edge(activity);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33.back(activity, fallback);
        }
        // The insets are returned unconsumed so child views still receive them.
        root.setOnApplyWindowInsetsListener((v, inset) -> {
            applyInsets(activity, root, inset);
            return inset;
        });
        // Forces a first dispatch, so padding is set even if insets were dispatched before the
        // listener existed.
        root.requestApplyInsets();
    }

    /**
     * The root gets left and right padding from the cutout and bottom padding from the navigation
     * bar, but no top padding, so its background runs under the status bar; the top inset goes
     * only to toolbars. Example: status bar 24 px, cutout safe top 80 px, navigation bar 48 px
     * gives root padding (0, 0, 0, 48) and toolbars padded to max(80, 35 dp).
     */
    static void applyInsets(Activity activity, View root, WindowInsets inset) {
        int top = inset.getSystemWindowInsetTop();
        int left = 0;
        int right = 0;
        // Cutout data exists from API 28. Taking the max clears a notch that is taller than the
        // status bar, and the side insets cover cutouts in landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && inset.getDisplayCutout() != null) {
            top = Math.max(top, inset.getDisplayCutout().getSafeInsetTop());
            left = inset.getDisplayCutout().getSafeInsetLeft();
            right = inset.getDisplayCutout().getSafeInsetRight();
        }
        int bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bottom = Api30.navigation(inset);
        } else {
            // Before API 30 the stable bottom inset leaves out the keyboard, so only the system
            // bar is counted.
            bottom = inset.getStableInsetBottom();
        }
        // Authentication, password and support pages also keep their content above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && root instanceof ViewGroup
            && ((ViewGroup) root).getChildCount() > 0
            && (((ViewGroup) root).getChildAt(0) instanceof AuthViews.Form
                || ((ViewGroup) root).getChildAt(0) instanceof SecurityViews.Password
                || ((ViewGroup) root).getChildAt(0) instanceof SupportViews.Page)) {
            // Only the type of the first child is checked. With the keyboard open its inset
            // usually exceeds the navigation bar, for example max(48, 900) = 900.
            bottom = Math.max(bottom, Api30.ime(inset));
        }
        // This runs on every inset dispatch, so padding is written only when a value actually
        // changed.
        if (root.getPaddingBottom() != bottom || root.getPaddingLeft() != left
            || root.getPaddingRight() != right) {
            root.setPadding(left, 0, right, bottom);
        }
        // Toolbars get at least 35 dp of top padding.
        applyTop(root, Math.max(top, ClientUi.dp(activity, 35.0f)));
    }

    /**
     * Re-applies the decor inset policy to a view, using its current root insets when available.
     */
    static void refreshInsets(View root) {
        // getRootWindowInsets is null until the view is attached. In that case, or when the
        // context is not an Activity (such as a wrapped context), a new dispatch is requested
        // instead.
        WindowInsets inset = root.getRootWindowInsets();
        if (inset != null && root.getContext() instanceof Activity) {
            applyInsets((Activity) root.getContext(), root, inset);
        } else {
            root.requestApplyInsets();
        }
    }

    /**
     * Walks the whole view tree depth first and pads every Toolbar at any depth, keeping its left,
     * right and bottom padding.
     */
    private static void applyTop(View view, int top) {
        if (view instanceof Toolbar && view.getPaddingTop() != top) {
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(),
                view.getPaddingBottom());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                applyTop(((ViewGroup) view).getChildAt(index), top);
            }
        }
    }

    /**
     * The callers reach these nested helpers only behind SDK checks, so the API 30 and 33 methods
     * are never called on older versions.
     */
    private static class Api30 {
        static void edge(Activity activity) {
            // The window lays out behind the system bars, and the raw insets reach applyInsets.
            activity.getWindow().setDecorFitsSystemWindows(false);
        }

        static int navigation(WindowInsets inset) {
            return inset.getInsets(WindowInsets.Type.navigationBars()).bottom;
        }

        static int ime(WindowInsets inset) {
            return inset.getInsets(WindowInsets.Type.ime()).bottom;
        }
    }

    private static class Api33 {
        static void back(Activity activity, Runnable callback) {
            // callback::run adapts the Runnable to an OnBackInvokedCallback at default priority.
            activity.getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback::run);
        }
    }

    /**
     * One flag from each group is OR-ed together: pan picks ADJUST_PAN over ADJUST_NOTHING, and
     * visible forces the keyboard shown or hidden when the window gains focus.
     */
    static void keyboard(Activity activity, boolean pan, boolean visible) {
        activity.getWindow().setSoftInputMode((pan
            ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            | (visible
                ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));
    }

    static void authKeyboard(Activity activity) {
        // From Android 11 the keyboard inset is applied as padding in applyInsets, so the
        // window itself is not adjusted there.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        activity.getWindow().setSoftInputMode(
            mode | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Returns false when PowerManager is unavailable, so an unknown state counts as still
     * optimized.
     */
    static boolean batteryIgnored(Context activity) {
        PowerManager power = activity.getSystemService(PowerManager.class);
        return power != null
            && power.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /**
     * ApiCatalog.object takes alternating key and value arguments. notifications_enabled is
     * reported as true below API 24, where areNotificationsEnabled does not exist. The reference_*
     * and tested_device_only entries are constants and are not read from the device.
     */
    static JSONObject report(Context activity) {
        NotificationManager notifications = activity.getSystemService(
            NotificationManager.class);
        PowerManager power = activity.getSystemService(PowerManager.class);
        return ApiCatalog.object(
            "brand", brand(),
            "model", Build.MODEL,
            "sdk", Build.VERSION.SDK_INT,
            "abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)),
            "battery_optimization_ignored", batteryIgnored(activity),
            "power_save_mode", power != null && power.isPowerSaveMode(),
            "notifications_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || notifications.areNotificationsEnabled(),
            "reference_min_sdk", 23,
            "reference_target_sdk", 36,
            "tested_device_only", true
        );
    }

    /**
     * Step 0 covers background activity and autostart. Step 1, battery optimization, opens only
     * from step 0's next button.
     */
    static void guide(Activity activity) {
        showStep(activity, 0);
    }

    private static void showStep(Activity activity, int step) {
        // The layout is found by name, so it must exist under exactly this name in the app's own
        // package.
        int layout = activity.getResources().getIdentifier(
            "ref_dialog_service_alive_tutorial",
            "layout",
            activity.getPackageName()
        );
        View view = activity.getLayoutInflater().inflate(layout, null);
        String brand = brand();
        // Both of these brand labels get the same background-activity title and text.
        boolean huawei = brand.equals("华为") || brand.equals("荣耀");
        String title = step == 0
            ? (huawei ? "打开允许后台活动和自启动开关" : brand + " 后台运行设置")
            : "关闭电池优化";
        String desc = step == 0
            ? (huawei
                ? "在应用启动管理中找到 HopLink VPN，允许后台活动和自启动。"
                : "在手机的应用管理和电池设置中，允许 HopLink VPN 后台运行。菜单名称可能因系统版本不同而变化。")
            : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? "点击“去设置”，按系统提示取消 HopLink VPN 的电池限制。"
                : "点击“去设置”，在系统弹窗中选择“允许”。");
        set(view, activity, "tv_tutorial_step_title", title);
        set(view, activity, "tv_tutorial_step_desc", desc);
        // The image and video parts of the shared layout are hidden; only its text and buttons are
        // used.
        find(view, activity, "iv_tutorial_step_desc").setVisibility(View.GONE);
        find(view, activity, "layout_video").setVisibility(View.GONE);
        // The dialog is created before the listeners are attached so the next-step handler can
        // dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setView(view)
            .create();
        // The settings button leaves the dialog open, so the user can come back and press next.
        find(view, activity, "btn_to_change").setOnClickListener(v -> {
            if (step == 0) {
                openAppSettings(activity);
            } else {
                openBatterySettings(activity);
            }
        });
        set(view, activity, "btn_next_step", step == 0 ? "已设置，下一步" : "完成");
        // Step 0 closes and opens step 1. Step 1 closes and checks the battery exemption again at
        // that moment to pick its toast.
        find(view, activity, "btn_next_step").setOnClickListener(v -> {
            dialog.dismiss();
            if (step == 0) {
                showStep(activity, 1);
            } else {
                Toast.makeText(activity,
                    batteryIgnored(activity)
                        ? "优化已完成，继续体验吧！"
                        : "可随时返回此处检查后台设置。",
                    Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * Ids are looked up with a "ref_" prefix; for example, name "btn_next_step" resolves the id
     * ref_btn_next_step.
     */
    private static View find(View root, Context activity, String name) {
        return root.findViewById(activity.getResources().getIdentifier(
            "ref_" + name,
            "id",
            activity.getPackageName()
        ));
    }

    /**
     * The cast also works for buttons, since Button extends TextView.
     */
    private static void set(View root, Context activity, String name, String value) {
        ((TextView) find(root, activity, name)).setText(value);
    }

    /**
     * For one brand label, an explicit vendor settings component is tried first. If it cannot
     * launch, the standard app-details page is opened, and if that fails too, a toast tells the
     * user to open it by hand.
     */
    static void openAppSettings(Activity activity) {
        if (brand().equals("小米 / Redmi") && launch(activity, new Intent()
            .setComponent(new ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.settings.PrivacySettingsActivity")))) {
            return;
        }
        if (!launch(activity, new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName())))) {
            Toast.makeText(activity, "请从系统设置中打开 HopLink VPN 应用详情。",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Apps that are already exempt only get a toast. Otherwise the per-app exemption request is
     * tried first.
     */
    static void openBatterySettings(Activity activity) {
        if (batteryIgnored(activity)) {
            Toast.makeText(activity, "已允许不受电池优化限制",
                Toast.LENGTH_LONG).show();
            return;
        }
        if (launch(activity, new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + activity.getPackageName())))) {
            return;
        }
        // Fall back to the general battery optimization list, then to the app details page.
        if (launch(activity, new Intent(
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return;
        }
        openAppSettings(activity);
    }

    /**
     * Returns true only if an activity resolves and startActivity does not throw. Any exception,
     * such as a SecurityException for a component that is not exported, counts as failure so
     * callers can try the next target.
     */
    private static boolean launch(Activity activity, Intent intent) {
        try {
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                return false;
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception error) {
            return false;
        }
    }
}
