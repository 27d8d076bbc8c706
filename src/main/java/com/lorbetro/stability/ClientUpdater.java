/*
 * Keeps one update offer for the Android client. It asks a business API for the newest stable
 * release and caches the offer in shared preferences. It downloads the package through the system
 * DownloadManager into app-specific storage, checks the file, and hands it to the system package
 * installer. A single background thread runs the network call, download setup, verification and a
 * once-a-second status poll, while the main-thread handler redraws the dialog and the activity
 * badge. The volatile phase, note, bytes and total fields pass state between the two threads.
 * attach must run first, because check does nothing without an API, and install records a target
 * version so a later attach can tell that the update finished.
 */
package com.lorbetro.stability;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ClientUpdater {
    /**
     * Lazily created by get and shared for the whole process.
     */
    private static ClientUpdater instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * One thread, so check, download, poll, clearDownload and install verification run one after
     * another and never overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BusinessApi api;
    private WeakReference<MainActivity> host = new WeakReference<>(null);
    /**
     * Current offer, or null when there is none or when its version is already installed; written
     * by the worker and read on the main thread.
     */
    private volatile AppRelease release;
    /**
     * One of "idle", "available", "checking", "downloading", "waiting", "verifying", "ready",
     * "installing" or "failed"; render chooses buttons, progress and status text from it.
     */
    private volatile String phase = "idle";
    private volatile String note = "";
    /**
     * bytes and total come from the DownloadManager row; a total of zero or less means the size is
     * unknown, so render shows indeterminate progress.
     */
    private volatile long bytes;
    private volatile long total;
    /**
     * Read and written together with manualWaiting under the instance lock, so only one check runs
     * at a time.
     */
    private volatile boolean checking;
    /**
     * Set when a manual check is requested, so the dialog opens when the running check finishes
     * even if it began as an automatic one.
     */
    private boolean manualWaiting;
    /**
     * Key of the release whose downloaded file last passed verify, so the one-second poll does not
     * re-verify the same file on every tick.
     */
    private String verified = "";
    /**
     * The dialog and its three views are rebuilt whenever show creates a new dialog and are only
     * touched on the main thread.
     */
    private AlertDialog dialog;
    private ProgressBar progress;
    private TextView status;
    private TextView details;

    /**
     * Holds the application context, so the singleton never keeps an activity alive through this
     * field.
     */
    static synchronized ClientUpdater get(Context context) {
        if (instance == null) instance = new ClientUpdater(context.getApplicationContext());
        return instance;
    }

    private ClientUpdater(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        downloads = context.getSystemService(DownloadManager.class);
        // A cached offer that fails to parse leaves release null, the same as having no offer.
        try {
            release = new AppRelease(new JSONObject(prefs.getString("release", "{}")));
            // Drop a cached offer whose version is already installed.
            if (release.code <= AppRelease.installed(context)) release = null;
        } catch (Exception ignored) {
        }
        // With no usable offer, a leftover download task from an earlier offer is removed on the
        // worker thread.
        if (release != null) phase = "available";
        else if (downloadID() > 0) worker.execute(this::clearDownload);
        // An uncaught exception would stop a fixed-delay schedule, so each tick goes through
        // pollSafely, which turns errors into the failed phase instead.
        worker.scheduleWithFixedDelay(this::pollSafely, 1, 1, TimeUnit.SECONDS);
    }

    void attach(MainActivity activity, BusinessApi api) {
        host = new WeakReference<>(activity);
        this.api = api;
        // The default of Long.MAX_VALUE never matches, so this branch only runs after install
        // stored a target and the installed version code has reached it; the flags are then
        // cleared and the VPN resumes if it was wanted.
        if (prefs.getLong("install_target", Long.MAX_VALUE) <= AppRelease.installed(context)) {
            boolean resumeVpn = prefs.getBoolean("resume_vpn", false);
            prefs.edit().remove("install_target").remove("resume_vpn").remove("install_pending").apply();
            worker.execute(this::clearDownload);
            if (resumeVpn) activity.resumeVpnAfterUpdate();
        }
        // Set by the ready notification's intent; the extra is removed so a later attach with the
        // same intent does not open the dialog again.
        if (activity.getIntent().getBooleanExtra("show_update", false)) {
            activity.getIntent().removeExtra("show_update");
            show();
        } else if (prefs.getBoolean("install_pending", false)) {
            prefs.edit().putBoolean("install_pending", false).apply();
            if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
                note = "尚未允许安装，可点击“立即安装”重试";
                show();
            } else install();
        } else if (release != null && (release.forced || !release.key().equals(prefs.getString("prompt_key", ""))
                || System.currentTimeMillis() - prefs.getLong("prompt_at", 0L) > 24 * 60 * 60 * 1000L)) {
            // Forced offers always prompt; others prompt when the key differs from the last one
            // shown or more than 24 hours (86,400,000 ms) have passed.
            show();
        }
        // Automatic check, skipped inside check when the last stored check is under six hours old.
        check(false);
        activity.updateBadge();
    }

    /**
     * Only the activity still attached may detach, and its dialog is dismissed because the dialog
     * was built on that activity.
     */
    void detach(MainActivity activity) {
        if (host.get() == activity) {
            host.clear();
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Both compare against the installed version code on every call, so they turn false once the
     * update is installed, even before release is cleared.
     */
    boolean required() { return release != null && release.forced && release.code > AppRelease.installed(context); }
    boolean available() { return release != null && release.code > AppRelease.installed(context); }

    /**
     * Null for a missing, finishing or destroyed activity, so callers skip any UI work.
     */
    private MainActivity activity() {
        MainActivity activity = host.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    void check(boolean manual) {
        // Update checks need an API in "https" mode; otherwise only a manual request gets
        // feedback.
        if (api == null || !api.mode().equals("https")) {
            if (manual) toast("当前未配置更新服务");
            return;
        }
        synchronized (this) {
            // The manual flag is recorded before the busy test, so a manual request made during a
            // running check still opens the dialog afterwards.
            manualWaiting |= manual;
            if (checking) {
                if (manual) { note = "正在检查更新…"; main.post(this::show); }
                return;
            }
            // Automatic checks within six hours (21,600,000 ms) of the stored checked_at are
            // dropped, while manual checks are never throttled.
            if (!manual && System.currentTimeMillis() - prefs.getLong("checked_at", 0L) < 6 * 60 * 60 * 1000L) return;
            checking = true;
        }
        if (manual) {
            // Keep the current phase when an offer is already known.
            if (release == null) phase = "checking";
            note = "正在检查更新…";
            show();
        }
        // Local copy, so a later attach with another API does not affect the request already
        // queued.
        BusinessApi api = this.api;
        worker.execute(() -> {
            try {
                // Sends the fixed version string together with the real installed version code; a
                // null offer is treated below as being up to date.
                AppRelease offer = AppRelease.offer(api.call("upgrade.get",
                        ApiCatalog.object("platform", "android", "channel", "stable",
                                "version", "1.5.90", "version_code", AppRelease.installed(context),
                                "has_google", false)), AppRelease.installed(context));
                // A withdrawn offer, or one replaced by a different key, makes the old download
                // worthless, so it is cancelled before the new offer is stored.
                boolean changed = release != null && (offer == null || !release.key().equals(offer.key()));
                if (changed) clearDownload();
                release = offer;
                // Save the check time together with the offer; fail the check if that cannot be stored.
                if (!prefs.edit().putLong("checked_at", System.currentTimeMillis())
                        .putString("release", offer == null ? "{}" : offer.json().toString()).commit()) {
                    throw new IOException("本机无法保存更新信息，请稍后重试");
                }
                // Download-related phases are left alone so a re-check does not reset a download
                // in progress; a changed offer's download was just cleared, so it starts over.
                if (offer == null) { phase = "idle"; note = "当前已是最新版本"; }
                else if (changed || !phase.equals("downloading") && !phase.equals("waiting") && !phase.equals("ready")
                        && !phase.equals("verifying")) { phase = "available"; note = ""; }
                // The flags are read and cleared under the lock, so a manual request arriving
                // after this point starts a fresh check instead of being lost.
                boolean shouldShow;
                synchronized (this) { shouldShow = manualWaiting; manualWaiting = false; checking = false; }
                main.post(() -> {
                    changed();
                    // Same prompt rule as in attach, plus any manual request that waited on this
                    // check.
                    if (shouldShow || offer != null && (offer.forced || !offer.key().equals(prefs.getString("prompt_key", ""))
                            || System.currentTimeMillis() - prefs.getLong("prompt_at", 0L) > 24 * 60 * 60 * 1000L)) show();
                });
            } catch (Exception e) {
                // Keep an already known offer when the check fails.
                synchronized (this) { checking = false; manualWaiting = false; }
                note = "检查更新未完成，请检查网络后重试";
                // A failure shows only when nothing is known; an existing offer keeps its phase
                // and buttons.
                if (release == null) phase = "failed";
                main.post(this::changed);
            }
        });
    }

    private File file(AppRelease release) throws Exception {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable; the Chinese message
        // reaches the user through message().
        if (directory == null) throw new IOException("暂时无法使用下载存储空间");
        return new File(directory, release.filename());
    }

    /**
     * Zero means no tracked download task.
     */
    private long downloadID() { return prefs.getLong("download_id", 0L); }

    /**
     * Removing the task also makes DownloadManager stop it and delete its file; notified_key is
     * cleared so the next finished download notifies again.
     */
    private void clearDownload() {
        long id = downloadID();
        if (id > 0 && downloads != null) {
            try { downloads.remove(id); } catch (Exception ignored) {}
        }
        prefs.edit().remove("download_id").remove("download_key").remove("notified_key").apply();
        verified = "";
        total = 0;
        bytes = 0;
    }

    private void download() {
        // Runs on the worker so it cannot interleave with the one-second poll.
        worker.execute(() -> {
            AppRelease selected = release;
            if (selected == null) return;
            try {
                // A task already tracked for the same offer is reused unless poll finds it failed,
                // in which case it is replaced.
                if (downloadID() > 0 && selected.key().equals(prefs.getString("download_key", "")))
                { poll(); if (!phase.equals("failed")) return; }
                clearDownload();
                if (downloads == null) throw new IOException("系统下载管理器不可用");
                File destination = file(selected);
                // A leftover file with the package name is deleted first, and the download aborts
                // if that fails.
                if (destination.exists() && !destination.delete()) throw new IOException("无法清理旧安装包，请稍后重试");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(selected.url))
                        .setTitle("HopLink " + selected.version)
                        .setDescription("正在下载客户端更新")
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, selected.filename());
                long id = downloads.enqueue(request);
                // If the id cannot be stored, the enqueued task is removed so no download is left
                // running untracked.
                if (!prefs.edit().putLong("download_id", id).putString("download_key", selected.key()).commit()) {
                    downloads.remove(id);
                    throw new IOException("无法保存下载任务，请稍后重试");
                }
                phase = "downloading";
                note = "";
                main.post(this::changed);
            } catch (Exception e) { phase = "failed"; note = message(e, "下载未完成，请稍后重试"); main.post(this::changed); }
        });
    }

    /**
     * Shields the scheduled task from exceptions, which would otherwise cancel all later ticks.
     */
    private void pollSafely() {
        try { poll(); }
        catch (Exception e) { phase = "failed"; note = message(e, "无法读取下载状态，请重新下载"); main.post(this::changed); }
    }

    private void poll() throws Exception {
        AppRelease selected = release;
        long id = downloadID();
        // Quietly does nothing when no offer or no task is tracked.
        if (selected == null || id <= 0 || downloads == null) return;
        // A task recorded for a different offer key is discarded instead of being reported.
        if (!selected.key().equals(prefs.getString("download_key", ""))) {
            clearDownload(); return;
        }
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            // No row means the system no longer has the task, so the stored id is dropped and the
            // user is asked to download again.
            if (cursor == null || !cursor.moveToFirst()) {
                clearDownload(); phase = "failed"; note = "下载任务已被移除，请重新下载"; main.post(this::changed); return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Verification runs once per release key; "verifying" is posted first because checking
            // the file can take a while.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                if (!selected.key().equals(verified)) {
                    phase = "verifying"; main.post(this::changed);
                    try { selected.verify(context, file(selected)); verified = selected.key(); }
                    catch (Exception e) {
                        clearDownload(); phase = "failed";
                        note = message(e, "安装包校验未通过，请重新下载"); main.post(this::changed); return;
                    }
                }
                // notifyReady itself skips keys already notified, so this repeats harmlessly on
                // every tick.
                phase = "ready"; note = "下载完成，已验证安装包"; notifyReady(selected);
            } else if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                phase = "failed";
                note = reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? "存储空间不足，请清理后重试" : "下载未完成，请检查网络后重新下载";
            } else {
                // Pending and running both count as downloading, while paused maps to waiting for
                // a network.
                phase = status == DownloadManager.STATUS_PAUSED ? "waiting" : "downloading";
                note = status == DownloadManager.STATUS_PAUSED ? "正在等待可用网络，下载会自动继续" : "";
            }
            main.post(this::changed);
        }
    }

    /**
     * Called with a broadcast's pending result; finish sits in finally so the broadcast is always
     * released, and ids other than the tracked task are ignored.
     */
    void completed(long id, BroadcastReceiver.PendingResult result) {
        worker.execute(() -> {
            try { if (id == downloadID()) poll(); }
            catch (Exception e) { phase = "failed"; note = "下载未完成，请重新打开应用重试"; }
            finally { result.finish(); }
        });
    }

    private void notifyReady(AppRelease selected) {
        // The key is stored before the permission test, so a release counts as notified even when
        // posting is not allowed.
        if (selected.key().equals(prefs.getString("notified_key", ""))) return;
        prefs.edit().putString("notified_key", selected.key()).apply();
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating an existing channel again has no effect, so this is safe to repeat.
            if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(
                    new NotificationChannel("app-updates", "客户端更新", NotificationManager.IMPORTANCE_DEFAULT));
            Intent intent = new Intent(context, MainActivity.class).putExtra("show_update", true);
            // Request code and notification id 71 are reused, so a newer ready notification
            // replaces the old one and its extras.
            PendingIntent pending = PendingIntent.getActivity(context, 71, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, "app-updates") : new Notification.Builder(context);
            manager.notify(71, builder.setSmallIcon(R.mipmap.ic_hoplink).setContentTitle("HopLink " + selected.version + " 已下载")
                    .setContentText("点击安装更新").setContentIntent(pending).setAutoCancel(true).build());
        } catch (Exception ignored) {}
    }

    /**
     * An open dialog is only refreshed; a new one is built when none is showing.
     */
    void show() {
        MainActivity activity = activity();
        if (activity == null) return;
        if (dialog != null && dialog.isShowing()) { render(); return; }
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        // 24 dp horizontal padding with half that (12 dp) above and below; -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        int p = ClientUi.dp(activity, 24); body.setPadding(p, p / 2, p, p / 2);
        details = new TextView(activity); details.setTextSize(14); details.setTextColor(Color.rgb(70, 82, 98));
        ScrollView scroll = new ScrollView(activity); scroll.addView(details);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        status = new TextView(activity); status.setTextSize(13); status.setPadding(0, p / 2, 0, p / 3); body.addView(status);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        body.addView(progress, new LinearLayout.LayoutParams(-1, ClientUi.dp(activity, 8)));
        // When the update is mandatory the dialog cannot be cancelled and the negative button
        // closes the activity.
        boolean mandatory = required();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(release == null ? "检查更新" : release.title).setView(body)
                .setPositiveButton("立即更新", null)
                .setNegativeButton(mandatory ? "关闭应用" : "稍后", (dialog, which) -> { if (mandatory) activity.finish(); })
                .setCancelable(!mandatory).create();
        // The field is cleared only if it still points at the dismissed dialog, so a newer dialog
        // is not forgotten.
        dialog.setOnDismissListener(finished -> { if (dialog == finished) dialog = null; });
        dialog.show();
        // Set after show, because the builder's own click handling would dismiss the dialog, and
        // buttons exist only once it is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (release == null) check(true);
            else if (phase.equals("ready")) install();
            else download();
        });
        render();
        // Records what was shown and when, for the 24-hour prompt rule.
        if (release != null) prefs.edit().putString("prompt_key", release.key())
                .putLong("prompt_at", System.currentTimeMillis()).apply();
    }

    private void render() {
        if (dialog == null || !dialog.isShowing()) return;
        dialog.setTitle(release == null ? "检查更新" : release.title);
        details.setText(release == null ? "" : (release.forced ? "此版本需要更新后继续使用。\n\n" : "") + release.notes);
        dialog.setCancelable(!required());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(required() ? "关闭应用"
                : release == null && phase.equals("idle") ? "知道了" : "稍后");
        // Replaces the builder's handler so required() is read at click time rather than when the
        // dialog was created.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            MainActivity activity = activity();
            if (required() && activity != null) activity.finish();
            dialog.dismiss();
        });
        // While busy, the action button is disabled and the progress bar is shown.
        boolean busy = checking || phase.equals("downloading") || phase.equals("waiting") || phase.equals("verifying") || phase.equals("checking") || phase.equals("installing");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(phase.equals("ready") ? "立即安装"
                : phase.equals("failed") ? (release == null ? "重新检查" : "重新下载") : release == null ? "检查更新" : "立即更新");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(total <= 0 || phase.equals("verifying") || phase.equals("checking") || phase.equals("installing"));
        // For example, 5,242,880 of 20,971,520 bytes gives 25; the min keeps the value at 100 or
        // less.
        if (total > 0) progress.setProgress((int) Math.min(100, bytes * 100 / total));
        // Sizes use 1,048,576 bytes per MB, so 20,971,520 bytes shows as 20.0.
        status.setText(phase.equals("downloading") ? total > 0
                ? String.format(Locale.CHINA, "已下载 %.1f / %.1f MB", bytes / 1048576.0, total / 1048576.0) : "正在下载…"
                : phase.equals("verifying") ? "正在验证安装包…" : phase.equals("installing") ? "正在打开安装器…" : note);
    }

    /**
     * Main-thread entry point after any state change: updates the badge, then the dialog.
     */
    private void changed() { MainActivity activity = activity(); if (activity != null) activity.updateBadge(); render(); }

    private void install() {
        MainActivity activity = activity();
        AppRelease selected = release;
        if (activity == null || selected == null) return;
        // Without install permission the user is sent to settings, and install_pending is
        // committed synchronously before leaving so attach can resume the install.
        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("允许安装更新")
                    .setMessage("需要允许 HopLink 安装本应用的更新。设置完成后返回，将继续安装。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("去设置", (dialog, which) -> {
                        try {
                            prefs.edit().putBoolean("install_pending", true).commit();
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName())));
                        } catch (Exception e) { prefs.edit().remove("install_pending").apply(); toast("无法打开安装设置，请稍后重试"); }
                    }).show();
            return;
        }
        // Set on the main thread so the button disables at once while the worker re-checks the
        // file.
        phase = "installing"; changed();
        worker.execute(() -> {
            try {
                // The file is verified again just before handing it off, rather than relying on
                // the earlier poll result.
                selected.verify(context, file(selected));
                Uri uri = downloads.getUriForDownloadedFile(downloadID());
                // The installer intent needs a content URI that the read-permission flag can
                // grant.
                if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("安装文件已不可用，请重新下载");
                main.post(() -> {
                    MainActivity live = activity();
                    // If the activity is gone by now, the package stays ready for a later tap.
                    if (live == null) { phase = "ready"; return; }
                    try {
                        boolean wanted = ProxyBridge.preferences(context, "settings").getBoolean("wanted", false);
                        // The target version and VPN wish are committed before leaving the app, so
                        // attach after the reinstall can spot the finished update.
                        if (!prefs.edit().putLong("install_target", selected.code).putBoolean("resume_vpn", wanted).commit())
                            throw new IOException("无法保存更新状态，请稍后重试");
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The URI is also placed in ClipData so the read grant covers it when the
                        // intent is launched.
                        intent.setClipData(ClipData.newRawUri("HopLink 更新", uri));
                        live.startActivity(intent);
                        phase = "ready";
                    }
                    catch (Exception e) {
                        phase = "failed"; note = message(e, "无法打开系统安装器，请稍后重试");
                        changed();
                    }
                });
            } catch (Exception e) { verified = ""; phase = "failed"; note = message(e, "安装包验证未通过，请重新下载"); main.post(this::changed); }
        });
    }

    /**
     * Only IOException messages containing a CJK ideograph (U+4E00 to U+9FFF) reach the user;
     * other errors, such as JSON parsing failures, show the fallback text.
     */
    private static String message(Exception e, String fallback) {
        String text = e.getMessage();
        return e instanceof IOException && text != null && text.matches("(?s).*[\\u4e00-\\u9fff].*") ? text : fallback;
    }

    /**
     * Posted to the main thread and skipped if no live activity is attached when it runs.
     */
    private void toast(String text) { main.post(() -> { if (activity() != null) Toast.makeText(activity(), text, Toast.LENGTH_LONG).show(); }); }
}
