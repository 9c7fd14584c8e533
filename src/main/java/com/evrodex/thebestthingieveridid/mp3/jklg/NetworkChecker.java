/*
 * Reports whether the app context sees an active network that is connected; a missing
 * ConnectivityManager and no active network both give false.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
