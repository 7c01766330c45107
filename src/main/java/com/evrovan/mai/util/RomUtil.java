/*
 * Gives a ROM label built from Build fields.
 */
package com.evrovan.mai.util;

import android.os.Build;
import android.text.TextUtils;

public class RomUtil {

    /**
     * Names the ROM: the build's display id, or the manufacturer when that is empty. Never null.
     */
    public static String getRom() {
        String rom = Build.DISPLAY;
        if (TextUtils.isEmpty(rom)) {
            rom = Build.MANUFACTURER;
        }
        // Build.MANUFACTURER may also be null, so null falls back to an empty string.
        return rom == null ? "" : rom;
    }
}
