/*
 * Gathers the app version, OS release and device model into a map that keeps insertion order,
 * URL-encoded unless raw is asked for.
 */
package com.ralnevan.android.sphybrid.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClientInfo {

    /*
     * App version, OS version and device model under cookie-safe names. The values are
     * URL-encoded (they may contain spaces) unless raw is true.
     */
    public static Map<String, String> getClientInfo(Context context, boolean raw) {
        String appVersion = null;
        try {
            // Stays null when the package lookup fails or the manifest has no versionName; value
            // then turns it into "" instead of a null entry.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("client_app_version", value(appVersion, raw));
        info.put("client_os_version", value(Build.VERSION.RELEASE, raw));
        info.put("client_model", value(Build.MODEL, raw));
        return info;
    }

    private static String value(String s, boolean raw) {
        if (s == null) {
            return "";
        }
        if (raw) {
            return s;
        }
        try {
            // URLEncoder writes a space as "+", so a model "A B" becomes "A+B". UTF-8 is always
            // supported, so the rethrow is not reached.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
