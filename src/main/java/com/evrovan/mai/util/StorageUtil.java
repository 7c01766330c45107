/*
 * Resolves the app's data directory, caching it in memory and in prefs, and sets its mode to 700
 * on every call.
 */
package com.evrovan.mai.util;

import android.text.TextUtils;

import com.evrovan.mai.AppContextHolder;

import java.io.File;
import java.io.IOException;

public class StorageUtil {

    private static String dataFileDir;

    public static File getDataDir() {
        if (TextUtils.isEmpty(dataFileDir)) {
            // Resolution order is memory, then the saved DATA_FILE_DIR pref, then getFilesDir
            // (saved for later runs), then a fixed path that is not saved.
            dataFileDir = PrefsUtil.getString(AppContextHolder.getAppContext(), "DATA_FILE_DIR", "");
            if (TextUtils.isEmpty(dataFileDir)) {
                File filesDir = AppContextHolder.getAppContext().getFilesDir();
                if (filesDir != null && !TextUtils.isEmpty(filesDir.getPath()) && !TextUtils.isEmpty(filesDir.getPath().intern())) {
                    dataFileDir = filesDir.getPath().intern();
                    PrefsUtil.putString(AppContextHolder.getAppContext(), "DATA_FILE_DIR", dataFileDir);
                } else {
                    dataFileDir = "/data/data/com.evrovan.shopping/files";
                }
            }
            if (TextUtils.isEmpty(dataFileDir)) {
                dataFileDir = "/data/data/com.evrovan.shopping/files";
            }
        }
        chmodPath(dataFileDir);
        return new File(dataFileDir);
    }

    public static void chmodPath(String path) {
        // The chmod process is started but not awaited, so its exit status is ignored and it may
        // finish after this returns.
        String[] cmd = {"chmod", "700", path};
        ProcessBuilder builder = new ProcessBuilder(cmd);
        try {
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
