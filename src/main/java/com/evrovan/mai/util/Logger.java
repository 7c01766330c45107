/*
 * Writes debug-level log lines only when AppConfig.DEBUG, read once at class load, is true.
 */
package com.evrovan.mai.util;

import android.util.Log;

import com.evrovan.mai.AppConfig;

public class Logger {

    private static final boolean debug = AppConfig.DEBUG;

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
