/*
 * Drives the line screen against the test backend. start() sets a member level on the backend's
 * device record and reloads the activity's account. Each region tap is then checked twice: in the
 * app's settings preferences and in the tunnel session the backend recorded. deliver() hands every
 * service intent the app starts to one RelayVpnService, and connect() polls it until SessionStore
 * reports connected. After each test a STOP intent goes to that service, and the phase must reach
 * idle before App.reset() clears the singletons.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import backend.Backend;
import backend.Relay;
import backend.State;

/** The line screen: choosing a region, the region list and the routing mode (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {
    /**
     * Created from the first delivered intent and reused afterwards, so every start command
     * reaches the same instance.
     */
    private ServiceController<RelayVpnService> service;
    /**
     * Start-id counter shared by deliver() and reset(); it is incremented once per command.
     */
    private int starts;

    @After
    public void reset() throws Exception {
        // A service exists only in tests that connected, and stopping it first keeps its session
        // from outliving the test.
        if (service != null) {
            service.withIntent(new Intent(RuntimeEnvironment.getApplication(), RelayVpnService.class)
                    .setAction("com.lorbetro.stability.STOP")).startCommand(0, ++starts);
            App.await(() -> "idle".equals(SessionStore.get(RuntimeEnvironment.getApplication()).snapshot().optString("phase")));
        }
        App.reset();
    }

    /** Starts the app as a member of that level, on the home screen. */
    private static MainActivity start(String level) throws Exception {
        MainActivity activity = App.start();
        // account is filled in by the activity's worker, and its device_id is the key the backend
        // uses for devices.
        App.await(() -> activity.account != null);
        Backend backend = App.backend();
        // The backend's state object is its lock, so every edit happens inside this block.
        synchronized (backend.state) {
            State.Device device = backend.state.devices.get(BusinessSession.get(activity).string("device_id"));
            device.membership.level = level;
            // The membership ends one day after the backend's clock; now() is in milliseconds and
            // edate is in seconds, hence the division by 1000.
            device.membership.edate = backend.now() / 1000 + 86400;
        }
        // A second load picks up the edited level, and the wait ends once the account shows it.
        activity.loadAccount();
        App.await(() -> level.equals(activity.account.optString("level")));
        return activity;
    }

    /** Opens the line screen from the home label and waits for the stand-in's regions. */
    private static View lines(MainActivity activity) throws Exception {
        activity.findViewById(R.id.hoplink_network_selector).performClick();
        // The region list arrives asynchronously, and the appearance of the 日本 row marks it as
        // loaded.
        App.await(() -> App.text(App.screen(activity), "日本") != null);
        return App.screen(activity);
    }

    /** Taps the row whose title is that text. */
    private static void tap(MainActivity activity, String title) {
        ((View) App.text(App.screen(activity), title).getParent().getParent()).performClick();
    }

    /** Hands the services the app started to one RelayVpnService, as the system does. */
    private boolean deliver() {
        // Drains every queued start; it always returns true so it can lead an await condition and
        // run on each poll.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(RelayVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++starts);
        }
        return true;
    }

    private void connect(MainActivity activity) throws Exception {
        // A null prepare result means VPN permission is already granted, so no consent activity is
        // started.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.ref_frame_layout_switch).performClick();
        App.await(() -> deliver() && "connected".equals(SessionStore.get(activity).snapshot().optString("phase")));
    }

    private static SharedPreferences settings(MainActivity activity) {
        return ProxyBridge.preferences(activity, "settings");
    }

    private static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.hoplink_network_selector)).getText().toString();
    }

    /** The stand-in's tunnel session the app holds. */
    private static State.Tunnel tunnel(MainActivity activity) throws Exception {
        return App.backend().state.tunnels.get(BusinessSession.get(activity).string("tunnel_session_id"));
    }

    @Test
    public void regionChosenWhileDisconnectedIsAskedForOnNextConnection() throws Exception {
        MainActivity activity = start("standard");
        lines(activity);
        tap(activity, "美国");
        // While disconnected the tap only stores the country code in selected_country.
        App.await(() -> "US".equals(settings(activity).getString("selected_country", "")));
        activity.back();
        App.await(() -> "美国".equals(label(activity)));
        connect(activity);
        // The next connection asks the backend for the stored region.
        assertEquals("US", tunnel(activity).country);
    }

    @Test
    public void regionChosenWhileConnectedSwitchesTheSession() throws Exception {
        MainActivity activity = start("standard");
        connect(activity);
        lines(activity);
        for (String[] region : new String[][] {{"日本", "JP"}, {"美国", "US"}}) {
            tap(activity, region[0]);
            // deliver() runs on every poll so that any service start caused by the switch is
            // delivered; the toast shows the switch has finished.
            App.await(() -> deliver() && ShadowToast.showedToast("已切换到" + region[0]));
            assertEquals(region[1], tunnel(activity).country);
            assertEquals("connected", SessionStore.get(activity).snapshot().optString("phase"));
        }
        activity.back();
        // The home label shows the last region chosen.
        assertEquals("美国", label(activity));
    }

    @Test
    public void standardMemberTappingPlatinumRegionGoesToPlans() throws Exception {
        MainActivity activity = start("standard");
        lines(activity);
        tap(activity, "香港");
        // A standard member who taps this region gets a toast and the purchase page, and nothing
        // is stored in selected_country.
        assertTrue(ShadowToast.showedToast("该地区需要铂金会员"));
        assertTrue(App.screen(activity) instanceof PurchaseViews.Page);
        assertEquals("", settings(activity).getString("selected_country", ""));
    }

    @Test
    public void regionMissingFromRefreshedListFallsBackToAutomatic() throws Exception {
        MainActivity activity = start("standard");
        View screen = lines(activity);
        tap(activity, "新加坡");
        App.await(() -> "SG".equals(settings(activity).getString("selected_country", "")));
        Backend backend = App.backend();
        Relay singapore = backend.relay("SG");
        int index;
        // SG is taken out under the state lock, and the finally block puts it back at its old
        // index so the shared backend's list is unchanged for later tests.
        synchronized (backend.state) {
            index = backend.relays.indexOf(singapore);
            backend.relays.remove(singapore);
        }
        try {
            screen.findViewById(R.id.hoplink_lines_refresh).performClick();
            // The refresh has landed once the SG row is gone.
            App.await(() -> App.text(screen, "新加坡") == null);
        } finally {
            synchronized (backend.state) {
                backend.relays.add(index, singapore);
            }
        }
        // The default x tells an absent key apart from a stored empty string; the selection was
        // reset to empty.
        assertEquals("", settings(activity).getString("selected_country", "x"));
        activity.back();
        assertEquals("自动选择", label(activity));
    }

    @Test
    public void modeSwitchSetsProxyAllOfTheNextConfig() throws Exception {
        MainActivity activity = start("standard");
        View screen = lines(activity);
        Switch mode = screen.findViewById(R.id.hoplink_mode_switch);
        // A fresh install shows smart routing, the mode its next connection would use.
        assertTrue(mode.isChecked() && screen.findViewById(R.id.ref_smart_stream).isSelected());
        // The switch and the two mode buttons follow each other in both directions, and each
        // change is awaited before the next step.
        mode.performClick();
        App.await(() -> screen.findViewById(R.id.ref_global_speed).isSelected());
        screen.findViewById(R.id.ref_smart_stream).performClick();
        App.await(() -> mode.isChecked() && screen.findViewById(R.id.ref_smart_stream).isSelected());
        screen.findViewById(R.id.ref_global_speed).performClick();
        App.await(() -> !mode.isChecked());
        assertTrue(screen.findViewById(R.id.ref_global_speed).isSelected());
        activity.back();
        connect(activity);
        // Global mode shows up as proxy_all in the config summary of the connection made
        // afterwards.
        assertTrue(SessionStore.get(activity).snapshot().getJSONObject("config_summary").getBoolean("proxy_all"));
    }
}
