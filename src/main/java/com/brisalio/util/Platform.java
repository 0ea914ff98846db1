package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.brisalio.autour.Autour;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and installation facts. The methods without a Context use the application's.
 */
public class Platform {

    /**
     * The device's ANDROID_ID, or else a random id generated once and kept in the "autour"
     * preferences.
     */
    public static synchronized String getDeviceID() {
        Context context = Autour.getAndroidApplication();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("autour", Context.MODE_PRIVATE);
        id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    /** True when the smallest screen width is at least 600dp. */
    public static boolean isTabletDevice(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** True when the device has a locale for the content language code. */
    public static boolean isLanguageSupported(String code) {
        String language = Util.contentLocale(code).getLanguage();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().equals(language)) {
                return true;
            }
        }
        return false;
    }

    public static String getApplicationVersion() {
        return packageInfo().versionName;
    }

    public static int getApplicationRevision() {
        return packageInfo().versionCode;
    }

    /** The local file of a stored (relative) path, in the application's files directory. */
    public static File getFile(String storedPath) {
        return storedPath == null ? null : new File(Autour.getAndroidApplication().getFilesDir(), storedPath);
    }

    public static float pxFromDp(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private static PackageInfo packageInfo() {
        Context context = Autour.getAndroidApplication();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
