/*
 * Covers referrals against the test backend: binding a referrer UID from the profile, rejecting an
 * ID that is too short, refusing a binding made after the window closes, and the invite page's
 * copy, share, QR code and save. referrer() registers a second account directly over HTTPS with
 * its own device token, so the app has a real UID to bind. Tests reach the profile tiles through
 * profile(), and enter() waits for eligibility before it types. Every test ends with App.reset().
 */
package com.lorbetro.stability;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    @After public void reset() throws Exception { App.reset(); }

    @Test
    public void bindingShowsOnReferrersOverviewAndRewardsAndClosesTheTile() throws Exception {
        // System.nanoTime() keeps the name unique, since accounts stay in the shared backend
        // across tests.
        String name = "referrer" + System.nanoTime(), referrer = referrer(name);
        MainActivity app = App.start();
        View profile = profile(app), tile = profile.findViewById(R.id.ref_drawer_input_referrerID);
        // The tile is waited on until it becomes enabled before it is used.
        App.await(tile::isEnabled);
        // The invitee's UID is captured before logging in replaces it, because the referrer's
        // reward list names it.
        String invitee = app.uid();
        View input = enter(app, tile, referrer);
        App.click(input, "确认填写");
        App.await(() -> App.text(input, "已填写") != null);
        app.back();
        // Once a binding succeeds, the tile is disabled.
        assertFalse(tile.isEnabled());
        profile.findViewById(R.id.ref_user_account_page).performClick();
        AuthViews.Form form = (AuthViews.Form) App.screen(app);
        form.username.setText(name);
        form.password.setText("secret1");
        App.click(form, "登录");
        // The login has taken effect once the app's UID becomes the referrer's.
        App.await(() -> app.uid().equals(referrer));
        profile.findViewById(R.id.ref_recommended_awards).performClick();
        View page = App.screen(app);
        // The referrer's overview counts one invited user.
        App.await(() -> App.text(page, "1 人") != null);
        App.click(page, "我的奖励");
        View rewards = App.screen(app);
        App.await(() -> App.text(rewards, "来自好友 " + invitee) != null);
    }

    @Test
    public void nineDigitsAreRefusedBeforeAnyRequest() throws Exception {
        MainActivity app = App.start();
        View tile = profile(app).findViewById(R.id.ref_drawer_input_referrerID);
        App.await(tile::isEnabled);
        View input = enter(app, tile, "123456789");
        // With nine digits the confirm button stays disabled and with ten it is enabled, so the
        // check runs locally before any request is sent.
        assertFalse(App.text(input, "确认填写").isEnabled());
        find(input, EditText.class).setText("1234567890");
        assertTrue(App.text(input, "确认填写").isEnabled());
    }

    @Test
    public void bindingAfterTheDeadlineShowsTheRefusal() throws Exception {
        String referrer = referrer("late" + System.nanoTime());
        MainActivity app = App.start();
        View tile = profile(app).findViewById(R.id.ref_drawer_input_referrerID);
        App.await(tile::isEnabled);
        View input = enter(app, tile, referrer);
        // Moving the backend clock 25 hours forward closes the referral window, and the finally
        // block moves it back so later tests see the normal clock.
        App.backend().advance(Duration.ofHours(25));
        try {
            App.click(input, "确认填写");
            // The toast carries the backend's error code and HTTP status.
            App.await(() -> "后台：referral_window_closed（HTTP 409）".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            App.backend().advance(Duration.ofHours(-25));
        }
    }

    @Test
    public void qrDecodesToTheSharedLinkAndIsSaved() throws Exception {
        MainActivity app = App.start();
        profile(app).findViewById(R.id.ref_recommended_awards).performClick();
        View page = App.screen(app);
        TextView qr = App.text(page, "邀请二维码");
        App.await(qr::isEnabled);
        App.click(page, "复制");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the bare UID on the clipboard.
        assertEquals(app.uid(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        App.click(page, "分享链接");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share starts a chooser, and the link is on the intent wrapped in its EXTRA_INTENT.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.endsWith(app.uid()));
        qr.performClick();
        ReferralViews.Qr code = (ReferralViews.Qr) App.screen(app);
        App.await(() -> code.image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) code.image.getDrawable()).getBitmap();
        // The pixels are read as ARGB ints, which RGBLuminanceSource takes as they are, and the
        // decoded text must equal the shared link.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        App.click(code, "保存二维码");
        App.await(() -> "二维码已保存到相册 Pictures/HopLink".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file's name includes the UID, and its decoded width must match the bitmap that
        // was shown.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/HopLink/hoplink-invite-" + app.uid() + ".png");
        byte[] png = Files.readAllBytes(saved.toPath());
        assertEquals(bitmap.getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    /** Opens the profile from home's settings button. */
    private static View profile(MainActivity app) {
        app.findViewById(R.id.hoplink_home_settings).performClick();
        return App.screen(app);
    }

    /** Opens the referrer input from the profile tile and types the value once eligibility is known. */
    private static View enter(MainActivity app, View tile, String value) throws Exception {
        tile.performClick();
        View input = App.screen(app);
        // Typing waits until the hint for the AVAILABLE state is on the page.
        App.await(() -> App.text(input, ReferralEligibility.hint(ReferralEligibility.State.AVAILABLE)) != null);
        find(input, EditText.class).setText(value);
        return input;
    }

    /**
     * A depth-first search that returns the first view of the given type, the root included, or
     * null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** An account registered through the stand-in from a device of its own; its UID. */
    private static String referrer(String name) throws Exception {
        // The device call sends an empty bearer token and returns an access token, which register
        // then uses to create the account and return its UID.
        String token = post("app36/device", "", new JSONObject().put("installation_id", name).put("installation_secret", "s")).getString("access_token");
        return post("app36/user/register", token, new JSONObject().put("username", name).put("password", "secret1")).getString("uid");
    }

    private static JSONObject post(String path, String token, JSONObject body) throws Exception {
        // Only the response body is read; an error status makes getInputStream throw, which fails
        // the test.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(App.backend().url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(body.toString().getBytes(UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), UTF_8));
    }
}
