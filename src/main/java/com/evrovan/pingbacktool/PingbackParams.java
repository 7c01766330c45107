/*
 * Adds shared and device fields to an event map before it is sent or stored, and returns the same
 * map it was given. Config values go in first, then device fields, then ids, a timestamp and a
 * fixed code, so a later key overwrites an earlier one of the same name.
 */
package com.evrovan.pingbacktool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.pingbacktool.crypto.DeviceIdProvider;
import com.evrovan.pingbacktool.util.DeviceInfo;
import com.evrovan.pingbacktool.util.NetworkUtils;

import java.util.Map;

public class PingbackParams {

    /**
     * 填充各种参数值
     */
    public static Map<String, String> fillCommonParams(Context context,
                                                       Map<String, String> params) {
        // putAll runs after the caller has set "event", so a common param named event replaces it.
        // The fixed keys put below in turn replace common params with the same names.
        if (PingbackConfig.commonParams != null
                && !PingbackConfig.commonParams.isEmpty()) {
            params.putAll(PingbackConfig.commonParams);
        }
        if (!TextUtils.isEmpty(PingbackConfig.productType)) {
            params.put("uigs_productid", PingbackConfig.productType);
        }
        // If any step here throws, the rest of this block is skipped, but uuid, andID, time and
        // pvcode below are still added.
        try {
            // 设备标示如下
            params.put("ua", Build.MODEL);
            params.put("andcode", "" + Build.VERSION.SDK_INT);
            params.put("net", NetworkUtils.getNetworkType(context));
            params.put("isPreInstall", DeviceInfo.isPreInstalled(context) ? "1" : "0");// 1是预置的，0不是
            // 没有 READ_PHONE_STATE 权限时 tm 为 null
            TelephonyManager tm = null;
            if (context
                    .checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            params.put("sim", DeviceInfo.getSimInfo(tm));
            params.put("operator", DeviceInfo.getOperator(tm));
            // imei and deviceId are looked up once and cached in PingbackConfig. Later calls reuse
            // them unless the lookup gave an empty value.
            if (TextUtils.isEmpty(PingbackConfig.imei))
                PingbackConfig.imei = DeviceInfo.getImei(context, tm);
            if (PingbackConfig.debug)
                params.put("imei", PingbackConfig.imei);
            params.put("sogouid", DeviceInfo.getIdFromImei(context, PingbackConfig.imei));
            if (TextUtils.isEmpty(PingbackConfig.deviceId))
                PingbackConfig.deviceId = DeviceInfo.getDeviceId(context);
            params.put("id", DeviceInfo.buildId(context, PingbackConfig.imei, PingbackConfig.deviceId));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        params.put("uuid", DeviceIdProvider.getUuid(context));

        params.put("andID", DeviceInfo.getAndroidId(context));// android id

        // time is when the params are filled, which for a stored record is when it was saved, not
        // when it is resent.
        params.put("time", String.valueOf(System.currentTimeMillis()));// 时间

        params.put("pvcode", "61128");

        return params;
    }
}
