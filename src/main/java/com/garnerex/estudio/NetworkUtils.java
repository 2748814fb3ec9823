package com.garnerex.estudio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The app hands it its context when it starts.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
