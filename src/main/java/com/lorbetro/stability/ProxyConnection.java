/*
 * Keeps a binding to RelayVpnService in a process that is not the owner, so a dropped service can
 * be restarted while the VPN is still wanted. The public entry points post to the main thread and
 * share one lazily created instance. Each decision rereads the wanted setting after clearing the
 * preference cache. attach registers a state-change receiver and binds, detach undoes both, and
 * lost marks a dropped connection whose return should start a recovery.
 */
package com.lorbetro.stability;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

final class ProxyConnection implements ServiceConnection {
    /**
     * Posting each entry point here keeps instance and the bound, observing and lost flags on the
     * main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static ProxyConnection instance;
    private final Context context;
    private boolean bound, observing, lost;

    private ProxyConnection(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds when wanted is set and the status says connected or connecting, and unbinds when
     * wanted is cleared. In any other case the binding stays as it is. A missing service_state
     * reads as 0 through optInt.
     */
    static void sync(Context context, JSONObject status) {
        if (ProxyBridge.owner) return;
        main.post(() -> {
            if (instance == null) instance = new ProxyConnection(context);
            try {
                if (!ProxyBridge.preferences(context, "settings").getBoolean("wanted", false)) {
                    instance.detach();
                } else if (status.optInt("service_state") == VpnState.CONNECTED || status.optInt("service_state") == VpnState.CONNECTING) {
                    instance.attach();
                }
            } catch (Exception e) {
                Log.w("HopLinkLifecycle", "control state temporarily unavailable", e);
            }
        });
    }

    static void bind(Context context) {
        if (ProxyBridge.owner) return;
        main.post(() -> {
            if (instance == null) instance = new ProxyConnection(context);
            instance.attach();
        });
    }

    static void unbind() {
        if (ProxyBridge.owner) return;
        main.post(() -> {
            if (instance != null) instance.detach();
        });
    }

    private void attach() {
        // bound is only set after the receiver is registered, so an existing binding already has
        // its receiver.
        if (bound) return;
        if (!observing) {
            IntentFilter filter = new IntentFilter("com.lorbetro.stability.STATE_CHANGED");
            // From API 33 the receiver is registered as not exported, so only this app can deliver
            // the action to it.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(stopped, filter, Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(stopped, filter);
            observing = true;
        }
        // bound records only whether bindService accepted the request. The connection itself
        // arrives later in onServiceConnected.
        bound = context.bindService(new Intent(context, RelayVpnService.class).setAction("com.lorbetro.stability.CONTROL"), this, Context.BIND_AUTO_CREATE);
        Log.i("HopLinkLifecycle", "control bind=" + bound);
    }

    private void detach() {
        // Clearing lost means a later reconnect is not treated as a recovery.
        lost = false;
        if (bound) {
            bound = false;
            // Unbinding or unregistering what the system no longer holds throws
            // IllegalArgumentException. Ignoring it lets detach run more than once.
            try { context.unbindService(this); } catch (IllegalArgumentException e) { }
        }
        if (observing) {
            observing = false;
            try { context.unregisterReceiver(stopped); } catch (IllegalArgumentException e) { }
        }
    }

    private final BroadcastReceiver stopped = new BroadcastReceiver() {
        @Override public void onReceive(Context receiverContext, Intent intent) {
            try {
                ProxyPreferences.invalidateAll();
                if (!ProxyBridge.preferences(context, "settings").getBoolean("wanted", false)) detach();
            } catch (Exception e) {
                Log.w("HopLinkLifecycle", "control state temporarily unavailable", e);
            }
        }
    };

    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.i("HopLinkLifecycle", "control connected; recovering=" + lost);
        // lost is taken and cleared before the settings read, so a failure there drops the pending
        // recovery.
        boolean recovering = lost;
        lost = false;
        try {
            ProxyPreferences.invalidateAll();
            if (!ProxyBridge.preferences(context, "settings").getBoolean("wanted", false)) detach();
            else if (recovering) recover();
        } catch (Exception e) {
            Log.w("HopLinkLifecycle", "control state temporarily unavailable", e);
        }
    }

    private void recover() {
        try {
            ProxyPreferences.invalidateAll();
            if (!ProxyBridge.preferences(context, "settings").getBoolean("wanted", false)) {
                detach();
                return;
            }
            Intent intent = new Intent(context, RelayVpnService.class).setAction("com.lorbetro.stability.RECOVER");
            DeviceCompatibility.startVpn(context, intent);
        } catch (Exception e) {
            Log.w("HopLinkLifecycle", "control recovery could not start", e);
        }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        Log.i("HopLinkLifecycle", "control disconnected");
        // Disconnects after detach are ignored. Otherwise recover starts the service now, and lost
        // stays set so the reconnection calls recover again.
        if (!bound) return;
        lost = true;
        recover();
    }
    @Override public void onBindingDied(ComponentName name) {
        // A dead binding does not come back by itself, so it is torn down and, if still wanted,
        // bound anew. lost is set after detach because detach clears it, and it makes the new
        // connection run recover.
        detach();
        try {
            ProxyPreferences.invalidateAll();
            if (ProxyBridge.preferences(context, "settings").getBoolean("wanted", false)) {
                lost = true;
                attach();
            }
        } catch (Exception e) {
            Log.w("HopLinkLifecycle", "control binding could not be renewed", e);
        }
    }
    /**
     * A null binder means the service refused the bind, so the binding and receiver are dropped.
     */
    @Override public void onNullBinding(ComponentName name) { detach(); }
}
