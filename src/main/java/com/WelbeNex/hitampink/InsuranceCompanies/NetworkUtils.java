/*
 * Answers connectivity and storage questions from static state: init must run first to store the
 * context that isOnline reads, while the two storage checks read only the external storage state.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Tells whether the device can download now and whether cached files can be read. */
public class NetworkUtils {

    /** The application context, kept by init; the cache service calls init when it is created. */
    static Context context;

    static void init(Context c) {
        // Keeps the application context rather than the caller's, so the static field never holds
        // a shorter-lived component such as an activity.
        context = c.getApplicationContext();
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Cached files can be read while the external storage is mounted, even read-only. */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** A download needs the network and writable external storage. */
    public static boolean canDownload() {
        // Read-only storage is refused here, unlike isStorageReadable, because a download writes
        // to it.
        return isOnline() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
