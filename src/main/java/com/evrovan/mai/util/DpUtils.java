/*
 * Returns the screen width and height in pixels, taken from the display metrics of the given
 * context's resources.
 */
package com.evrovan.mai.util;

import android.content.Context;

public class DpUtils {

    // 屏幕宽度(px)
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // 屏幕高度(px)
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
