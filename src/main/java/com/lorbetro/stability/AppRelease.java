package com.lorbetro.stability;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A release offered by upgrade.get, whose response carries it as {"release": {code, version, url,
 * size, sha256, forced, title, notes}}; a missing or null "release" means no offer. The object
 * round-trips through json() for ClientUpdater's cache.
 */
final class AppRelease {
    final long code;
    final boolean forced;
    final String version;
    final String url;
    final String title;
    final String notes;
    final long size;
    final String sha256;

    /** Throws when a stated field is missing, as for the "{}" of an empty cache. */
    AppRelease(JSONObject value) throws JSONException {
        code = value.getLong("code");
        version = value.getString("version");
        url = value.getString("url");
        size = value.getLong("size");
        sha256 = value.getString("sha256").toLowerCase(Locale.ROOT);
        forced = value.optBoolean("forced");
        title = value.optString("title", "HopLink " + version);
        notes = value.optString("notes");
    }

    JSONObject json() {
        return ApiCatalog.object("code", code, "forced", forced, "version", version, "url", url,
                "title", title, "notes", notes, "size", size, "sha256", sha256);
    }

    /** Identifies one offered file: a new build under the same code gets a new key. */
    String key() {
        return code + "-" + sha256;
    }

    /** Only letters, digits, dots, dashes and underscores from the version reach the name. */
    String filename() {
        return "HopLink-" + version.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + code + ".apk";
    }

    /** Checks the downloaded file against the size and SHA-256 the offer states. */
    void verify(Context context, File file) throws IOException {
        if (!file.isFile()) throw new IOException("安装包不存在，请重新下载");
        if (file.length() != size) throw new IOException("安装包大小不符，请重新下载");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception error) {
            throw new IOException("无法校验安装包", error);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.US, "%02x", value & 0xff));
        if (!hex.toString().equals(sha256)) throw new IOException("安装包校验值不符，请重新下载");
    }

    /** The installed version code; 0 when it cannot be read. */
    static long installed(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception error) {
            return 0;
        }
    }

    /** The offered release when its code is newer than the installed one; null otherwise. */
    static AppRelease offer(JSONObject response, long installed) throws JSONException {
        JSONObject value = response.optJSONObject("release");
        if (value == null) return null;
        AppRelease release = new AppRelease(value);
        return release.code > installed ? release : null;
    }
}
