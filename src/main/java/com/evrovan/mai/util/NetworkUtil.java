/*
 * Reports whether the active network is connected, returning false when there is no network or the
 * lookup throws.
 */
package com.evrovan.mai.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.mai.AppContextHolder;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {

        boolean isNetworkAvailable = false;
        try {
            // A null context falls back to the application context from AppContextHolder.
            if (context == null) {
                context = AppContextHolder.getAppContext();
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                isNetworkAvailable = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return isNetworkAvailable;
    }

}
