package com.albedor.android.girders.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.albedor.android.girders.core.GirdersApp;

/**
 * Utility methods about the device's connectivity.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
        // just to prevent instantiation
    }

    /**
     * @return <code>true</code> if the device is in airplane (flight) mode
     */
    public static boolean isAirplaneModeOn() {
        Context context = GirdersApp.getInstance();
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * @return <code>true</code> if the device has an active, connected network
     */
    public static boolean hasConnection() {
        Context context = GirdersApp.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
