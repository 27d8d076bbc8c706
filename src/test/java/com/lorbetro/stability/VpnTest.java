/*
 * Robolectric tests of the VPN flow. The home switch asks for consent, the app sends a service
 * intent, and deliver hands that intent to a RelayVpnService built by Robolectric. Progress is
 * read from the SessionStore snapshot: phase, detail, endpoint and byte counts. The tests cover
 * connect and stop, a start refused for lack of membership, a relay that refuses connections,
 * intents that must not start a session, and lease renewal; any service is destroyed before
 * App.reset after each test.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import backend.Backend;
import backend.State;
import device.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Created on the first delivered intent and reused for later ones, so a stop reaches the same
     * service that connected.
     */
    private ServiceController<RelayVpnService> service;

    @After public void reset() throws Exception {
        if (service != null) service.destroy();
        App.reset();
    }

    private static JSONObject state() {
        return SessionStore.get(RuntimeEnvironment.getApplication()).snapshot();
    }

    /** The home button asks for consent first; the user allows it, as the system's dialog would. */
    private static void press(MainActivity activity) {
        activity.findViewById(R.id.ref_frame_layout_switch).performClick();
        // No consent intent means the VPN was already prepared; otherwise prepare is set to return
        // null, the platform's answer once consent is given, and RESULT_OK is fed back.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent == null) return;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
    }

    /** The system starts the service for the intent the app sent. */
    private void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) service = Robolectric.buildService(RelayVpnService.class, intent).create();
        // Passes flags 0 and start id 1 to onStartCommand along with the app's intent.
        service.withIntent(intent).startCommand(0, 1);
    }

    private MainActivity connect(Backend backend) throws Exception {
        MainActivity activity = App.start();
        press(activity);
        deliver();
        // Waits for either end state so that a failed connect ends the wait too; each caller
        // checks which one it got.
        App.await(() -> state().optString("phase").matches("connected|error"));
        return activity;
    }

    @Test
    public void connectAndStopFromTheHomeButton() throws Exception {
        Backend backend = App.backend();
        MainActivity activity = connect(backend);
        assertEquals("connected", state().optString("phase"));
        // The endpoint must end with the port of the backend's JP relay.
        String port = String.valueOf(backend.relay("JP").port());
        assertTrue(state().optString("endpoint").endsWith(":" + port));
        TextView label = activity.findViewById(R.id.ref_tv_show_vpn_state);
        App.await(() -> label.getText().toString().equals("关闭 VPN"));
        App.await(() -> shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.text").startsWith("已连接"));
        // A packet from the interface goes to the node and back; the traffic stats count it.
        ShadowVpnBuilder.device().write(java.nio.ByteBuffer.wrap("twelve bytes".getBytes()));
        // "twelve bytes" is 12 ASCII bytes, so both counters reaching 12 shows that the packet
        // went out and came back.
        App.await(() -> state().optLong("downloaded_bytes") >= 12 && state().optLong("uploaded_bytes") >= 12);
        // The tunnel's session id is read before the stop; the backend must then list that tunnel
        // as closed.
        String session = BusinessSession.get(activity).string("tunnel_session_id");
        press(activity);
        deliver();
        App.await(() -> label.getText().toString().equals("开启 VPN"));
        assertEquals("idle", state().optString("phase"));
        assertEquals("closed", backend.state.tunnels.get(session).state);
    }

    @Test
    public void endedMembershipEndsInErrorWithoutSession() throws Exception {
        Backend backend = App.backend();
        MainActivity activity = App.start();
        App.await(() -> activity.account != null);
        int sessions = backend.state.tunnels.size();
        // Four days on the backend clock are meant to end the device's membership before the VPN
        // is pressed.
        backend.advance(Duration.ofDays(4));
        try {
            press(activity);
            deliver();
            App.await(() -> state().optString("phase").equals("error"));
        } finally {
            backend.advance(Duration.ofDays(-4));
        }
        assertTrue(state().optString("detail").contains("当前没有有效会员"));
        // A refused start creates no tunnel session on the backend.
        assertEquals(sessions, backend.state.tunnels.size());
    }

    @Test
    public void refusingNodeEndsInErrorAtNodeTcp() throws Exception {
        // A second backend with every relay stopped, so the connection to the node fails and the
        // detail must name the node_tcp stage in full-width brackets.
        Backend refusing = Backend.start(0, null);
        try {
            for (backend.Relay relay : refusing.relays) relay.stop();
            MainActivity activity = App.start(refusing.url());
            press(activity);
            deliver();
            App.await(() -> state().optString("phase").equals("error"));
            assertTrue(state().optString("detail").contains("（" + ClientDiagnostics.stageLabel("node_tcp") + "）"));
        } finally {
            refusing.stop();
        }
    }

    @Test
    public void stopAndUnwantedRestartAreRefused() throws Exception {
        // STOP is refused even with both flags true.
        assertTrue(!ServiceRestartPolicy.mayStart("com.lorbetro.stability.STOP", true, true));
        int sessions = App.backend().state.tunnels.size();
        App.start();
        ShadowVpnService.setPrepareResult(null);
        // A restart, and a connect that arrives after the user's stop, while the VPN is not wanted.
        for (String action : new String[] {"com.lorbetro.stability.RECOVER", "com.lorbetro.stability.CONNECT"}) {
            if (service != null) service.destroy();
            // Each action gets a fresh service, which must stop itself; the unchanged tunnel count
            // below shows that neither action opened a session.
            service = Robolectric.buildService(RelayVpnService.class, new Intent(action)).create().startCommand(0, 1);
            assertTrue(action, shadowOf(service.get()).isStoppedBySelf());
        }
        assertEquals(sessions, App.backend().state.tunnels.size());
    }

    @Test
    public void leaseNearItsEndIsRenewed() throws Exception {
        Backend backend = App.backend();
        long lease = backend.leaseMs;
        // A 60 s lease; after 41 s of the device clock only 19 s remain, and the client must have
        // renewed by then, changing leaseExpires.
        backend.leaseMs = 60_000L;
        try {
            MainActivity activity = connect(backend);
            State.Tunnel tunnel = backend.state.tunnels.get(BusinessSession.get(activity).string("tunnel_session_id"));
            assertNotNull(tunnel);
            long first = tunnel.leaseExpires;
            ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
            App.await(() -> tunnel.leaseExpires != first);
            assertNotEquals(first, tunnel.leaseExpires);
        } finally {
            backend.leaseMs = lease;
        }
    }
}
