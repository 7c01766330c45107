/*
 * Holds one process-wide Context in a static field; getAppContext returns null until setAppContext
 * has been called.
 */
package com.evrovan.mai;

import android.content.Context;

public class AppContextHolder {

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
