/*
 * Gathers a device and app snapshot as JSON for support. It covers build identifiers, locale and
 * network type, plus the app version code, real screen metrics and the WebView package when they
 * can be read. Each optional block sits in its own try, so a failure only leaves its keys out and
 * the rest is still returned. Every free-form string goes through clean() before it is stored.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import org.json.JSONObject;

final class SupportContext {
    static JSONObject collect(Context context) {
        JSONObject value = ApiCatalog.object(
                "metadata_version", 1,
                "manufacturer", clean(Build.MANUFACTURER, 60),
                "brand", clean(Build.BRAND, 60),
                "model", clean(Build.MODEL, 80),
                "os_version", clean(Build.VERSION.RELEASE, 60),
                "os_api", Build.VERSION.SDK_INT,
                "os_build", clean(Build.DISPLAY, 160),
                "security_patch", clean(Build.VERSION.SECURITY_PATCH, 32),
                "cpu_abi", clean(Build.SUPPORTED_ABIS.length > 0
                        ? Build.SUPPORTED_ABIS[0] : "", 80),
                "locale", clean(context.getResources().getConfiguration()
                        .locale.toLanguageTag(), 40),
                "network", network(context));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices report the int versionCode.
            value.put("app_version_code", Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception ignored) {
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metrics);
            value.put("screen_width_px", metrics.widthPixels);
            value.put("screen_height_px", metrics.heightPixels);
            value.put("density_dpi", metrics.densityDpi);
        } catch (Exception ignored) {
        }
        // getCurrentWebViewPackage exists only from API 26 and can return null when there is no
        // WebView provider.
        if (Build.VERSION.SDK_INT >= 26) try {
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            if (webView != null) {
                value.put("webview_package", clean(webView.packageName, 120));
                value.put("webview_version", clean(webView.versionName, 80));
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * null becomes "". Control and format characters become spaces and the ends are trimmed. The
     * limit counts code points, so a 70-code-point model name with limit 80 is kept whole, while
     * one of 90 is cut to 80 without splitting a surrogate pair.
     */
    private static String clean(String value, int limit) {
        String text = value == null ? "" : value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
        return text.codePointCount(0, text.length()) > limit
                ? text.substring(0, text.offsetByCodePoints(0, limit)) : text;
    }

    /**
     * Only networks with internet capability count. Wi-Fi returns at once. Cellular overrides vpn,
     * ethernet or other; ethernet overrides vpn or other unless cellular was already seen; vpn or
     * other is set only while the result is still offline. For example, VPN then cellular gives
     * "cellular", and VPN alone gives "vpn". Any exception gives "other".
     */
    private static String network(Context context) {
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            String result = "offline";
            for (Network item : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(item);
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                // The VPN check comes first, so a VPN network that also reports Wi-Fi transport
                // counts as vpn rather than wifi.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    if (result.equals("offline")) result = "vpn";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "wifi";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result = "cellular";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && !result.equals("cellular")) {
                    result = "ethernet";
                } else if (result.equals("offline")) {
                    result = "other";
                }
            }
            return result;
        } catch (Exception ignored) {
            return "other";
        }
    }
}
