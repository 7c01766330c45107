/*
 * Reports availability as true for every context, never reading it.
 */
package com.evrovan.mai.permission;

import android.content.Context;

public class AvailabilityChecker {

    public static boolean isAvailable(Context context) {
        return true;
    }
}
