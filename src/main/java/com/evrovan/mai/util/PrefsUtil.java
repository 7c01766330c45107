/*
 * Typed read and write helpers over one app_config preferences file, opened multi-process from
 * Honeycomb on, with named wrappers for a few fixed keys.
 */
package com.evrovan.mai.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 有需要在这里继续添加getter和setter即可。
 */
public class PrefsUtil {
    public static void setOnlyHomeRec(Context context, int count) {
        putInt(context, "only_home_rec", count);
    }

    /**
     * A null context gives null prefs from getPrefs, so this and the other typed helpers throw
     * NullPointerException for it.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the value even before it is saved.
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setMiiFilingConfirmed(Context context, boolean confirmed) {
        putBoolean(context, "mii_filing_confirmed", confirmed);
    }

    /**
     * Returns defValue when the key is absent; a stored value of another type makes getString
     * throw ClassCastException.
     */
    public static String getString(Context context, String key, String defValue) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Get the shared prefs, or null if the context is null.
     */
    @SuppressLint("InlinedApi")
    public static SharedPreferences getPrefs(Context c) {
        SharedPreferences prefs = null;
        if (c != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                prefs = c.getSharedPreferences(
                        "app_config",
                        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            } else {
                prefs = c.getSharedPreferences(
                        "app_config",
                        Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

    /**
     * isEnter is only the default, returned while the key has never been written.
     */
    public static boolean isFirstTimeLaunch(Context context, boolean isEnter) {
        return getBoolean(context, "key_first_time_launch", isEnter);
    }

    /**
     * Shares key_first_time_launch with isFirstTimeLaunch, so once this is written the stored
     * value overrides any default passed there.
     */
    public static void setFirstTimeLaunch(Context context, boolean isFirst) {
        putBoolean(context, "key_first_time_launch", isFirst);
    }
}
