/*
 * Static helpers over ConnectivityManager that share one stored context; both checks read the
 * active network and return false when no context was set or no network is active.
 */
package com.cynelor.lagusitinurhaliza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity. The application context is handed over once by
 * AndromoActivity.onCreate; before that, nothing counts as online.
 */
final class ConnectivityUtil {
    private static Context context;

    static void init(Context ctx) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held by this static field.
        context = ctx.getApplicationContext();
    }

    /**
     * Null when init has not run, the service is missing or no network is active; both callers
     * treat null as offline.
     */
    private static NetworkInfo activeNetwork() {
        if (context == null) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** True when a network is there, connected or connecting. */
    static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    /** True when a network is connected. */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
