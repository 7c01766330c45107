/*
 * Static helpers for pingback parameters. They cover process checks that decide which process
 * retries and which database it uses, query-string and JSON building, and device identifiers.
 * Telephony helpers return an empty string when the TelephonyManager is null. md5 turns any input,
 * null included, into 32 lowercase hex characters.
 */
package com.evrovan.pingbacktool.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;

/**
 * 设备与进程相关的信息，以及参数的拼接
 */
public class DeviceInfo {

    /**
     * 当前进程名，取不到时为 null
     */
    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * 只有主进程（进程名等于包名）才重发待发送记录
     */
    public static boolean isRetryAllowed(Context context) {
        // A null process name never equals the package name, so a process that cannot be
        // identified does not retry.
        return context.getPackageName().equals(getProcessName(context));
    }

    /**
     * 主进程为 ""，其他进程为 "_" 加上 ":" 之后的进程名，各进程使用各自的数据库
     */
    public static String getDbSuffix(Context context) {
        String name = getProcessName(context);
        if (name == null || name.indexOf(':') < 0) {
            return "";
        }
        // Example: com.app:push gives _push, and com.app:a:b gives _a:b, since only the first
        // colon splits.
        return "_" + name.substring(name.indexOf(':') + 1);
    }

    public static JSONObject toJson(Map params) {
        // Keys and values come straight from the map. PingbackTask encrypts this object's toString
        // as its payload.
        return new JSONObject(params);
    }

    /**
     * 以 k1=v1&k2=v2 的形式追加参数，值按 UTF-8 编码
     */
    public static StringBuffer appendParams(StringBuffer sb, Map params)
            throws UnsupportedEncodingException {
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys are appended as they are and only values are URL-encoded; a null value becomes
            // the text null.
            sb.append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            // & goes only between pairs, so an empty map adds nothing after the ?.
            if (it.hasNext()) {
                sb.append('&');
            }
        }
        return sb;
    }

    public static boolean isPreInstalled(Context context) {
        // True when the app carries FLAG_SYSTEM, as apps installed on the system image do.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static String getSimInfo(TelephonyManager tm) {
        return tm == null ? "" : String.valueOf(tm.getSimState());
    }

    public static String getOperator(TelephonyManager tm) {
        return tm == null ? "" : tm.getSimOperator();
    }

    public static String getImei(Context context, TelephonyManager tm) {
        return tm == null ? "" : tm.getDeviceId();
    }

    /**
     * imei 的 md5，没有 imei 时用 android id
     */
    public static String getIdFromImei(Context context, String imei) {
        return md5(TextUtils.isEmpty(imei) ? getAndroidId(context) : imei);
    }

    public static String getDeviceId(Context context) {
        return Build.SERIAL;
    }

    public static String buildId(Context context, String imei, String deviceId) {
        // Joins the three values with _ before hashing, and a null part becomes the text null.
        return md5(imei + "_" + deviceId + "_" + getAndroidId(context));
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0 to 255 and printed as two hex digits, giving 32
                // characters for MD5's 16 bytes.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure yields an empty string instead of an exception.
            return "";
        }
    }
}
