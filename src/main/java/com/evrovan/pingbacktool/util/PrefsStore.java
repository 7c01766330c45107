/*
 * Persists retry bookkeeping in a private SharedPreferences file: the time of the last retry and a
 * retry count, each read as 0 until first written.
 */
package com.evrovan.pingbacktool.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存上次重发的时间和当天的重发次数
 */
public class PrefsStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pingback_retry", Context.MODE_PRIVATE);
    }

    public static long getLastRetryTime(Context context) {
        return prefs(context).getLong("last_retry_time", 0);
    }

    public static void saveRetryTime(Context context) {
        // Stamps the wall-clock time of this call; apply() updates the in-memory value at once and
        // writes to disk in the background.
        prefs(context).edit().putLong("last_retry_time", System.currentTimeMillis()).apply();
    }

    public static int getRetryCount(Context context) {
        return prefs(context).getInt("retry_count", 0);
    }

    public static void setRetryCount(Context context, int count) {
        prefs(context).edit().putInt("retry_count", count).apply();
    }
}
