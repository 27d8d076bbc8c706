/*
 * Runs the client's only activity: it swaps full-screen views in a root frame, keeps them on a
 * back stack, and maps each tap to backend calls, VPN service commands or stored settings. Every
 * backend call goes through background(), which runs on one worker thread and posts the result or
 * error back to the main thread. It drops that result once the activity is destroyed. Shared
 * fields hold the last account.get, services.list and referral.get answers, so later screens and
 * re-binds can reuse them. VPN state comes from SessionStore and is refreshed by a broadcast
 * receiver that is registered between onStart and onStop.
 */
package com.lorbetro.stability;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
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
    /**
     * The back stack, with the visible screen last; show() and back() keep each view in it at most
     * once.
     */
    private final ArrayList<View> screens = new ArrayList<>();
    /**
     * A single thread, so backend calls and storage writes run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts worker results and the one-second ticks onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private View home;
    private HomeViews.Connection connection;
    private TextView membership;
    private TextView lineLabel;
    /**
     * Request code for the VPN consent dialog; it must differ from EXPORT_LOG so that
     * onActivityResult can tell the two results apart.
     */
    private static final int VPN_CONSENT = 8;
    /** The phase the home screen last showed (null before the first); a new error is told once. */
    private String shownPhase;
    /**
     * Non-null only while a profile page is somewhere on the back stack; display() clears it once
     * the page leaves, so a late answer can test it before touching the page.
     */
    private ProfileViews.Page profile;
    /** The last account.get answer. */
    JSONObject account;

    /**
     * Registered in onStart and removed in onStop, so state broadcasts only reach the home screen
     * while the activity is visible.
     */
    private final BroadcastReceiver stateChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refreshState(); }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through DeviceCompatibility.referenceContext before the activity
        // attaches to it, so resources and configuration come from the context that call returns.
        super.attachBaseContext(DeviceCompatibility.referenceContext(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        setContentView(root);
        // Back from the window handling and the back key both go to back(), so every way of
        // leaving a screen pops the same stack.
        DeviceCompatibility.installWindow(this, root, this::back);
        // Inflated against root only for its layout params (attachToRoot is false); show(home)
        // below is what puts it on screen and makes it the bottom of the stack.
        home = getLayoutInflater().inflate(R.layout.ref_home_fl, root, false);
        connection = home.findViewById(R.id.ref_frame_layout_switch);
        membership = home.findViewById(R.id.ref_tv_membership_time);
        lineLabel = home.findViewById(R.id.hoplink_network_selector);
        FrameLayout settings = home.findViewById(R.id.hoplink_home_settings);
        // The settings frame gets a 24dp menu icon centered in it; updateBadge later adds the
        // update dot to this same frame.
        settings.addView(new ClientUi.Icon(this, "menu", 0xff13202b),
                new FrameLayout.LayoutParams(ClientUi.dp(this, 24), ClientUi.dp(this, 24),
                        android.view.Gravity.CENTER));
        PressFeedback.apply(settings);
        settings.setOnClickListener(v -> openProfile());
        lineLabel.setOnClickListener(v -> openLines());
        connection.setOnClickListener(v -> toggleVpn());
        home.findViewById(R.id.ref_btn_service_alive_guide).setOnClickListener(v -> DeviceCompatibility.guide(this));
        // Placeholder membership text until an account answer arrives; bindAccount replaces it.
        HomeViews.bindMembership(membership, "未登录", "");
        IntentFilter downloads = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The download-complete broadcast comes from the system's download component, not from
        // this app, so on API 33+ the receiver must be exported to get it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(downloadDone, downloads, Context.RECEIVER_EXPORTED);
        else registerReceiver(downloadDone, downloads);
        show(home);
        // Account data is only fetched at start when the managed backend is enabled; loadOffer
        // makes the same check itself.
        if (ManagedBusiness.enabled(this)) loadAccount();
        loadOffer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(VpnState.CHANGED);
        // A receiver for the app's own state broadcast does not need to be exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateChanged, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(stateChanged, filter);
        // Catches up on any state change that happened while the receiver was unregistered.
        refreshState();
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws, so the two must stay balanced.
        unregisterReceiver(stateChanged);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume with a fresh api(), so a backend address saved while the activity
        // was paused is used.
        ClientUpdater.get(this).attach(this, api());
    }

    /** The update-ready notification brings its show_update extra here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent, so later getIntent() calls see the new extras.
        setIntent(intent);
        ClientUpdater.get(this).attach(this, api());
    }

    @Override
    protected void onDestroy() {
        // Release order matters: the updater lets go of the activity, the download receiver from
        // onCreate is removed, and then shutdownNow drops queued calls. Any result that is still
        // posted is skipped by background() through isDestroyed().
        ClientUpdater.get(this).detach(this);
        unregisterReceiver(downloadDone);
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /** Shows the VPN state from SessionStore on the home button and the line label, and why a connection failed. */
    void refreshState() {
        JSONObject state = SessionStore.get(this).snapshot();
        String phase = state.optString("phase");
        // Toasts only when the phase turns into error from some other shown phase. For example,
        // connecting then error toasts the detail, error then error stays silent, and an error
        // already present at the first refresh (shownPhase null) is not announced.
        if (phase.equals("error") && shownPhase != null && !phase.equals(shownPhase)) toast(state.optString("detail"));
        shownPhase = phase;
        connection.setConnectionState(state.optInt("service_state", VpnState.DISCONNECTED), phase);
        lineLabel.setText(SessionStore.get(this).lineLabel());
    }

    /** The home button: connecting or connected stops; idle asks for VPN consent, checks the membership, then connects. */
    void toggleVpn() {
        // Reads the stored service state, with DISCONNECTED when none is stored.
        int state = SessionStore.get(this).snapshot().optInt("service_state", VpnState.DISCONNECTED);
        if (state == VpnState.CONNECTING || state == VpnState.CONNECTED) {
            // While connecting or connected, the button sends STOP to the service and does nothing
            // else.
            DeviceCompatibility.commandVpn(this, new Intent(this, RelayVpnService.class).setAction("com.lorbetro.stability.STOP"));
            return;
        }
        // prepare returns null when consent has already been granted; otherwise the consent
        // dialog's result comes back through onActivityResult under VPN_CONSENT.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, VPN_CONSENT);
        else connectIfMember();
    }

    private void connectIfMember() {
        // Shows a checking state on the home button while a fresh account.get runs, so the connect
        // decision uses current membership and not the cached answer.
        connection.setMembershipChecking(true);
        BusinessApi api = api();
        background(() -> api.call("account.get", new JSONObject()), data -> {
            connection.setMembershipChecking(false);
            account = data;
            bindAccount();
            // Membership is judged against epoch seconds; anything but ACTIVE opens the plans page
            // in place of connecting.
            if (VpnMembership.state(data, System.currentTimeMillis() / 1000) != VpnMembership.State.ACTIVE) openPlans();
            else DeviceCompatibility.startVpn(this, new Intent(this, RelayVpnService.class).setAction("com.lorbetro.stability.CONNECT"));
        }, error -> {
            connection.setMembershipChecking(false);
            toast(error.getMessage());
        });
    }

    /** Puts a screen on top of the back stack and shows it. */
    void show(View screen) {
        // Removing first moves a screen that is already stacked to the top, so it is never listed
        // twice.
        screens.remove(screen);
        screens.add(screen);
        display(screen);
    }

    /** Leaves the current screen; the last one closes the activity. */
    void back() {
        // With only the home screen (or nothing) left, back closes the activity instead of
        // popping.
        if (screens.size() <= 1) {
            finish();
            return;
        }
        // Pops the top view and shows the one below it again; the popped view is no longer
        // referenced here.
        screens.remove(screens.size() - 1);
        display(screens.get(screens.size() - 1));
    }

    private void display(View screen) {
        // Runs on every screen change, so profile is null as soon as the profile page is no longer
        // on the stack.
        if (!screens.contains(profile)) profile = null;
        // The root holds exactly one child, the current screen.
        root.removeAllViews();
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        // The auth form and the password page use their own keyboard mode; every other screen gets
        // the default set by keyboard(this, true, false).
        if (screen instanceof AuthViews.Form || screen instanceof SecurityViews.Password) DeviceCompatibility.authKeyboard(this);
        else DeviceCompatibility.keyboard(this, true, false);
        DeviceCompatibility.refreshInsets(root);
    }

    /** The business API on the stored backend address, or the unconfigured one when none is set. */
    BusinessApi api() {
        // Reads the backend address anew on each call, so each request uses the address saved most
        // recently.
        String base = ProxyBridge.preferences(this, "business-session").getString("base_url", "");
        // An empty base_url gives the unconfigured API, whose calls fail through background()'s
        // failure path.
        if (base.isEmpty()) return new UnconfiguredBusinessApi();
        try {
            return new HttpBusinessApi(this, new ApiCatalog(this), base);
        } catch (Exception error) {
            return new UnconfiguredBusinessApi();
        }
    }

    /** Runs work off the main thread and hands its result or failure back on the main thread. */
    <T> void background(Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
        // Work runs on the worker; only the posted callbacks touch views, so done and failed may
        // update the UI freely.
        worker.execute(() -> {
            try {
                T value = work.call();
                // A result that arrives after onDestroy is dropped rather than applied to views
                // that are gone.
                main.post(() -> { if (!isDestroyed()) done.accept(value); });
            } catch (Exception error) {
                main.post(() -> {
                    // The failure callback runs first; then, without a managed backend, any
                    // failure opens sign-in unless the sign-in form is already on top. That check
                    // reads the stack's top, which home keeps non-empty after onCreate.
                    if (isDestroyed()) return;
                    failed.accept(error);
                    // A call that needs the backend while none is configured leads to sign-in.
                    if (!ManagedBusiness.enabled(this) && !(screens.get(screens.size() - 1) instanceof AuthViews.Form)) signIn();
                });
            }
        });
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Login state is a stored flag, so it survives restarts and changes as soon as the session
     * store writes it.
     */
    boolean loggedIn() {
        return ProxyBridge.preferences(this, "business-session").getBoolean("logged_in", false);
    }

    /** Reads account.get; the home membership text and an open profile page follow it. */
    void loadAccount() {
        BusinessApi api = api();
        background(() -> api.call("account.get", new JSONObject()), data -> {
            account = data;
            bindAccount();
            // A new account answer also refreshes the referrer tile, but only while a profile page
            // is open.
            if (profile != null) loadReferralEligibility();
        }, error -> {
            // Failures only show on an open profile page, with a retry that calls loadAccount
            // again; the home screen keeps its last text.
            if (profile != null) profile.membershipFailed(this::loadAccount);
        });
    }

    private void bindAccount() {
        long now = System.currentTimeMillis() / 1000;
        VpnMembership.State state = VpnMembership.state(account, now);
        // Days left are rounded up to whole days and never go below zero. For example, edate - now
        // = 90000 gives (90000 + 86399) / 86400 = 2, exactly 86400 gives 1, and -100 gives 86299 /
        // 86400 = 0.
        long days = Math.max(0, (account.optLong("edate") - now + 86399) / 86400);
        // A signed-in user is shown by username; otherwise the fixed device-account label is used.
        // bindAccount expects account to be non-null.
        String name = loggedIn() ? account.optString("username") : "设备账户";
        HomeViews.bindMembership(membership, name, state == VpnMembership.State.ACTIVE ? days + " 天" : "");
        if (profile == null) return;
        // Active members are labelled by the level field (platinum or not); non-active members get
        // the expired or never-opened label.
        String level = state == VpnMembership.State.ACTIVE
                ? ("platinum".equals(account.optString("level")) ? "铂金会员" : "青铜会员")
                : state == VpnMembership.State.EXPIRED ? "会员已过期" : "未开通会员";
        // edate is in seconds and is multiplied by 1000 for Date; the date only shows when the
        // membership is active or expired.
        String expiry = state == VpnMembership.State.ACTIVE || state == VpnMembership.State.EXPIRED
                ? new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                        .format(new java.util.Date(account.optLong("edate") * 1000)) : "";
        profile.bindProfile(name, uid(), level, expiry, days + " 天", true,
                state == VpnMembership.State.ACTIVE);
        profile.bindBenefits(!newUser());
    }

    /** The UID the account's data carries, or the device's gid before an account exists. */
    String uid() {
        // Prefers uid and falls back to gid; with no account answer yet it is the empty string.
        return account == null ? "" : account.optString("uid", account.optString("gid"));
    }

    /** The profile page; each of its rows opens its screen. */
    void openProfile() {
        // A new page is built on each open, and profile points at it until display() sees it leave
        // the stack.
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
        updateBadge();
        // Binds the cached account at once so the page does not start blank, then loadAccount
        // refreshes it.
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
        // One-element array so the success callback can refer to the form it belongs to.
        AuthViews.Form[] form = new AuthViews.Form[1];
        form[0] = new AuthViews.Form(this, this::back, () -> {
            if (isDestroyed()) return;
            // Goes back only if the form is still on top; if the user has moved elsewhere in the
            // meantime, the stack is left alone.
            if (!screens.isEmpty() && screens.get(screens.size() - 1) == form[0]) back();
            loadAccount();
            loadOffer();
            // Signing in can change the session, so the account, the offer and the updater are all
            // reloaded against a new api().
            ClientUpdater.get(this).attach(this, api());
        });
        show(form[0]);
    }

    /** The account page: reveal and change the password, log out, delete the account. */
    void openAccount() {
        DeviceViews.Account[] page = new DeviceViews.Account[1];
        // Holder array so the logout and delete callbacks can compare the stack's top with this
        // very page.
        page[0] = new DeviceViews.Account(this, this::back, () -> changePassword(page[0]),
                () -> new android.app.AlertDialog.Builder(this).setTitle("退出账户？")
                        .setMessage("退出后本机回到设备身份，不再使用账户会员。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认退出", (dialog, which) -> removeDevice(
                                BusinessSession.get(this).string("device_id"), () -> {
                                    // Logging out removes this device from the account; the page
                                    // closes only once the flag shows logged out and the page is
                                    // still on top.
                                    if (!loggedIn() && top() == page[0]) back();
                                }))
                        .show(),
                () -> deleteAccount(page[0]));
        // Shows the cached username, or empty when no account answer has arrived.
        page[0].bind(account == null ? "" : account.optString("username"));
        page[0].passwordAction(() -> {
            // The same action toggles: a visible password is hidden locally with no call, and a
            // hidden one is fetched through account.revealPassword.
            if (page[0].passwordVisible()) {
                page[0].hidePassword();
                return;
            }
            // The busy state is cleared on both success and failure, so the action can be used
            // again.
            page[0].passwordBusy(true);
            BusinessApi api = api();
            background(() -> api.call("account.revealPassword", new JSONObject()), data -> {
                page[0].showPassword(data.optString("password"));
                page[0].passwordBusy(false);
            }, error -> {
                page[0].passwordBusy(false);
                toast(error.getMessage());
            });
        });
        show(page[0]);
    }

    /** The password page; a saved password goes back to the account page. */
    private void changePassword(DeviceViews.Account page) {
        SecurityViews.Password[] form = new SecurityViews.Password[1];
        form[0] = new SecurityViews.Password(this, account == null ? "" : account.optString("username"), this::back, () -> {
            form[0].busy(true);
            BusinessApi api = api();
            // The secret is read from the view on the main thread before the call is queued,
            // because views must not be read from the worker.
            JSONObject params = ApiCatalog.object("password", form[0].secret());
            background(() -> api.call("account.password", params), data -> {
                form[0].busy(false);
                page.hidePassword();
                // On success the account page's revealed password is hidden (it is now out of
                // date) and the form closes if it is still on top.
                if (top() == form[0]) back();
                toast("密码已修改");
            }, error -> {
                form[0].busy(false);
                form[0].error(error.getMessage());
            });
        });
        show(form[0]);
    }

    /** The delete confirmation (ref_fragment_account_delete), then account.delete with the password typed there. */
    private void deleteAccount(DeviceViews.Account page) {
        dialog(close -> {
            View body = getLayoutInflater().inflate(R.layout.ref_fragment_account_delete, null);
            android.widget.EditText password = body.findViewById(R.id.ref_delete_account_tie_login_password);
            body.findViewById(R.id.ref_button_cancel).setOnClickListener(v -> close.run());
            body.findViewById(R.id.ref_btn_delete_account).setOnClickListener(v -> {
                String secret = password.getText().toString();
                // An empty password is refused locally, and no call is made.
                if (secret.isEmpty()) {
                    toast("请输入登录密码");
                    return;
                }
                // The delete button stays disabled while the call runs, which prevents a second
                // submission, and is enabled again only on failure.
                v.setEnabled(false);
                BusinessApi api = api();
                background(() -> api.call("account.delete", ApiCatalog.object("password", secret)), data -> {
                    close.run();
                    toast("账户已注销");
                    // After deletion the account page closes if it is on top, and loadAccount
                    // refreshes home for the identity that remains.
                    if (top() == page) back();
                    loadAccount();
                }, error -> {
                    v.setEnabled(true);
                    toast(error.getMessage());
                });
            });
            return body;
        });
    }

    /** account.removeDevice; when the device was this one, home and profile show the device identity again. */
    private void removeDevice(String target, Runnable after) {
        BusinessApi api = api();
        background(() -> api.call("account.removeDevice", ApiCatalog.object("target", target)), data -> {
            // The loggedIn flag is read after the call, so it tells apart removing another device
            // (still logged in) from logging this device out.
            toast(loggedIn() ? "已移除设备" : "已退出账户");
            if (!loggedIn()) loadAccount();
            // after runs on success and on failure alike; callers use it to refresh a list or to
            // close a page.
            after.run();
        }, error -> {
            toast(error.getMessage());
            after.run();
        });
    }

    /** The device manager: devices.get, the bind guide, a device's details and its removal. */
    void openDevices() {
        // Holds the latest devices.get answer so the bind guide, opened later, sees current data
        // rather than what was there at creation.
        JSONObject[] status = {new JSONObject()};
        DeviceViews.Manager[] page = new DeviceViews.Manager[1];
        Runnable refresh = () -> {
            page[0].loading(true);
            page[0].busy(true);
            BusinessApi api = api();
            background(() -> api.call("devices.get", new JSONObject()), data -> {
                status[0] = data;
                page[0].busy(false);
                page[0].bind(data);
            }, error -> {
                page[0].busy(false);
                page[0].failure();
                toast(error.getMessage());
            });
        };
        // The manager wires refresh, the bind guide, and per-device details with copy and
        // confirmed removal; removal calls removeDevice with refresh as its follow-up, so the list
        // reloads either way.
        page[0] = new DeviceViews.Manager(this, this::back, refresh, () -> dialog(close ->
                new DeviceViews.Guide(this, status[0], close, () -> {
                    close.run();
                    // An account identity leads to the plans. A device identity leaves the manager
                    // and signs in, and the sign-in form goes back to the profile.
                    if (status[0].optString("identity_kind").equals("account")) openPlans();
                    else {
                        // After signing in the list is another one: the form returns to the profile.
                        back();
                        signIn();
                    }
                })), device -> dialog(close -> new DeviceViews.Details(this, device, close,
                () -> copy("UID", DeviceViews.uid(device)), () -> {
                    close.run();
                    dialog(shut -> new DeviceViews.Confirmation(this, device, shut, () -> {
                        shut.run();
                        page[0].busy(true);
                        removeDevice(device.optString("device_id"), refresh);
                    }));
                })));
        show(page[0]);
        refresh.run();
    }

    /** Shows the body that build makes (given the dialog's dismiss) over the current screen; the body draws its own card. */
    private void dialog(java.util.function.Function<Runnable, View> build) {
        android.app.Dialog dialog = new android.app.Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(build.apply(dialog::dismiss));
        // A transparent window background, so only the card drawn by the body is visible.
        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        dialog.show();
    }

    /** The screen on top of the back stack. */
    private View top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }
    /** The line screen: routing mode, automatic and one row per region of the cached list. */
    void openLines() {
        View screen = getLayoutInflater().inflate(R.layout.ref_select_line_fl, root, false);
        // lines tracks the newest line screen; the receiver and refreshRegions compare against it
        // so an older screen never rebinds the current rows.
        lines = screen;
        BroadcastReceiver changed = new BroadcastReceiver() {
            // State broadcasts rebuild this screen only while it is still the current line screen.
            @Override public void onReceive(Context context, Intent intent) { if (lines == screen) bindLines(); }
        };
        // Registration follows attachment, so the receiver lives exactly as long as the screen is
        // in the window; display() detaches it on every screen change.
        screen.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                IntentFilter filter = new IntentFilter(VpnState.CHANGED);
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(changed, filter, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(changed, filter);
            }
            @Override public void onViewDetachedFromWindow(View view) { unregisterReceiver(changed); }
        });
        screen.findViewById(R.id.hoplink_lines_back).setOnClickListener(v -> back());
        screen.findViewById(R.id.hoplink_lines_refresh).setOnClickListener(v -> refreshRegions());
        ((LineViews.Scroller) screen.findViewById(R.id.hoplink_lines_scroll)).onRefresh = this::refreshRegions;
        ((LineViews.ModeSwitch) screen.findViewById(R.id.hoplink_mode_switch)).onModeRequested = (button, smart) -> chooseMode(!smart);
        screen.findViewById(R.id.ref_smart_stream).setOnClickListener(v -> chooseMode(false));
        screen.findViewById(R.id.ref_global_speed).setOnClickListener(v -> chooseMode(true));
        // The touch area flips the mode SessionStore holds now; onModeRequested passes the smart
        // flag, so global is its negation.
        screen.findViewById(R.id.hoplink_mode_switch_touch).setOnClickListener(v -> chooseMode(!SessionStore.get(this).globalProxy()));
        show(screen);
        bindLines();
        refreshRegions();
    }

    /** The open line screen, and the id of a region switch handed to the service. */
    private View lines;
    private String selection;

    /** Binds the mode and rebuilds the rows from the cached region list; reports a finished switch. */
    private void bindLines() {
        SessionStore store = SessionStore.get(this);
        JSONObject state = store.snapshot();
        int phase = state.optInt("service_state", VpnState.DISCONNECTED);
        // Mode changes are locked while the service is connecting or disconnecting; when connected
        // the hint says a change takes effect on the next connection.
        boolean locked = phase == VpnState.CONNECTING || phase == VpnState.DISCONNECTING;
        LineViews.mode(lines, store.globalProxy(), locked, phase == VpnState.CONNECTING ? "正在连接，连接完成后可切换模式"
                : phase == VpnState.DISCONNECTING ? "正在断开，断开后可切换模式"
                : phase == VpnState.CONNECTED ? "模式切换将在下次连接时生效" : "");
        JSONObject change = state.optJSONObject("selection_change");
        // A region switch started here is reported once. When the stored change has the same id
        // and is no longer pending, selection is cleared and its message toasted, so later rebinds
        // stay quiet.
        if (selection != null && change != null && selection.equals(change.optString("id"))
                && !"pending".equals(change.optString("status"))) {
            selection = null;
            toast(change.optString("message"));
        }
        android.view.ViewGroup list = (android.view.ViewGroup) ((android.view.ViewGroup) lines.findViewById(R.id.hoplink_lines_scroll)).getChildAt(0);
        list.removeAllViews();
        // The saved country is normalised through RegionCatalog.code; an empty result means
        // automatic selection.
        String current = RegionCatalog.code(ProxyBridge.preferences(this, "settings").getString("selected_country", ""));
        org.json.JSONArray regions;
        try {
            // An unreadable or missing cache gives an empty list, not an error, so the screen
            // still shows the automatic row.
            regions = new JSONObject(ProxyBridge.preferences(this, "business-session")
                    .getString("regions_cache", "{}")).getJSONArray("list");
        } catch (org.json.JSONException none) {
            regions = new org.json.JSONArray();
        }
        org.json.JSONArray nodes;
        try {
            nodes = store.lines();
        } catch (Exception noConfig) {
            nodes = new org.json.JSONArray();
        }
        // The automatic row is always first and is selected when no country is saved.
        addRegion(list, "自动选择", "", "", true, current.isEmpty(), true, false);
        String tier = tier();
        // With the backend every region gets its own tunnel session, so rows are not tied to the lines of the current one.
        for (RegionCatalog.Entry entry : RegionCatalog.resolve(regions, nodes, ManagedBusiness.enabled(this))) {
            JSONObject item = new JSONObject();
            // Finds the cache entry for this region's country; the loop does not stop early, so
            // with duplicates the last match wins. No match leaves an empty object, whose defaults
            // make the row available and unpaid.
            for (int i = 0; i < regions.length(); i++) {
                JSONObject candidate = regions.optJSONObject(i);
                if (candidate != null && entry.country.equals(RegionCatalog.code(candidate.optString("country")))) item = candidate;
            }
            // A row is available only when both the catalog entry and the cached item allow it. It
            // is marked paid when the item is platinum and the tier is not: for example, tier
            // standard with platinum true gives a paid row, while tier platinum never does.
            addRegion(list, entry.name.isEmpty() ? RegionCatalog.name(entry.country) : entry.name, entry.country, entry.line,
                    false, entry.country.equals(current), entry.available && item.optBoolean("available", true),
                    item.optBoolean("platinum") && !"platinum".equals(tier));
        }
        LineViews.feedback(lines);
    }

    private void addRegion(android.view.ViewGroup list, String title, String country, String line, boolean auto,
            boolean selected, boolean available, boolean paid) {
        View row = getLayoutInflater().inflate(R.layout.ref_line_country_item, list, false);
        LineViews.region(row, title, country, auto, selected, available, paid);
        // Unavailable rows get no click listener, so they cannot be chosen.
        if (available) row.setOnClickListener(v -> chooseRegion(title, country, line, paid));
        list.addView(row);
    }

    /** The membership tier RegionPolicy knows: "expired", "standard", "platinum", or "" before account.get answered. */
    private String tier() {
        VpnMembership.State state = VpnMembership.state(account, System.currentTimeMillis() / 1000);
        // UNKNOWN means no usable account answer yet, which gives an empty tier rather than
        // expired.
        if (state == VpnMembership.State.UNKNOWN) return "";
        if (state != VpnMembership.State.ACTIVE) return "expired";
        return "platinum".equals(account.optString("level")) ? "platinum" : "standard";
    }

    private void chooseRegion(String title, String country, String line, boolean paid) {
        SessionStore store = SessionStore.get(this);
        JSONObject state = store.snapshot();
        int phase = state.optInt("service_state", VpnState.DISCONNECTED);
        JSONObject change = state.optJSONObject("selection_change");
        boolean pending = change != null && "pending".equals(change.optString("status"));
        String current = ProxyBridge.preferences(this, "settings").getString("selected_country", "");
        // RegionPolicy decides from the tier, the phase, any pending switch, whether this is the
        // current region, and whether it is free; each refusal case returns after its message, and
        // any other verdict falls through to apply the region.
        switch (RegionPolicy.check(tier(), phase, pending, RegionCatalog.code(current).equals(country), !paid)) {
            case UNCHANGED:
                return;
            case BUSY:
                toast(pending ? "上一次切换尚未完成，请稍候" : phase == VpnState.CONNECTING
                        ? "正在连接，连接完成后可切换地区" : "正在断开，断开后可切换地区");
                return;
            case EXPIRED:
                toast("开通或续费会员后可选择地区");
                openPlans();
                return;
            case UPGRADE:
                toast("该地区需要铂金会员");
                openPlans();
                return;
            default:
                break;
        }
        // The id links this request to the service's selectionResult report and to the diagnostics
        // record.
        String id = java.util.UUID.randomUUID().toString();
        // While connected, the service does the switch. The pending record makes chooseRegion
        // answer BUSY, and bindLines waits for the final status under this id.
        if (phase == VpnState.CONNECTED) {
            // The service opens a tunnel session for the region, restarts the core and reports through selectionResult.
            selection = id;
            store.selectionResult(id, "country", "pending", "正在切换到" + title, null);
            DeviceCompatibility.startVpn(this, new Intent(this, RelayVpnService.class).setAction("com.lorbetro.stability.CONNECT")
                    .putExtra("selection_id", id).putExtra("country", country).putExtra("line", line));
            return;
        }
        // Start time on the monotonic clock, so the diagnostics duration cannot be thrown off by
        // wall-clock changes.
        long started = android.os.SystemClock.elapsedRealtime();
        background(() -> {
            store.applySelection(line, null, country);
            return title;
        }, done -> {
            refreshState();
            if (lines != null) bindLines();
            toast("已选择" + done);
        }, error -> {
            SelectionDiagnostics.failure(this, id, "country", country, null, "storage", error,
                    android.os.SystemClock.elapsedRealtime() - started);
            // The request ID is only passed for HttpBusinessApi.Failure errors; any other error
            // passes an empty one.
            toast(SelectionDiagnostics.message(this, error, "storage",
                    error instanceof HttpBusinessApi.Failure ? ((HttpBusinessApi.Failure) error).requestID : ""));
        });
    }

    /** Smart routing or global proxy; SessionStore keeps it for the next core config. */
    private void chooseMode(boolean global) {
        SessionStore store = SessionStore.get(this);
        background(() -> {
            // Writes only when the value differs, so tapping the current mode changes nothing
            // stored.
            if (store.globalProxy() != global) store.globalProxy(global);
            return global;
        }, done -> {
            if (lines != null) bindLines();
        }, error -> toast(error.getMessage()));
    }

    /** Reloads the region list (regions.list) into regions_cache; a saved region that left it falls back to automatic. */
    private void refreshRegions() {
        // Captures the screen that started the refresh, so its loading state is cleared even if a
        // newer line screen has opened in the meantime.
        View screen = lines;
        LineViews.loading(screen, true, "正在刷新地区列表…");
        BusinessApi api = api();
        background(() -> {
            JSONObject data = api.call("regions.list", new JSONObject());
            // A not_modified answer keeps regions_cache as it is; the callbacks still run, so the
            // screen clears its loading state.
            if (!data.optBoolean("not_modified")) {
                org.json.JSONArray list = data.getJSONArray("list");
                // commit writes synchronously on the worker, so the cache is saved before
                // reconcileRegions runs and before bindLines reads it back.
                ProxyBridge.preferences(this, "business-session").edit()
                        .putString("regions_cache", ApiCatalog.object("list", list).toString()).commit();
                SessionStore.get(this).reconcileRegions(list);
            }
            return data;
        }, data -> {
            LineViews.loading(screen, false, "");
            // Rows are rebuilt only if this screen is still the current line screen; the home
            // state refreshes in either case.
            if (lines == screen) bindLines();
            refreshState();
        }, error -> LineViews.loading(screen, false, error.getMessage()));
    }

    /** The plans page, reloaded each time it shows: a choice re-binds it, its footer's button opens the pending order or submits one. */
    void openPlans() {
        PurchaseViews.Page page = new PurchaseViews.Page(this, null);
        // The plan tier starts at platinum for active platinum members and at standard otherwise,
        // with no plan chosen yet.
        planTier = platinumActive() ? "platinum" : "standard";
        planSid = "";
        page.actions(this::back, this::openSupport, () -> loadPlans(page), () -> proceed(page), (tier, sid) -> {
            planTier = tier;
            planSid = sid;
            bindPlans(page, false, false);
        });
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Loads on every attach, including a return from the order page; the load is posted so
            // it runs after the attach callback has finished.
            @Override public void onViewAttachedToWindow(View view) { main.post(() -> loadPlans(page)); }
            @Override public void onViewDetachedFromWindow(View view) { }
        });
        show(page);
    }

    /** The new-user trial while account.get's welcome_trial is running, otherwise the free membership draw. */
    void openBenefits() {
        if (newUser()) openTrial();
        else openDraw();
    }

    /** The last services.list answer and its offer (one per answer, so a re-bind keeps the countdown). */
    private JSONObject catalog = new JSONObject();
    /**
     * The offer is created per services.list answer with the elapsed-realtime clock at arrival, so
     * later re-binds keep the same countdown base.
     */
    private DeviceOffer offer = new DeviceOffer(null, 0L);
    private String planTier = "standard";
    private String planSid = "";
    /** Shows the offer on the home banner each second while it lasts. */
    private final Runnable offerTick = new Runnable() {
        @Override public void run() {
            // Removes any pending tick first, so calling run again never leaves two ticks chained.
            main.removeCallbacks(this);
            if (isDestroyed()) return;
            ((DeviceOfferViews.Banner) home.findViewById(R.id.hoplink_offer_banner)).bind(offer);
            // The banner is bound before the active check, so the ended state is shown once before
            // ticking stops.
            if (offer.active(android.os.SystemClock.elapsedRealtime())) main.postDelayed(this, 1000);
        }
    };

    /** Reads services.list for the home offer banner, whose action opens the plans. */
    void loadOffer() {
        // Without the managed backend the banner is left without an action and nothing is fetched.
        if (!ManagedBusiness.enabled(this)) return;
        ((DeviceOfferViews.Banner) home.findViewById(R.id.hoplink_offer_banner)).action(this::openPlans);
        BusinessApi api = api();
        background(() -> api.call("services.list", new JSONObject()), this::catalogLoaded, error -> { });
    }

    private void catalogLoaded(JSONObject data) {
        catalog = data;
        // A missing new_device_offer gives a DeviceOffer built from null.
        offer = new DeviceOffer(data.optJSONObject("new_device_offer"), android.os.SystemClock.elapsedRealtime());
        offerTick.run();
    }

    private boolean platinumActive() {
        // Requires both an active membership and the platinum level.
        return VpnMembership.state(account, System.currentTimeMillis() / 1000) == VpnMembership.State.ACTIVE
                && "platinum".equals(account.optString("level"));
    }

    /** Whether account.get's welcome_trial is running: the benefits tile then leads to the trial page. */
    private boolean newUser() {
        JSONObject trial = account == null ? null : account.optJSONObject("welcome_trial");
        // Only a welcome_trial whose state is exactly active counts; a missing object or any other
        // state does not.
        return trial != null && trial.optString("state").equals("active");
    }

    private void loadPlans(PurchaseViews.Page page) {
        // Shows the loading state over the cached catalog; on failure the page binds with failed
        // set, still using the cached catalog.
        bindPlans(page, true, false);
        BusinessApi api = api();
        background(() -> api.call("services.list", new JSONObject()), data -> {
            catalogLoaded(data);
            bindPlans(page, false, false);
        }, error -> {
            toast(error.getMessage());
            bindPlans(page, false, true);
        });
    }

    private void bindPlans(PurchaseViews.Page page, boolean loading, boolean failed) {
        page.bind(catalog, planTier, planSid, platinumActive(), loading, failed, offer);
    }

    /** The footer's rule: a pending order it does not offer to replace opens, otherwise the chosen plan is ordered. */
    private void proceed(PurchaseViews.Page page) {
        JSONObject pending = catalog.optJSONObject("pending_order");
        MembershipCatalog.Item item = MembershipCatalog.selected(MembershipCatalog.items(catalog, planTier), planSid);
        // A plan is purchasable when one is chosen, its purchase_error is empty, and it is not a
        // standard plan picked by an active platinum member.
        boolean purchasable = item != null && !(platinumActive() && planTier.equals("standard"))
                && item.source.optString("purchase_error").isEmpty();
        // An existing order opens unless the choice is purchasable and the order is still pending
        // and manual (manual defaults to true). For example, a pending manual order with a valid
        // new plan goes on to create a new order, but a chosen plan with a purchase_error reopens
        // the existing order.
        if (pending != null && !(purchasable && pending.optString("state").equals("pending") && pending.optBoolean("manual", true))) {
            openOrder(pending);
            return;
        }
        // New orders also require manual_orders_enabled in the catalog; without it only a toast is
        // shown.
        if (!catalog.optBoolean("manual_orders_enabled")) {
            toast("支付渠道暂未开放");
            return;
        }
        bindPlans(page, true, false);
        BusinessApi api = api();
        // The chosen plan's sid is sent; the answer is an order, which opens the order page.
        background(() -> api.call("orders.create", new JSONObject().put("sid", item.sid)), order -> {
            bindPlans(page, false, false);
            openOrder(order);
        }, error -> {
            toast(error.getMessage());
            bindPlans(page, false, false);
        });
    }

    /** The order status page; its back returns to the plans. */
    private void openOrder(JSONObject order) {
        OrderViews.Page page = new OrderViews.Page(this, null);
        // Holds the newest order answer, so confirm and cancel always send the current billid.
        JSONObject[] shown = {order};
        page.actions(this::back, () -> orderCall(page, shown, "orders.confirm"), () -> orderCall(page, shown, "orders.cancel"), () -> {
            goHome();
            loadAccount();
        }, this::openSupport);
        page.bind(order, false);
        show(page);
    }

    /** orders.confirm (the order's state on the backend) or orders.cancel, then the answer is shown. */
    private void orderCall(OrderViews.Page page, JSONObject[] shown, String operation) {
        // The buttons are shown busy over the current order while the call runs; on failure the
        // last known order is bound again.
        page.bind(shown[0], true);
        String billid = shown[0].optString("billid");
        BusinessApi api = api();
        background(() -> api.call(operation, new JSONObject().put("billid", billid)), order -> {
            shown[0] = order;
            page.bind(order, false);
        }, error -> {
            toast(error.getMessage());
            page.bind(shown[0], false);
        });
    }

    /** Leaves every screen above the home screen. */
    void goHome() {
        // Clearing the stack before show(home) leaves home as the only screen, so back from there
        // closes the activity.
        screens.clear();
        show(home);
    }

    private void openTrial() {
        WelcomeViews.Page[] page = new WelcomeViews.Page[1];
        page[0] = new WelcomeViews.Page(this, this::back, () -> loadTrial(page[0]), () -> {
            // The trial's start action returns home and, only when the service is fully
            // disconnected, clicks the home button so consent and the membership check run as
            // usual.
            goHome();
            // The home button's own path (consent, membership check, start) connects.
            if (SessionStore.get(this).snapshot().optInt("service_state", VpnState.DISCONNECTED) == VpnState.DISCONNECTED)
                connection.performClick();
        }, this::openPlans);
        show(page[0]);
        page[0].bind(account);
        loadTrial(page[0]);
        // Ticks with epoch seconds once per second while this page is on top.
        every(page[0], () -> page[0].tick(System.currentTimeMillis() / 1000));
    }

    private void loadTrial(WelcomeViews.Page page) {
        page.loading(true);
        BusinessApi api = api();
        background(() -> api.call("account.get", new JSONObject()), data -> {
            account = data;
            bindAccount();
            page.bind(data);
        }, error -> {
            toast(error.getMessage());
            page.failed();
        });
    }

    private void openDraw() {
        FreeMembershipViews.Page[] page = new FreeMembershipViews.Page[1];
        page[0] = new FreeMembershipViews.Page(this, this::back, () -> draw(page[0], "free-membership.get"),
                () -> draw(page[0], "free-membership.claim"), this::openReferral, this::openPlans);
        show(page[0]);
        draw(page[0], "free-membership.get");
        every(page[0], page[0]::tick);
    }

    /** free-membership.get or .claim, then the answer is bound; an award shows on the account. */
    private void draw(FreeMembershipViews.Page page, String operation) {
        boolean claim = operation.equals("free-membership.claim");
        // A claim shows its own claiming state; a plain get shows the loading state.
        if (claim) page.claiming();
        else page.loading(true);
        BusinessApi api = api();
        background(() -> api.call(operation, new JSONObject()), data -> {
            page.bind(data);
            // After a claim the account is reloaded, since an award can change the membership.
            if (claim) loadAccount();
        }, error -> {
            toast(error.getMessage());
            page.failed();
        });
    }

    /** Runs tick each second while screen is the current screen, until it leaves the back stack. */
    private void every(View screen, Runnable tick) {
        main.postDelayed(new Runnable() {
            @Override public void run() {
                // The chain stops for good once the activity is destroyed or the screen has left
                // the back stack.
                if (isDestroyed() || !screens.contains(screen)) return;
                // Covered screens are not ticked but keep their place in the chain, so ticking
                // resumes when they return to the top.
                if (screens.get(screens.size() - 1) == screen) tick.run();
                main.postDelayed(this, 1000);
            }
        }, 1000);
    }
    /** The referral overview (referral.get): copy the UID, share the link, rules, rewards and the invite QR. */
    void openReferral() {
        ReferralViews.Page[] page = new ReferralViews.Page[1];
        Runnable refresh = () -> {
            BusinessApi api = api();
            background(() -> api.call("referral.get", new JSONObject()), data -> {
                // Keeps the answer in referral so the rules page, copying, sharing and the QR code
                // use the latest overview data.
                referral = data;
                page[0].bind(data, uid());
            }, error -> page[0].failure());
        };
        // The rules page and the copy action read referral when tapped, so they see whatever
        // refresh stored last.
        page[0] = new ReferralViews.Page(this, uid(), this::back,
                () -> show(new ReferralViews.Rules(this, this::back, referral)), this::openReferralRewards,
                () -> copy("推荐 UID", ReferralViews.uid(referral, uid())), this::shareReferral, this::openReferralQr, refresh);
        show(page[0]);
        refresh.run();
    }

    /** Enter a referrer: referral.eligibility binds the page, then referral.bind with the ten digits typed. */
    void openReferrerInput() {
        ReferralViews.Input[] page = new ReferralViews.Input[1];
        page[0] = new ReferralViews.Input(this, this::back, () -> {
            page[0].submitting(true);
            BusinessApi api = api();
            // The typed value is read on the main thread before the call is queued.
            JSONObject params = ApiCatalog.object("referrer_uid", page[0].value());
            background(() -> api.call("referral.bind", params), data -> {
                page[0].submitting(false);
                page[0].bind(data);
                // A successful bind also updates the referrer tile of an open profile page.
                if (profile != null) profile.bindReferralEligibility(referralState(data));
                toast("推荐 UID 已填写");
            }, error -> {
                page[0].failure();
                toast(error.getMessage());
            });
        });
        show(page[0]);
        BusinessApi api = api();
        background(() -> api.call("referral.eligibility", new JSONObject()), page[0]::bind, error -> page[0].failure());
    }

    /** The last referral.get answer (the overview's data, for the rules, the share link and the QR code). */
    private JSONObject referral = new JSONObject();

    /** The profile's referrer tile follows referral.eligibility. */
    private void loadReferralEligibility() {
        BusinessApi api = api();
        // profile is checked again when the answer arrives, because the page may have closed in
        // the meantime; errors are ignored and leave the tile as it was.
        background(() -> api.call("referral.eligibility", new JSONObject()),
                data -> { if (profile != null) profile.bindReferralEligibility(referralState(data)); }, error -> { });
    }

    private static ReferralEligibility.State referralState(JSONObject data) {
        // One clock reading serves for both building the eligibility and asking its state, so the
        // state is computed at the moment the answer arrives.
        long now = android.os.SystemClock.elapsedRealtime();
        return new ReferralEligibility(data, now).state(now);
    }

    /** Hands the invite link to the system share sheet. */
    private void shareReferral() {
        // Shares share_info from the last referral.get answer, which is empty before that answer
        // arrives.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, referral.optString("share_info"));
        startActivity(Intent.createChooser(send, "分享邀请链接"));
    }

    /** My rewards (referral.rewards); refresh shows loading until the answer is bound. */
    private void openReferralRewards() {
        ReferralViews.Rewards[] page = new ReferralViews.Rewards[1];
        Runnable refresh = () -> {
            page[0].loading(true);
            BusinessApi api = api();
            background(() -> api.call("referral.rewards", new JSONObject()), data -> {
                page[0].bind(data);
                page[0].loading(false);
            }, error -> page[0].failure());
        };
        page[0] = new ReferralViews.Rewards(this, this::back, refresh);
        show(page[0]);
        refresh.run();
    }

    /** The invite QR: the PNG (Base64) of qr_code_image, saved to the device's pictures or shared as a link. */
    private void openReferralQr() {
        // Holds the decoded PNG bytes so the save action writes exactly what is displayed.
        byte[][] png = new byte[1][];
        ReferralViews.Qr page = new ReferralViews.Qr(this, ReferralViews.uid(referral, uid()), this::back, () -> {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "hoplink-invite-" + ReferralViews.uid(referral, uid()) + ".png");
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH only exists from API 29; on older versions the image goes to the
            // default location for pictures.
            if (Build.VERSION.SDK_INT >= 29) values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/HopLink");
            // The MediaStore insert and the write run on the worker; the toast reports success or
            // the error message.
            background(() -> {
                android.net.Uri uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) {
                    out.write(png[0]);
                }
                return uri;
            }, uri -> toast("二维码已保存到相册 Pictures/HopLink"), error -> toast("二维码保存失败：" + error.getMessage()));
        }, this::shareReferral);
        show(page);
        String image = referral.optString("qr_code_image");
        background(() -> {
            // Decoding runs on the worker; invalid Base64 throws and ends in page.unavailable
            // through the failure path.
            png[0] = android.util.Base64.decode(image, android.util.Base64.DEFAULT);
            return android.graphics.BitmapFactory.decodeByteArray(png[0], 0, png[0].length);
        }, bitmap -> {
            // decodeByteArray returns null for bytes that are not an image, which also shows as
            // unavailable.
            if (bitmap == null) page.unavailable();
            else {
                page.image.setImageBitmap(bitmap);
                page.ready();
            }
        }, error -> page.unavailable());
    }
    /**
     * The log page: collect, upload with the chosen topic (the sealed envelope is kept until the
     * upload is confirmed, so a reopened page retries the same report), export, copy the log code.
     */
    void openLogs() {
        // Kept in this process's own preferences: the provider serves only the VPN namespaces.
        android.content.SharedPreferences kept = getSharedPreferences("log-upload", MODE_PRIVATE);
        LogViews.Page[] page = new LogViews.Page[1];
        // Holders for the collected report and the last log code, shared by the collect, upload,
        // export and copy actions.
        JSONObject[] report = new JSONObject[1];
        String[] code = {""};
        Runnable collect = () -> {
            page[0].loading();
            background(() -> LogReport.collect(this), value -> {
                report[0] = value;
                page[0].ready(value);
            }, error -> page[0].collectionFailed("诊断信息收集失败，请重新收集"));
        };
        page[0] = new LogViews.Page(this, this::back, () -> {
            // Once the page reports completion, the same button just leaves the page.
            if (page[0].complete()) {
                back();
                return;
            }
            page[0].busy();
            JSONObject value = report[0];
            String topic = page[0].topic();
            boolean[] unchanged = {false};
            BusinessApi api = api();
            try {
                // The topic goes into the collected report itself, so a later export carries it
                // too.
                value.put("topic", topic);
            } catch (org.json.JSONException never) {
                // A string value under a string key is always accepted.
            }
            background(() -> {
                String key = LogReport.contentKey(value);
                // Identical content to the last confirmed upload is not sent again: the stored
                // answer is returned and flagged as unchanged.
                if (key.equals(kept.getString("uploaded_key", ""))) {
                    unchanged[0] = true;
                    return new JSONObject(kept.getString("answer", "{}"));
                }
                // The sealed envelope is written synchronously before the call, so a crash or
                // failed upload leaves it to be resumed next time.
                kept.edit().putString("envelope", LogReport.freeze(this, value)).commit();
                JSONObject answer = api.call("logs.upload", value);
                // Only after the backend answers are the envelope removed and the content key and
                // answer stored together.
                kept.edit().remove("envelope").putString("uploaded_key", key).putString("answer", answer.toString()).commit();
                return answer;
            }, answer -> {
                code[0] = answer.optString("code");
                if (unchanged[0]) page[0].unchanged(answer);
                else page[0].success(answer);
            }, error -> page[0].failure(error.getMessage(), true));
        }, collect, () -> {
            // Remembers which report the picker was opened for; onActivityResult writes that
            // report.
            exporting = report[0];
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "HopLink-log-"
                            + new java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US).format(new java.util.Date()) + ".json"), EXPORT_LOG);
        }, () -> copy("日志编号", code[0]));
        show(page[0]);
        // A stored envelope means an unconfirmed upload: it is restored and marked pending instead
        // of collecting a new report.
        String envelope = kept.getString("envelope", "");
        if (envelope.isEmpty()) {
            collect.run();
            return;
        }
        page[0].loading();
        background(() -> LogReport.restore(this, envelope), value -> {
            report[0] = value;
            page[0].ready(value);
            page[0].pending();
        }, error -> {
            // An envelope that cannot be restored is discarded and a fresh report is collected.
            kept.edit().remove("envelope").apply();
            collect.run();
        });
    }

    /** Online support: a one-time entry from support.entry, shown in the page's WebView and kept to its origin. */
    void openSupport() {
        // The base address is read once for this page; the entry check and PageClient both judge
        // URLs against it.
        String base = ProxyBridge.preferences(this, "business-session").getString("base_url", "");
        SupportViews.Page[] page = new SupportViews.Page[1];
        Runnable load = () -> {
            page[0].loading();
            BusinessApi api = api();
            background(() -> api.call("support.entry", SupportContext.collect(this)), answer -> {
                // The url from support.entry is loaded only if SupportViews.entry accepts it
                // against the base; otherwise the page shows failure.
                if (SupportViews.entry(base, answer.optString("url"))) page[0].web.loadUrl(answer.optString("url"));
                else page[0].failure();
            }, error -> {
                page[0].failure();
                toast(error.getMessage());
            });
        };
        page[0] = new SupportViews.Page(this, () -> {
            // Back first walks the WebView's history and leaves the page only when there is none.
            if (page[0].web.canGoBack()) page[0].web.goBack();
            else back();
        }, load);
        // JavaScript is enabled for the support page, whose navigation PageClient restricts to the
        // base origin.
        page[0].web.getSettings().setJavaScriptEnabled(true);
        page[0].web.setWebViewClient(new PageClient(base, () -> page[0].loaded(), () -> page[0].failure()));
        show(page[0]);
        load.run();
    }

    /** The play page: play.access read by PlayViews.Access; allowed loads its entry, otherwise the reason is shown. */
    void openPlay() {
        PlayViews.Page[] page = new PlayViews.Page[1];
        Runnable refresh = () -> {
            page[0].loading();
            BusinessApi api = api();
            background(() -> api.call("play.access", new JSONObject()), answer -> {
                long now = System.currentTimeMillis();
                PlayViews.Access access = new PlayViews.Access(answer, now);
                // The state defaults to 0 when missing and is compared with CONNECTED, so the VPN
                // requirement is judged from stored state.
                String denial = access.denial(SessionStore.get(this).snapshot().optInt("service_state") == VpnState.CONNECTED, now);
                if (denial.isEmpty()) {
                    page[0].web.loadUrl(access.url);
                    return;
                }
                page[0].failure();
                // Known denial codes get specific messages; any other code gets the generic
                // not-open message.
                page[0].status.setText(denial.equals("package_required") ? "开通会员后即可访问"
                        : denial.equals("package_expired") ? "会员已到期，续费后即可访问"
                        : denial.equals("vpn_required") ? "请先开启 VPN 再访问" : "暂未开放，请稍后再试");
            }, error -> {
                page[0].failure();
                page[0].status.setText(error.getMessage());
            });
        };
        page[0] = new PlayViews.Page(this, this::back, refresh);
        page[0].web.setWebViewClient(new PageClient(null, () -> page[0].loaded(), () -> page[0].failure()));
        show(page[0]);
        refresh.run();
    }

    /** The anti-loss page: the official links the backend gives; a link opens in the browser. */
    void openAntiLoss() {
        AntiLossViews.Page[] page = new AntiLossViews.Page[1];
        Runnable refresh = () -> {
            // An empty status with loading set while the links are fetched.
            page[0].status("", true);
            BusinessApi api = api();
            background(() -> api.call("antiloss.links", new JSONObject()), answer -> {
                page[0].bind(answer.optJSONObject("links"));
                // The success status carries the local time of the refresh in hours and minutes.
                page[0].status("刷新官方入口，"
                        + new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).format(new java.util.Date()) + " 已更新", false);
            }, error -> {
                page[0].status("", false);
                toast(error.getMessage());
            });
        };
        page[0] = new AntiLossViews.Page(this, this::back, refresh, (label, url) -> {
            // Opens the link in whichever app handles it; when no app can, a toast names the link
            // instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
            } catch (android.content.ActivityNotFoundException error) {
                toast("没有可打开" + label + "的应用");
            }
        });
        show(page[0]);
        refresh.run();
    }

    void checkUpdate() {
        // Asks the updater for a check, passing true.
        ClientUpdater.get(this).check(true);
    }

    /**
     * Request code for the log export picker, checked in onActivityResult.
     */
    private static final int EXPORT_LOG = 9;
    /** The report the create-document picker was opened for. */
    private JSONObject exporting;

    private final BroadcastReceiver downloadDone = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // goAsync keeps the broadcast open so ClientUpdater can finish handling the download
            // after onReceive returns; -1 stands for a missing download id.
            ClientUpdater.get(context).completed(intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1), goAsync());
        }
    };

    /** Writes the exported log report to the document the user created. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Consent granted continues into the membership check; a refused consent does nothing.
        if (requestCode == VPN_CONSENT && resultCode == RESULT_OK) connectIfMember();
        // Everything else must be an accepted export with a target document and a remembered
        // report.
        if (requestCode != EXPORT_LOG || resultCode != RESULT_OK || data == null || data.getData() == null || exporting == null) return;
        JSONObject value = exporting;
        android.net.Uri target = data.getData();
        background(() -> {
            try (java.io.OutputStream output = getContentResolver().openOutputStream(target)) {
                // The report is written as indented JSON (two spaces) in UTF-8.
                output.write(value.toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return target;
        }, done -> toast("日志已导出"), error -> toast("导出失败，请重试"));
    }

    /** Reports a page's finish and main-frame errors; with a support root, navigation stays on SupportViews.origin. */
    private static final class PageClient extends android.webkit.WebViewClient {
        private final String root;
        private final Runnable loaded;
        private final Runnable failed;

        PageClient(String root, Runnable loaded, Runnable failed) {
            this.root = root;
            this.loaded = loaded;
            this.failed = failed;
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Returning true cancels the navigation: with a root, any URL outside its origin is
            // blocked. With a null root (the play page), nothing is blocked.
            return root != null && !SupportViews.origin(root, url);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            loaded.run();
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
            // Only main-frame errors fail the page; errors on images, scripts or other
            // subresources are ignored.
            if (request.isForMainFrame()) failed.run();
        }
    }

    /** Marks the update entries while a newer release is offered. */
    void updateBadge() {
        boolean offered = ClientUpdater.get(this).available();
        FrameLayout settings = home.findViewById(R.id.hoplink_home_settings);
        View dot = settings.findViewById(R.id.ref_remind_red);
        // The dot is created once, with its id, on the first offer; later calls find it and only
        // change its visibility.
        if (dot == null && offered) {
            dot = new View(this);
            dot.setId(R.id.ref_remind_red);
            dot.setBackground(ClientUi.shape(this, 0xffe5484d, 4));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ClientUi.dp(this, 8), ClientUi.dp(this, 8),
                    android.view.Gravity.TOP | android.view.Gravity.END);
            params.setMargins(0, ClientUi.dp(this, 10), ClientUi.dp(this, 10), 0);
            settings.addView(dot, params);
        }
        // Visibility follows the offer each time, so the dot hides again once no update is
        // offered.
        if (dot != null) dot.setVisibility(offered ? View.VISIBLE : View.GONE);
        // The profile row is marked the same way, but only while a profile page exists.
        if (profile == null) return;
        android.view.ViewGroup row = profile.findViewById(R.id.ref_check_update);
        View mark = row.findViewById(R.id.ref_menu_version_upgrade);
        // As with the dot, the mark is added once and afterwards only shown or hidden.
        if (mark == null && offered) {
            mark = ClientUi.text(this, "发现新版本，点击更新", 11, 0xffe5484d, true);
            mark.setId(R.id.ref_menu_version_upgrade);
            row.addView(mark);
        }
        if (mark != null) mark.setVisibility(offered ? View.VISIBLE : View.GONE);
    }

    /** Reconnects the VPN when an update was installed while it was connected. */
    void resumeVpnAfterUpdate() {
        // Sends CONNECT straight to the service, with no consent or membership check on this path.
        DeviceCompatibility.startVpn(this, new Intent(this, RelayVpnService.class).setAction("com.lorbetro.stability.CONNECT"));
    }
}
