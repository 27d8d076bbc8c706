/*
 * Robolectric tests drive MainActivity through the profile, the account page and the device
 * manager against the backend that App.backend() serves, and check the results both in the views
 * (text, toasts, clipboard, dialogs) and in the backend's State records. Each test starts from
 * signedIn, which registers a fresh user with password "secret1"; accountPage goes one screen
 * further. The tests http and secondDevice call the backend directly over HTTP to act as a second
 * device. App.reset runs after every test.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.State;

/** Issue 6: profile, account page and device manager, driven from MainActivity on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs after every test, so the next test starts from whatever App.reset leaves.
     */
    @After public void reset() throws Exception {
        App.reset();
    }

    /**
     * Only set by signedIn, so every test must go through signedIn or accountPage before using it.
     */
    private MainActivity app;
    /**
     * "u" plus the first 8 characters of a random UUID, e.g. "u1a2b3c4d", gives each test instance
     * its own username to register.
     */
    private final String user = "u" + UUID.randomUUID().toString().substring(0, 8);

    /** Starts the app, registers user with password "secret1" through the profile's sign-in form, back on the profile. */
    private ProfileViews.Page signedIn() throws Exception {
        app = App.start();
        // The settings link opens the profile page; while logged out, the account entry on it
        // opens the sign-in form.
        app.findViewById(R.id.hoplink_home_settings).performClick();
        ProfileViews.Page profile = (ProfileViews.Page) App.screen(app);
        profile.findViewById(R.id.ref_user_account_page).performClick();
        AuthViews.Form form = (AuthViews.Form) App.screen(app);
        form.username.setText(user);
        form.password.setText("secret1");
        form.register.performClick();
        // Registration answers asynchronously; the wait ends only when the profile is the current
        // screen again and shows the new username.
        App.await(() -> App.screen(app) == profile && App.text(profile, user) != null);
        return profile;
    }

    private DeviceViews.Account accountPage() throws Exception {
        // Once signed in, the same account entry opens the account page instead of the form.
        signedIn().findViewById(R.id.ref_user_account_page).performClick();
        return (DeviceViews.Account) App.screen(app);
    }

    /**
     * Returns null after the account is deleted, which deleteNeedsTheRightPassword checks.
     */
    private State.Account stored() throws Exception {
        return App.backend().state.account(user);
    }

    /** A test-side HTTP call to the stand-in; the answer carries its status. */
    private static JSONObject http(String path, String token, JSONObject body) throws Exception {
        // Every call is a POST, with the JSON body written as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(App.backend().url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        int status = connection.getResponseCode();
        // Statuses below 300 read the normal stream and others read the error stream, so error
        // bodies are still parsed; the status is added to the JSON for callers to test.
        try (InputStream input = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).put("status", status);
        }
    }

    /** Registers a new Windows device on the stand-in and logs it in as user; its gid. */
    private String secondDevice(String password) throws Exception {
        // Registers an anonymous device with a random installation id and secret; its access_token
        // then authorizes the login as user.
        JSONObject device = http("app36/device", null, new JSONObject().put("installation_id", UUID.randomUUID().toString())
                .put("installation_secret", UUID.randomUUID().toString()).put("platform", "windows"));
        JSONObject login = http("app36/user/login", device.getString("access_token"),
                new JSONObject().put("username", user).put("password", password));
        // Null when the login status is not 200, e.g. with a wrong password.
        return login.getInt("status") == 200 ? device.getString("gid") : null;
    }

    private static View dialog() {
        // The latest dialog's decor view, so its buttons can be found by their text.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void profileShowsAccountAndCopiesUid() throws Exception {
        ProfileViews.Page profile = signedIn();
        String uid = stored().uid;
        assertNotNull(App.text(profile, "UID: " + uid));
        assertNotNull(App.text(profile, "青铜会员"));
        assertTrue(((TextView) profile.findViewById(R.id.hoplink_profile_remaining)).getText().toString().startsWith("剩余 3 天"));
        profile.findViewById(R.id.ref_click_copy_gid).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制UID", ShadowToast.getTextOfLatestToast());
    }

    /** Back as soon as the name shows: the referral eligibility that answers later finds no profile and is dropped. */
    @Test
    public void leavingProfileBeforeEligibilityKeepsRunning() throws Exception {
        signedIn();
        app.onBackPressed();
        // Reads the private worker executor by reflection; waiting up to 20 seconds for a no-op
        // task gives earlier work on it time to finish.
        Field worker = MainActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(app)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Runs the results posted to the main thread; the test passes if the home screen's view is
        // still found afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.findViewById(R.id.hoplink_home_settings));
    }

    @Test
    public void revealsAndChangesPassword() throws Exception {
        DeviceViews.Account page = accountPage();
        page.passwordEye.performClick();
        // Revealing the password is asynchronous, hence the wait.
        App.await(() -> page.passwordValue.getText().toString().equals("secret1"));
        App.click(page, "修改密码");
        SecurityViews.Password form = (SecurityViews.Password) App.screen(app);
        form.password.setText("fresh22");
        form.submit.performClick();
        App.await(() -> App.screen(app) == page);
        // After the change the value is masked again as six asterisks.
        assertEquals("******", page.passwordValue.getText().toString());
        // The old password must now fail to log in and the new one must succeed.
        assertNull(secondDevice("secret1"));
        assertNotNull(secondDevice("fresh22"));
    }

    @Test
    public void removesAnotherDevice() throws Exception {
        signedIn().findViewById(R.id.hoplink_profile_devices).performClick();
        DeviceViews.Manager manager = (DeviceViews.Manager) App.screen(app);
        // The second device is added after the manager opened, so the action click must reload the
        // list for it to appear.
        String other = secondDevice("secret1");
        manager.action.performClick();
        App.await(() -> App.text(manager, "UID " + other) != null);
        // "2/3" is the device count the manager shows once the second device is listed.
        assertNotNull(App.text(manager, "2/3"));
        ((View) App.text(manager, "UID " + other).getParent().getParent()).performClick();
        App.click(dialog(), "移除设备");
        // Two dialogs in turn: the device's options, then the confirmation.
        App.click(dialog(), "确认移除");
        // The count falls to "1/3", and the backend's record for the removed device no longer has
        // an account.
        App.await(() -> App.text(manager, "1/3") != null);
        assertNull(App.text(manager, "UID " + other));
        assertNull(App.backend().state.device(other).accountUid);
    }

    @Test
    public void logOutReturnsToDeviceIdentity() throws Exception {
        DeviceViews.Account page = accountPage();
        App.click(page, "退出账户");
        // Confirms the log-out alert with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.await(() -> !app.loggedIn() && App.screen(app) instanceof ProfileViews.Page
                && App.text(App.screen(app), "设备账户") != null);
        ProfileViews.Page profile = (ProfileViews.Page) App.screen(app);
        // After log-out the profile shows the device's own gid as its UID.
        String gid = BusinessSession.get(app).string("gid");
        assertNotNull(App.text(profile, "UID: " + gid));
        assertNull(App.backend().state.device(gid).accountUid);
        app.back();
        TextView home = app.findViewById(R.id.ref_tv_membership_time);
        // The home screen's membership line shows the device account too.
        assertTrue(home.getText().toString().startsWith("设备账户"));
        app.findViewById(R.id.hoplink_home_settings).performClick();
        App.screen(app).findViewById(R.id.ref_user_account_page).performClick();
        // With no user logged in, the account entry leads to the sign-in form again.
        assertTrue(App.screen(app) instanceof AuthViews.Form);
    }

    @Test
    public void deleteNeedsTheRightPassword() throws Exception {
        DeviceViews.Account page = accountPage();
        App.click(page, "注销账户");
        View box = dialog();
        EditText password = box.findViewById(R.id.ref_delete_account_tie_login_password);
        // The password field's layout holds two child views.
        assertEquals(2, ((ViewGroup) box.findViewById(R.id.ref_delete_account_til_login_password)).getChildCount());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        App.click(box, "确认注销");
        // An empty password is rejected locally with a toast before any request.
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        password.setText("wrong99");
        App.click(box, "确认注销");
        // A wrong password brings the server's error code into the toast, and the account stays
        // stored.
        App.await(() -> ShadowToast.getTextOfLatestToast().contains("invalid_credentials"));
        assertNotNull(stored());
        password.setText("secret1");
        App.click(box, "确认注销");
        // The right password deletes the account, logs out and returns to the profile.
        App.await(() -> !app.loggedIn() && App.screen(app) instanceof ProfileViews.Page);
        assertNull(stored());
    }
}
