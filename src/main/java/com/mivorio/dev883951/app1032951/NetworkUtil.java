/*
 * Answers connectivity questions from a static application context, so code without a Context of
 * its own, such as a worker thread, can ask. init stores the context, and every query reads the
 * ConnectivityManager's active network through activeNetwork. A query made before init
 * dereferences a null context and throws NullPointerException.
 */
package com.mivorio.dev883951.app1032951;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no Context at hand, including background threads. init must
 * run first (MivorioActivity.onCreate and AudioCacheService.onCreate call it).
 */
public final class NetworkUtil {
    /** The application context given to init; AudioCacheMap takes its directory from it too. */
    static volatile Context context;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        // Keeps the application context, not the caller's, so a static field never holds on to an
        // activity passed in.
        NetworkUtil.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so every query below then returns
        // false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** Whether any network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Whether the connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // The Wi-Fi type is checked only on a connected network, so a Wi-Fi network that is still
        // connecting gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the app may use the network now: any network is connected. */
    public static boolean isOnline() {
        // Any connected network is enough here; Wi-Fi is not required.
        return isAvailable();
    }
}
