/*
 * Reports whether an active network exists and is connected, using the context that
 * EbonyApplication keeps.
 */
package com.dalnetor.ebony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityChecker {

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                EbonyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // When no network is active this is null, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
