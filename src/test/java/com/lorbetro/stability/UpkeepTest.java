/*
 * Robolectric tests of the profile's upkeep pages: log upload and its receipt, a failed upload
 * that resumes, the support web page, the play page gated by membership, and the update dialog
 * that downloads, verifies and hands a release to the installer. Each test starts MainActivity
 * with App.start, opens a page through row and drives its views, waiting on results with
 * App.await. The update tests use offer to record a temp release file in the backend's upgrade
 * area, and reset removes that entry before App.reset.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.State;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {
    @After
    public void reset() throws Exception {
        // Upgrade state is only changed while holding the state's lock, as offer and the
        // membership test also do.
        synchronized (App.backend().state) {
            App.backend().state.area("upgrade").remove("file");
        }
        App.reset();
    }

    /** Opens the profile from the home screen, clicks one of its rows and gives the screen shown. */
    private static View row(MainActivity activity, int id) {
        activity.findViewById(R.id.hoplink_home_settings).performClick();
        App.screen(activity).findViewById(id).performClick();
        return App.screen(activity);
    }

    /** Waits for the collected report, chooses the speed topic and uploads. */
    private static void upload(LogViews.Page page) throws Exception {
        // Both conditions are checked because the same button reads 重试上传 after a failed upload.
        App.await(() -> page.submit.isEnabled() && page.submit.getText().toString().equals("上传日志"));
        // Index 1 of the topic list is stored on the server as topic speed, as the first test
        // checks in the logs area.
        page.topic.setSelection(1);
        page.submit.performClick();
    }

    @Test
    public void logUploadGetsTheCodeAndTheSameReportAgainSendsNothing() throws Exception {
        MainActivity activity = App.start();
        // Collected again once the start's update check and the profile's calls are over, so no
        // call adds a diagnostic between the two reports.
        App.await(() -> activity.getSharedPreferences("app-updates", 0).contains("checked_at"));
        LogViews.Page page = (LogViews.Page) row(activity, R.id.ref_upload_log);
        App.await(page.submit::isEnabled);
        page.reload.performClick();
        upload(page);
        App.await(page::complete);
        // The first line of the receipt is the log code, which is also the key of the upload in
        // the backend's logs area.
        String code = page.receipt.getText().toString().split("\n")[0];
        JSONObject logs = App.backend().state.area("logs");
        assertEquals("speed", logs.getJSONObject(code).getString("topic"));
        // The number of stored logs before the second upload; if it is unchanged afterwards,
        // nothing was sent.
        int count = logs.length();
        page.reload.performClick();
        upload(page);
        App.await(page::complete);
        assertEquals("暂无新诊断，已保留上次日志编号。", page.notice.getText().toString());
        // The second receipt repeats the first code rather than a new one.
        assertTrue(page.receipt.getText().toString().startsWith(code));
        assertEquals(count, logs.length());
    }

    @Test
    public void aFailedUploadKeepsItsEnvelopeAndTheReopenedPageIsPending() throws Exception {
        MainActivity activity = App.start();
        SharedPreferences session = ProxyBridge.preferences(activity, "business-session");
        App.await(() -> activity.account != null);
        // The base URL is changed only after the account has loaded, so sign-in used the working
        // address and only the upload fails.
        session.edit().putString("base_url", "https://127.0.0.1:1/").commit();
        LogViews.Page page = (LogViews.Page) row(activity, R.id.ref_upload_log);
        upload(page);
        App.await(() -> page.submit.getText().toString().equals("重试上传"));
        // The working URL is restored before reopening, so the resumed upload succeeds instead of
        // failing again.
        session.edit().putString("base_url", App.backend().url()).commit();
        page.back.performClick();
        App.screen(activity).findViewById(R.id.ref_upload_log).performClick();
        LogViews.Page again = (LogViews.Page) App.screen(activity);
        App.await(() -> again.notice.getText().toString().startsWith("上次上传尚未确认"));
        // The reopened page restores the topic chosen for the unsent upload, position 1.
        assertEquals(1, again.topic.getSelectedItemPosition());
        again.submit.performClick();
        App.await(again::complete);
    }

    @Test
    public void supportOpensTheStandInEntryAndStaysOnItsOrigin() throws Exception {
        MainActivity activity = App.start();
        SupportViews.Page page = (SupportViews.Page) row(activity, R.id.ref_customer_online);
        App.await(() -> shadowOf(page.web).getLastLoadedUrl() != null);
        String url = shadowOf(page.web).getLastLoadedUrl();
        // The expected URL is the backend base followed by support#entry= and 64 lowercase hex
        // digits; Pattern.quote keeps the dots and colon of the base literal.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(App.backend().url()) + "support#entry=[0-9a-f]{64}"));
        assertFalse(SupportViews.entry(App.backend().url(), url.replace("127.0.0.1", "localhost")));
        WebViewClient client = shadowOf(page.web).getWebViewClient();
        // The WebView client returns false for the entry URL so the WebView loads it, and true for
        // the other host so the load is stopped.
        assertFalse(client.shouldOverrideUrlLoading(page.web, url));
        assertTrue(client.shouldOverrideUrlLoading(page.web, url.replace("127.0.0.1", "localhost")));
    }

    @Test
    public void playRefusesWithoutMembershipAndLoadsWithIt() throws Exception {
        MainActivity activity = App.start();
        App.await(() -> activity.account != null);
        State state = App.backend().state;
        // The backend's record of this app's device; its membership end, edate, is kept in epoch
        // seconds.
        State.Device device = state.device(activity.account.getString("device_id"));
        synchronized (state) {
            // An edate of 0 is long past, so the device has no active membership.
            device.membership.edate = 0;
        }
        SessionStore.get(activity).phase("connected", "");
        PlayViews.Page page = (PlayViews.Page) row(activity, R.id.ref_linear_user_play);
        App.await(page.retry::isEnabled);
        assertEquals("开通会员后即可访问", page.status.getText().toString());
        synchronized (state) {
            // One hour ahead: with now at 1,700,000,000 s the end becomes 1,700,003,600, so the
            // membership is active again when retry is pressed.
            device.membership.edate = System.currentTimeMillis() / 1000 + 3600;
        }
        page.retry.performClick();
        App.await(() -> shadowOf(page.web).getLastLoadedUrl() != null);
        assertEquals(App.backend().url() + "play", shadowOf(page.web).getLastLoadedUrl());
    }

    /** Gives the stand-in a release file of 1.6.0 (code 2) filled with one byte value. */
    private static Path offer(int fill) throws Exception {
        Path file = Files.createTempFile("HopLink-", ".apk");
        // The temp file is deleted when the JVM exits, and the upgrade area records its path with
        // version 1.6.0 and code 2.
        file.toFile().deleteOnExit();
        fill(file, fill);
        synchronized (App.backend().state) {
            App.backend().state.area("upgrade").put("file", file.toString()).put("version", "1.6.0").put("code", 2);
        }
        return file;
    }

    private static void fill(Path file, int value) throws Exception {
        // 100,000 identical bytes, so files with different fill values have the same size and only
        // their content tells them apart.
        byte[] bytes = new byte[100_000];
        Arrays.fill(bytes, (byte) value);
        Files.write(file, bytes);
    }

    private static Button update() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This is the positive button of the dialog shown most recently, or null when none is
        // showing; its label moves through 立即更新, 立即安装 and 重新下载.
        return dialog == null || !dialog.isShowing() ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void awaitUpdate(String label) throws Exception {
        // update() is called again on each check instead of keeping one button, so every poll
        // reads the dialog that is current.
        App.await(() -> update() != null && update().getText().toString().equals(label) && update().isEnabled());
    }

    @Test
    public void anOfferedReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        Path file = offer(1);
        MainActivity activity = App.start();
        // Lets the package manager report that this app may request package installs.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        awaitUpdate("立即更新");
        // The red mark on the home screen shows a pending update.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ref_remind_red).getVisibility());
        update().performClick();
        awaitUpdate("立即安装");
        update().performClick();
        App.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // The installer is started as ACTION_VIEW with the APK MIME type.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A new build of the release: the version row's check offers it to download, not the old file to install.
        fill(file, 2);
        // Opening the version row checks again, and the screen must contain the upgrade view.
        assertNotNull(row(activity, R.id.ref_check_update).findViewById(R.id.ref_menu_version_upgrade));
        awaitUpdate("立即更新");
    }

    /** The saved package changes after its check: install refuses it, and 重新下载 fetches it again. */
    @Test
    public void aPackageChangedAfterItsCheckIsDownloadedAgain() throws Exception {
        Path file = offer(1);
        MainActivity activity = App.start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        awaitUpdate("立即更新");
        update().performClick();
        awaitUpdate("立即安装");
        // The first file in the app's external downloads folder is the saved package; filling it
        // with 3 changes it after it was checked.
        Path saved = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles()[0].toPath();
        fill(saved, 3);
        // Install checks the saved file again, finds it changed and offers 重新下载.
        update().performClick();
        awaitUpdate("重新下载");
        update().performClick();
        awaitUpdate("立即安装");
        // After the new download the saved file matches the offered one byte for byte.
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(saved));
    }

    @Test
    public void aDownloadThatDoesNotMatchTheOfferedHashIsRefused() throws Exception {
        Path file = offer(1);
        MainActivity activity = App.start();
        awaitUpdate("立即更新");
        // The file changes after the offer was made, so the downloaded bytes no longer match the
        // hash the offer carried.
        fill(file, 3);
        update().performClick();
        awaitUpdate("重新下载");
        assertNotNull(App.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "安装包校验值不符，请重新下载"));
        // No installer is started for the refused package.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
