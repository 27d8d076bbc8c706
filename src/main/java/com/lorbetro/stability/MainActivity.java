package com.lorbetro.stability;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The one activity. Its root view holds the current screen as its first child; screens are kept
 * on a back stack and back pops it. Backend calls run on a worker thread and report back here on
 * the main thread.
 */
public final class MainActivity extends Activity {
    private final ArrayList<View> screens = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private View home;
    private HomeViews.Connection connection;
    private TextView membership;
    private TextView lineLabel;
    private ProfileViews.Page profile;
    /** The last account.get answer. */
    JSONObject account;

    private final BroadcastReceiver stateChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refreshState(); }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(DeviceCompatibility.referenceContext(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        setContentView(root);
        DeviceCompatibility.installWindow(this, root, this::back);
        home = getLayoutInflater().inflate(R.layout.ref_home_fl, root, false);
        connection = home.findViewById(R.id.ref_frame_layout_switch);
        membership = home.findViewById(R.id.ref_tv_membership_time);
        lineLabel = home.findViewById(R.id.hoplink_network_selector);
        FrameLayout settings = home.findViewById(R.id.hoplink_home_settings);
        settings.addView(new ClientUi.Icon(this, "menu", 0xff13202b),
                new FrameLayout.LayoutParams(ClientUi.dp(this, 24), ClientUi.dp(this, 24),
                        android.view.Gravity.CENTER));
        PressFeedback.apply(settings);
        settings.setOnClickListener(v -> openProfile());
        lineLabel.setOnClickListener(v -> openLines());
        HomeViews.bindMembership(membership, "未登录", "");
        show(home);
        if (ManagedBusiness.enabled(this)) loadAccount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(VpnState.CHANGED);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateChanged, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(stateChanged, filter);
        refreshState();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(stateChanged);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /** Shows the VPN state from TestStore on the home button and the line label. */
    void refreshState() {
        JSONObject state = TestStore.get(this).snapshot();
        connection.setConnectionState(state.optInt("service_state", VpnState.DISCONNECTED), state.optString("phase"));
        lineLabel.setText(TestStore.get(this).lineLabel());
    }

    /** Puts a screen on top of the back stack and shows it. */
    void show(View screen) {
        screens.remove(screen);
        screens.add(screen);
        display(screen);
    }

    /** Leaves the current screen; the last one closes the activity. */
    void back() {
        if (screens.size() <= 1) {
            finish();
            return;
        }
        screens.remove(screens.size() - 1);
        display(screens.get(screens.size() - 1));
    }

    private void display(View screen) {
        root.removeAllViews();
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        if (screen instanceof AuthViews.Form || screen instanceof SecurityViews.Password) DeviceCompatibility.authKeyboard(this);
        else DeviceCompatibility.keyboard(this, true, false);
        DeviceCompatibility.refreshInsets(root);
    }

    /** The business API on the stored backend address, or the unconfigured one when none is set. */
    BusinessApi api() {
        String base = ProxyBridge.preferences(this, "business-session").getString("base_url", "");
        if (base.isEmpty()) return new UnconfiguredBusinessApi();
        try {
            return new HttpBusinessApi(this, new ApiCatalog(this), base);
        } catch (Exception error) {
            return new UnconfiguredBusinessApi();
        }
    }

    /** Runs work off the main thread and hands its result or failure back on the main thread. */
    <T> void background(Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
        worker.execute(() -> {
            try {
                T value = work.call();
                main.post(() -> { if (!isDestroyed()) done.accept(value); });
            } catch (Exception error) {
                main.post(() -> {
                    if (isDestroyed()) return;
                    failed.accept(error);
                    // A call that needs the backend while none is configured leads to sign-in.
                    if (!ManagedBusiness.enabled(this)) {
                        toast(error.getMessage());
                        signIn();
                    }
                });
            }
        });
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    boolean loggedIn() {
        return ProxyBridge.preferences(this, "business-session").getBoolean("logged_in", false);
    }

    /** Reads account.get; the home membership text and an open profile page follow it. */
    void loadAccount() {
        BusinessApi api = api();
        background(() -> api.call("account.get", new JSONObject()), data -> {
            account = data;
            bindAccount();
        }, error -> {
            if (profile != null) profile.membershipFailed(this::loadAccount);
        });
    }

    private void bindAccount() {
        long now = System.currentTimeMillis() / 1000;
        VpnMembership.State state = VpnMembership.state(account, now);
        long days = Math.max(0, (account.optLong("edate") - now + 86399) / 86400);
        String name = loggedIn() ? account.optString("username") : "设备账户";
        HomeViews.bindMembership(membership, name, state == VpnMembership.State.ACTIVE ? days + " 天" : "");
        if (profile == null) return;
        String level = state == VpnMembership.State.ACTIVE
                ? ("platinum".equals(account.optString("level")) ? "白金会员" : "标准会员")
                : state == VpnMembership.State.EXPIRED ? "会员已过期" : "未开通会员";
        String expiry = state == VpnMembership.State.ACTIVE || state == VpnMembership.State.EXPIRED
                ? new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                        .format(new java.util.Date(account.optLong("edate") * 1000)) : "";
        profile.bindProfile(name, uid(), level, expiry, days + " 天", true,
                state == VpnMembership.State.ACTIVE);
        profile.bindBenefits(account.optJSONObject("welcome_trial") != null);
    }

    /** The UID the account's data carries, or the device's gid before an account exists. */
    String uid() {
        return account == null ? "" : account.optString("uid", account.optString("gid"));
    }

    /** The profile page; each of its rows opens its screen. */
    void openProfile() {
        profile = new ProfileViews.Page(this, null);
        profile.findViewById(R.id.ref_img_back).setOnClickListener(v -> back());
        profile.findViewById(R.id.ref_user_account_page).setOnClickListener(v -> {
            if (loggedIn()) openAccount();
            else signIn();
        });
        profile.findViewById(R.id.ref_click_copy_gid).setOnClickListener(v -> copy("UID", uid()));
        profile.findViewById(R.id.hoplink_profile_devices).setOnClickListener(v -> openDevices());
        profile.findViewById(R.id.ref_linear_notification).setOnClickListener(v -> toast("暂无新消息"));
        profile.findViewById(R.id.ref_select_line).setOnClickListener(v -> openLines());
        profile.findViewById(R.id.ref_drawer_go_purchase).setOnClickListener(v -> openPlans());
        profile.findViewById(R.id.ref_get_free_trial_member).setOnClickListener(v -> openBenefits());
        profile.findViewById(R.id.ref_recommended_awards).setOnClickListener(v -> openReferral());
        profile.findViewById(R.id.ref_drawer_input_referrerID).setOnClickListener(v -> openReferrerInput());
        profile.findViewById(R.id.ref_upload_log).setOnClickListener(v -> openLogs());
        profile.findViewById(R.id.ref_customer_online).setOnClickListener(v -> openSupport());
        profile.findViewById(R.id.ref_linear_user_play).setOnClickListener(v -> openPlay());
        profile.findViewById(R.id.ref_ly_qr_local_save).setOnClickListener(v -> openAntiLoss());
        profile.findViewById(R.id.ref_check_update).setOnClickListener(v -> checkUpdate());
        show(profile);
        if (account != null) bindAccount();
        loadAccount();
    }

    /** Puts a value on the clipboard and says so. */
    void copy(String label, String value) {
        ((android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText(label, value));
        toast("已复制" + label);
    }

    /** The sign-in form; after signing in it goes back and shows the account. */
    void signIn() {
        AuthViews.Form[] form = new AuthViews.Form[1];
        form[0] = new AuthViews.Form(this, this::back, () -> {
            if (!screens.isEmpty() && screens.get(screens.size() - 1) == form[0]) back();
            loadAccount();
        });
        show(form[0]);
    }

    // Screens opened from the profile page and elsewhere (filled by their issues).
    void openAccount() { toast("该功能即将开放"); }
    void openDevices() { toast("该功能即将开放"); }
    void openLines() { toast("该功能即将开放"); }
    void openPlans() { toast("该功能即将开放"); }
    void openBenefits() { toast("该功能即将开放"); }
    void openReferral() { toast("该功能即将开放"); }
    void openReferrerInput() { toast("该功能即将开放"); }
    void openLogs() { toast("该功能即将开放"); }
    void openSupport() { toast("该功能即将开放"); }
    void openPlay() { toast("该功能即将开放"); }
    void openAntiLoss() { toast("该功能即将开放"); }
    void checkUpdate() { toast("该功能即将开放"); }

    /** Marks the update entries while a newer release is offered. */
    void updateBadge() {
    }

    /** Reconnects the VPN when an update was installed while it was connected. */
    void resumeVpnAfterUpdate() {
    }
}
