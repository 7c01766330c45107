/*
 * Answers whether every requested permission is granted, querying the system once per permission
 * and reusing that answer for a short window; location permissions on OPPO are judged by reading a
 * cell location instead.
 */
package com.evrovan.mai.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 判断过的权限会保持350ms，以减少频繁调用系统查询权限。
 */
public class PermissionUtil {

    /**
     * True below API 23, and then checkPermissions returns true at once without querying anything.
     */
    public static boolean needsPermissionCheck = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    private static Map<String, Pair<Boolean, Long>> lastCheckTimes = new HashMap<>();

    public static boolean checkPermissions(Context context, String... permissions) {
        if (needsPermissionCheck) {
            //安卓6.0以下默认返回true
            return true;
        }
        for (String permission : permissions) {
            boolean granted;
            // Example: an answer stamped at 1000 ms is reused at 1349 but queried again at 1350,
            // because 350 is not below 350.
            if (lastCheckTimes.containsKey(permission) && System.currentTimeMillis() - lastCheckTimes.get(permission).second < 350) {
                granted = lastCheckTimes.get(permission).first;
            } else {
                granted = checkPermission(context, permission);
                // Only a fresh query is stamped, so a cached result expires 350 ms after it was read.
                lastCheckTimes.put(permission, new Pair<>(granted, System.currentTimeMillis()));
            }
            // Stops at the first denied permission; an empty permission list yields true.
            if (!granted) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkPermission(Context context, String permission) {
        boolean granted;
        // On OPPO, a location permission counts as granted only if getCellLocation returns
        // non-null; any exception leaves it false.
        if (permission.contains("LOCATION") && Build.BRAND.equalsIgnoreCase("OPPO")) {
            granted = false;
            try {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                granted = telManager.getCellLocation() != null;
            } catch (Exception ignored) {
            }
        } else {
            granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }
}
