/*
 * Keeps the single application context set by init and asks ConnectivityManager about the active
 * network on every call, so each answer reflects the moment of the call.
 */
package com.valtavel.roqia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connection. It holds the application context that
 * RoqiaApplication hands it at start, so callers need no context of their own.
 */
final class NetworkChecker {

    /**
     * volatile, so a context set by init on one thread is seen by isConnected on any other thread.
     */
    private static volatile Context appContext;

    private NetworkChecker() {
    }

    static void init(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * True when the active network is connected; false with no network or before init.
     */
    static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
