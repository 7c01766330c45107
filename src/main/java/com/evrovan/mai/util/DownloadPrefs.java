/*
 * Persists the id of the last download in the haha_config preferences, behind a lazily created
 * singleton bound to the application instance.
 */
package com.evrovan.mai.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.evrovan.mai.MainApplication;

public class DownloadPrefs {
    private Context context;
    private volatile static DownloadPrefs instance;

    private DownloadPrefs(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on a volatile field creates one instance;
     * MainApplication.getInstance() must already be set, because the context is taken from it.
     */
    public static DownloadPrefs getInstance() {
        if (instance == null) {
            synchronized (DownloadPrefs.class) {
                if (instance == null) {
                    instance = new DownloadPrefs(MainApplication.getInstance());
                }
            }
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private SharedPreferences getPrefs() {
        // From Honeycomb on, the file is opened multi-process so that values are reloaded across
        // processes; older versions use MODE_APPEND.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return context.getSharedPreferences(
                    "haha_config",
                    Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } else {
            return context.getSharedPreferences(
                    "haha_config",
                    Context.MODE_APPEND);
        }
    }

    public void setLastDownloadId(long lastDownloadId) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_download_id", lastDownloadId);
        // commit writes synchronously, so the id is on disk when this returns.
        editor.commit();
    }

    public long getLastDownloadId() {
        // -1 means no download id has been stored.
        return getPrefs().getLong("last_download_id", -1);
    }
}
