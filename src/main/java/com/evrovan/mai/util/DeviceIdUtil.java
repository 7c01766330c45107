/*
 * Returns a device id. It looks first in Settings.System under UUID_KEY, then in PrefsUtil under
 * the same key. Only when both are empty does it generate a new id and store it through PrefsUtil.
 * A new id is a fixed prefix, a random UUID string and 15 random digits. With a null context
 * nothing is read or stored, so each call returns a new id.
 */
package com.evrovan.mai.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Random;
import java.util.UUID;

/**
 * 说明:device_id生成工具类
 */
public class DeviceIdUtil {

    private static final String UUID_KEY = "SOGOU_MAI_UUID";

    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            deviceId = Settings.System.getString(context.getContentResolver(),
                    UUID_KEY);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = PrefsUtil.getString(context, UUID_KEY, null);
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            // Kept in app_config, so later calls and launches get the same id.
            deviceId = generateDeviceId();
            // The generated id is stored only when there is a context to store it through.
            if (context != null) {
                PrefsUtil.putString(context, UUID_KEY, deviceId);
            }
        }
        return deviceId;
    }

    private static String generateDeviceId() {
        return buildUuidDeviceId();
    }

    private static String buildUuidDeviceId() {
        // The prefix is followed by the 36-character UUID text and then the 15 digits from
        // randomDigits.
        return "SOGOU" + UUID.randomUUID().toString() + randomDigits();
    }

    private static String randomDigits() {
        StringBuilder sb = new StringBuilder("");
        Random random = new Random();
        // Each of the 15 characters is a digit from 0 to 9 drawn with java.util.Random, so leading
        // zeros are kept as text.
        for (int i = 0; i < 15; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

}
