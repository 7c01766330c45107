/*
 * Sets up the pingback library once per process with common parameters: package version, a channel
 * and channel id, ROM, manufacturer and a root flag. init stores the context and, on the first
 * call, loads package info on a new thread, which then marks the manager initialized and sends.
 * Later calls send directly. sendPingback sets sent only after it succeeds, so a failed attempt is
 * retried by the next init once the manager is initialized.
 */
package com.evrovan.mai.pingback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.evrovan.mai.util.Logger;
import com.evrovan.mai.util.RomUtil;
import com.evrovan.pingbacktool.Pingback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PingbackManager {

    /**
     * Replaced by each init call; the loader thread and sendPingback read it.
     */
    private static Context appContext;
    private boolean initialized;
    private boolean sent = false;
    private String channelId;
    private String channel;
    private String versionName;
    private String versionCode;

    private static PingbackManager instance;

    private PingbackManager() {
    }

    public static PingbackManager getInstance() {
        if (instance == null) {
            synchronized (PingbackManager.class) {
                if (instance == null) {
                    instance = new PingbackManager();
                }
            }
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance().initAsync(context);
    }

    private void initAsync(Context context) {
        appContext = context;
        if (initialized) {
            sendPingback();
            return;
        }
        // The lock guards only the thread start; the loading itself runs outside it.
        synchronized (PingbackManager.this) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPackageInfo();
                }
            }).start();
        }
    }

    private void loadPackageInfo() {
        PackageManager pm = appContext.getPackageManager();
        SharedPreferences prefs = appContext.getSharedPreferences("PingBackManager_Pre", Context.MODE_PRIVATE);
        try {
            PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
            versionCode = String.valueOf(packageInfo.versionCode);
            // A channel id saved by an earlier run wins over the channel read below, so the first
            // value ever stored is kept.
            channelId = prefs.getString("channel_id", "");

            SharedPreferences.Editor editor = prefs.edit();
            // The asset channel is read only when the app has manifest metadata; otherwise channel
            // stays null.
            if (packageInfo.applicationInfo != null &&
                    packageInfo.applicationInfo.metaData != null) {
                channel = readChannelFromAssets();
            }

            if (TextUtils.isEmpty(channelId)) {
                channelId = channel;
                editor.putString("channel_id", channelId);
                // commit writes synchronously, which is acceptable because this runs on the
                // background loader thread.
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Set even when the package lookup failed, so later init calls skip loading and go
        // straight to sendPingback.
        initialized = true;
        sendPingback();
    }

    private void sendPingback() {
        if (sent) return;
        try {
            Logger.log("pingback", "1");
            Pingback.init(appContext, "http://pingback.example/pingback.gif");
            Map params = new HashMap();
            params.put("pid", channelId);
            params.put("updatechannel", channel);
            params.put("version_name", versionName);

            // All runs of spaces are removed, so a ROM string "A B  C" becomes "ABC".
            params.put("rom", RomUtil.getRom().replaceAll(" +", ""));
            params.put("man", Build.MANUFACTURER);
            params.put("root", isRooted() + "");

            Pingback.setCommonParams(params);
            Logger.log("test", "2---");
            sent = true;
        } catch (Exception e) {
            Logger.log("pingback", "2" + e);
        }
    }

    private String readChannelFromAssets() {
        // Returned unchanged when the asset is missing or any exception occurs.
        String channel = "default";
        InputStream inputStream = null;
        try {
            inputStream = appContext.getAssets().open("channel");
            // available() sizes the buffer and a single read is issued into it; the bytes decode
            // with the platform charset and surrounding whitespace is trimmed.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            channel = new String(buffer).trim();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return channel;
    }

    /**
     * Stays null until the loader thread sets it.
     */
    public String getChannelId() {
        return channelId;
    }

    public String getVersionCode(){
        return versionCode;
    }

    public static boolean isRooted() {
        String path = System.getenv("PATH");
        final String[] paths = path.split(":");
        // Example: a PATH of "/sbin:/system/bin" probes /sbin/su and then /system/bin/su; the
        // first existing file returns true.
        for (int i = 0; i < paths.length; i++) {
            if (new File(paths[i] + "/su").exists()) {
                return true;
            }
        }
        return false;
    }
}
