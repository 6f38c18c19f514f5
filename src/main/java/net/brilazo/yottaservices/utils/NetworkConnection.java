/*
 * Asks ConnectivityManager for the active network, and reports true only when one exists and is
 * connected.
 */
package net.brilazo.yottaservices.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a usable network right now. Needs ACCESS_NETWORK_STATE.
 */
public class NetworkConnection {

    private NetworkConnection() {}

    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, no network is reported.
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
