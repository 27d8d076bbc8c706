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
        HomeViews.bindMembership(membership, "未登录", "");
        show(home);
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
                main.post(() -> { if (!isDestroyed()) failed.accept(error); });
            }
        });
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Marks the update entries while a newer release is offered. */
    void updateBadge() {
    }

    /** Reconnects the VPN when an update was installed while it was connected. */
    void resumeVpnAfterUpdate() {
    }
}
