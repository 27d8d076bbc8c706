/*
 * Robolectric tests of sign-in against the backend that App provides. One test drives the account
 * form in the UI through a refused empty password, registration, a wrong-password login and a good
 * login. The others call HttpBusinessApi directly to check token refresh after a clock jump,
 * re-registration of the same device after a stale device token, and reuse of the command key
 * across retried logins. App.reset runs after every test, and the usernames the tests register
 * carry a random suffix so they do not collide.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After public void reset() throws Exception { App.reset(); }

    /**
     * Goes from home through settings to the account row and casts the screen then shown to the
     * account form, so it throws ClassCastException if that row opens any other page.
     */
    private static AuthViews.Form openForm(MainActivity activity) throws Exception {
        activity.findViewById(R.id.hoplink_home_settings).performClick();
        App.screen(activity).findViewById(R.id.ref_user_account_page).performClick();
        return (AuthViews.Form) App.screen(activity);
    }

    private static void type(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }


    @Test
    public void registerThenLogInThroughTheForm() throws Exception {
        Backend backend = App.backend();
        MainActivity activity = App.start();
        TextView home = activity.findViewById(R.id.ref_tv_membership_time);
        // The name is u plus the first 8 characters of a random UUID, for example u1a2b3c4d, and
        // the home label is later matched to it by prefix.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        AuthViews.Form form = openForm(activity);
        // An empty field is refused before any request.
        type(form, R.id.ref_tie_login_username, name);
        App.click(form, "注册");
        assertTrue(App.text(form, "请填写密码") != null);
        type(form, R.id.ref_tie_login_password, "secret-1");
        App.click(form, "注册");
        // Waited for rather than asserted, because the membership label only changes once the
        // register call has returned.
        App.await(() -> home.getText().toString().startsWith(name));
        // Registering binds the calling device to the new account, so exactly one device is listed
        // for it.
        assertEquals(1, backend.state.devicesOf(backend.state.account(name)).size());

        // A new installation signs in to the same account; a wrong password shows the server's answer.
        BusinessSession.get(activity).clear();
        // Commit, unlike apply, writes the cleared logged_in flag at once, before the back press
        // returns to the home screen.
        ProxyBridge.preferences(activity, "business-session").edit().putBoolean("logged_in", false).commit();
        activity.onBackPressed();
        form = openForm(activity);
        type(form, R.id.ref_tie_login_username, name);
        type(form, R.id.ref_tie_login_password, "wrong");
        App.click(form, "登录");
        // The lambda below needs an effectively final variable, and form was reassigned above, so
        // it captures this copy.
        AuthViews.Form shown = form;
        // The form shows the backend's error code together with the HTTP status; a wrong password
        // gives 403 invalid_credentials.
        App.await(() -> App.text(shown, "后台：invalid_credentials（HTTP 403）") != null);
        type(form, R.id.ref_tie_login_password, "secret-1");
        App.click(form, "登录");
        App.await(() -> App.screen(activity) instanceof ProfileViews.Page);
        App.await(() -> home.getText().toString().startsWith(name));
        // The second sign-in binds another device to the same account, which only passes while the
        // backend's device limit is at least 2.
        assertEquals(2, backend.state.devicesOf(backend.state.account(name)).size());
    }

    /**
     * Builds a client for the backend URL and registers a random r-prefixed user with it, which
     * leaves that account's tokens in the activity's session store.
     */
    private static HttpBusinessApi signedIn(MainActivity activity) throws Exception {
        HttpBusinessApi api = new HttpBusinessApi(activity, new ApiCatalog(activity), App.backend().url());
        api.call("account.register", ApiCatalog.object("username", "r" + UUID.randomUUID().toString().substring(0, 8), "password", "pw"));
        return api;
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        MainActivity activity = App.start();
        HttpBusinessApi api = signedIn(activity);
        String token = BusinessSession.get(activity).string("access_token");
        // Two hours on the backend clock are meant to expire the access token, so the call must
        // refresh it and retry.
        App.backend().advance(Duration.ofHours(2));
        try {
            JSONObject account = api.call("account.get", new JSONObject());
            assertTrue(account.optString("username").startsWith("r"));
            assertNotEquals(token, BusinessSession.get(activity).string("access_token"));
        } finally {
            // The clock is moved back in finally, so the tests that follow do not run on a shifted
            // clock even when an assertion fails.
            App.backend().advance(Duration.ofHours(-2));
        }
    }

    @Test
    public void invalidDeviceTokenBootstrapsTheSameDeviceOnce() throws Exception {
        MainActivity activity = App.start();
        HttpBusinessApi api = signedIn(activity);
        BusinessSession session = BusinessSession.get(activity);
        String device = session.string("device_id");
        // Only device_token is overwritten, so the re-registration must find the device by its
        // unchanged installation and keep its device_id.
        session.merge(ApiCatalog.object("device_token", "stale"));
        api.call("auth.context", new JSONObject());
        assertEquals(device, session.string("device_id"));
        assertNotEquals("stale", session.string("device_token"));
    }

    @Test
    public void retriedLoginReusesItsCommandKey() throws Exception {
        MainActivity activity = App.start();
        HttpBusinessApi api = new HttpBusinessApi(activity, new ApiCatalog(activity), App.backend().url());
        BusinessSession session = BusinessSession.get(activity);
        String[] keys = new String[3];
        // Three failing logins: the first two send identical bodies and the third a different
        // password.
        for (int i = 0; i < 3; i++) {
            try {
                api.call("account.login", ApiCatalog.object("username", "nobody", "password", i < 2 ? "a" : "b"));
            } catch (HttpBusinessApi.Failure expected) {
                // The key is read only when the call throws; a call that succeeded would leave
                // this slot null and fail the comparison below.
                keys[i] = session.string("command_key");
            }
        }
        assertEquals(keys[0], keys[1]);
        assertNotEquals(keys[1], keys[2]);
    }
}
