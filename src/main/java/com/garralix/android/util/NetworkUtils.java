/*
 * Answers connectivity questions through ConnectivityManager. Two checks scan every NetworkInfo by
 * its type name, and one looks only at the active network. In all three, a network that is still
 * connecting counts as connected.
 */
package com.garralix.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean hasConnectedNetwork(Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        boolean wifiEnabled = false;
        boolean mobileDataEnabled = false;
        NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
        // A null array is treated as no networks, which gives false.
        if (networks != null) {
            for (NetworkInfo network : networks) {
                // Type names are matched case-insensitively, and types other than WIFI and MOBILE
                // never make the result true.
                if (network.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (network.isConnectedOrConnecting()) {
                        wifiEnabled = true;
                    }
                }

                if (network.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (network.isConnectedOrConnecting()) {
                        mobileDataEnabled = true;
                    }
                }
            }
        }

        return wifiEnabled || mobileDataEnabled || wifiEnabled;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
        if (networks != null) {
            for (NetworkInfo network : networks) {
                if (network.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (network.isConnectedOrConnecting()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isActiveNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and that yields false.
        if (networkInfo != null) {
            if (networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
