/*
 * Fills request parameters once, in the constructor, from the given Context: the installed version
 * name, the channel id from PingbackManager, a device id and the Secure ANDROID_ID. The
 * constructor does not set uid, stoken or cellId.
 */
package com.evrovan.mai.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.evrovan.mai.pingback.PingbackManager;
import com.evrovan.mai.util.DeviceIdUtil;

/**
 * User parameters appended to every request. A field nothing supplies stays null.
 */
public class UserConfig {
    public String uid;
    public String versionName;
    public String channel;
    public String sogouId;
    public String androidId;
    public String stoken;
    public String cellId;

    public UserConfig(Context context) {
        try {
            // A failed package lookup only prints the trace, so versionName stays null and the
            // remaining fields are still filled.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // null while PingbackManager is still loading
        channel = PingbackManager.getInstance().getChannelId();
        sogouId = DeviceIdUtil.getDeviceId(context);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
