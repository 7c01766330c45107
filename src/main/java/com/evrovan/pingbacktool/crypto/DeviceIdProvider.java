/*
 * Gives this install a stable random id, kept in the private pingback_uuid preferences.
 */
package com.evrovan.pingbacktool.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 首次调用时生成随机 UUID 并保存，之后一直返回同一个值
 */
public class DeviceIdProvider {

    /**
     * Synchronized so that two first calls cannot each store a different UUID; commit finishes
     * writing before the method returns.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pingback_uuid", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
