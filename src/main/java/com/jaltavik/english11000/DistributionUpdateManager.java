/*
 * Forwards each of its three update calls, with the same Activity, unchanged to UpdateManager, so
 * callers go through one static entry point. It keeps no state and cannot be instantiated.
 */
package com.jaltavik.english11000;

import android.app.Activity;

/**
 * Single update integration point that delegates to {@link UpdateManager}.
 */
public final class DistributionUpdateManager {
    private DistributionUpdateManager() { }

    public static void checkInteractive(Activity activity) {
        UpdateManager.checkInteractive(activity);
    }

    public static void checkOnLaunch(Activity activity) {
        UpdateManager.checkOnLaunch(activity);
    }

    public static void resumePendingInstall(Activity activity) {
        UpdateManager.resumePendingInstall(activity);
    }

}
