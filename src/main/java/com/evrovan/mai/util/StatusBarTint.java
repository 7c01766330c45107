/*
 * Lets the app's content sit below a translucent status bar by filling the gap with a view of its
 * own. The constructor measures the system status bar height. On KitKat and later, with a nonzero
 * height, apply sets the translucent flag, adds a view of that height to the decor view and pushes
 * the first content child down by a matching top margin. apply must run after setContentView,
 * since it needs that child; setBackground colors the bar only after apply has created its view.
 */
package com.evrovan.mai.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

/**
 * @apiNote : 用法：
 * activity.onCreate() {
 * ...
 * statusBarTint = new StatusBarTint(this);
 * if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
 * statusBarTint.apply();
 * }
 * }
 * statusBar margin top in layout: android:marginTop=statusBarTint.getStatusBarHeight()
 */
public class StatusBarTint {

    private Activity activity;
    private View statusBarView;
    /**
     * Pixel height from the system dimen, or 0 below KitKat, which makes apply do nothing.
     */
    private int statusBarHeight;

    public StatusBarTint(Activity activity) {
        this.activity = activity;
        statusBarHeight = computeStatusBarHeight(activity);
    }

    public void apply() {
        applyStatusBarStyle();
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    private void applyStatusBarStyle() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (statusBarHeight > 0) {

                setTransparentStatusBar();
                addStatusBarView();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addStatusBarView() {
        // The first call builds and attaches the view; later calls only resize it to the current
        // height.
        if (statusBarView == null) {
            statusBarView = new View(activity);
            // The height is computed again instead of reusing statusBarHeight.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, computeStatusBarHeight(activity));
            statusBarView.setLayoutParams(lp);
            ViewGroup contentLayout = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout content = (FrameLayout) contentLayout.findViewById(android.R.id.content);
            // With no content child yet, nothing is attached or margined, but statusBarView is
            // already set, so later calls take the resize branch.
            if (content.getChildAt(0) != null) {
                FrameLayout.LayoutParams contentLp = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
                // The top margin equals the bar height, so the content starts below the added view
                // instead of under it.
                contentLp.setMargins(0, statusBarHeight, 0, 0);
                contentLayout.addView(statusBarView);
            }

        } else {
            ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();
            lp.height = computeStatusBarHeight(activity);
            statusBarView.setLayoutParams(lp);
        }

    }

    private void setTransparentStatusBar() {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both branches add the same flag; only Lollipop and later also try to clear the bar
            // color.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            try {
                // Called through reflection with a fully transparent color. On failure the trace
                // is printed and only the translucent flag remains.
                Method method = Window.class.getMethod("setStatusBarColor", int.class);
                method.invoke(window, Color.TRANSPARENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private static int computeStatusBarHeight(Context ctx) {
        int statusBarHeight;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Looks up the platform's status_bar_height dimen by name and converts it to whole
            // pixels for this device's density.
            int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = ctx.getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = 0;
        }
        return statusBarHeight;
    }

    public void setBackground(int colorResId) {
        if (statusBarView != null) {
            statusBarView.setBackgroundResource(colorResId);
        }
    }
}
