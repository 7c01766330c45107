/*
 * Thin wrappers that send debug and warning messages to Logcat under one shared tag.
 */
package com.evrovan.pingbacktool.util;

import android.util.Log;

public class PingbackLog {

    private static final String TAG = "Pingback";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
