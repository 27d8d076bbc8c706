/*
 * Sets up process-wide monitoring when the application object is created. A default
 * uncaught-exception handler records each crash and then passes it to the previous handler, or
 * kills the process if there was none. In the process where ProxyBridge.owner is true, it collects
 * earlier exit records, posts a heartbeat after 30 seconds and logs screen, power-save and idle
 * broadcasts. In any other process it counts started activities to log foreground and background
 * transitions. Memory-pressure callbacks are logged as events too.
 */
package com.lorbetro.stability;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class HopLinkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // Because this runs inside try/finally, the chained handler or the process kill
                // still happens even if recording the crash throws.
                ClientEvidence.crash(this, error);
            } finally {
                if (previous != null) previous.uncaughtException(thread, error);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            }
        });
        ClientEvidence.emit(this, "app_start", "started");
        // Global receivers and exit collection run only in the owning process;
        // other application instances only track foreground/background.
        if (ProxyBridge.owner) {
            // Collect exit records left by earlier processes.
            ClientEvidence.get(this).collectExits();
            // Record a process heartbeat after 30 seconds.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    ClientDiagnostics.get(this).record("runtime", "process", "ok", "none",
                            30000L, "", 0),
                    30000L);
            // Screen on/off and the three power and idle actions all feed one receiver.
            IntentFilter lifecycle = new IntentFilter();
            for (String action : new String[] {
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                    "android.os.action.POWER_SAVE_MODE_CHANGED",
                    "android.os.action.DEVICE_IDLE_MODE_CHANGED",
                    "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"}) lifecycle.addAction(action);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    String action = i.getAction();
                    // Screen on and screen off map to ("screen", "on") and ("screen", "off").
                    // Every other action maps to ("environment", "changed").
                    ClientEvidence.emit(c, Intent.ACTION_SCREEN_ON.equals(action)
                            || Intent.ACTION_SCREEN_OFF.equals(action) ? "screen" : "environment",
                            Intent.ACTION_SCREEN_ON.equals(action) ? "on"
                                    : Intent.ACTION_SCREEN_OFF.equals(action) ? "off" : "changed");
                }
            };
            // API 33 and later require an export flag for runtime receivers. NOT_EXPORTED still
            // receives these system broadcasts but not broadcasts from other apps.
            if (android.os.Build.VERSION.SDK_INT >= 33)
                registerReceiver(receiver, lifecycle, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(receiver, lifecycle);
        } else registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // visible counts started activities minus stopped ones. "foreground" is logged only
            // when it goes from 0 to 1, and "background" only when it goes from 1 back to 0.
            int visible;
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {
                if (visible++ == 0) ClientEvidence.emit(a, "foreground", "foreground");
            }
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {
                if (--visible == 0) ClientEvidence.emit(a, "background", "background");
            }
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is clamped to at least 0 and recorded under the "attempt" key.
        ClientEvidence.emit(this, "trim_memory", ApiCatalog.object("attempt", Math.max(0, level)));
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        ClientEvidence.emit(this, "low_memory", "warning");
        super.onLowMemory();
    }
}
