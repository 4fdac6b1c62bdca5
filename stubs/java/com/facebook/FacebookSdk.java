// Stands in for the Facebook Android SDK (com.facebook:facebook-android-sdk), which can't be had here: only what the code calls.
package com.facebook;

import android.content.Context;

/**
 * The SDK's settings: the app's Facebook id and name, given before sdkInitialize. Requests to the
 * Facebook app carry them.
 */
public final class FacebookSdk {
    private static String gApplicationId;
    private static String gApplicationName;
    private static boolean gInitialized;

    private FacebookSdk() {
    }

    public static void setApplicationId(String aId) {
        gApplicationId = aId;
    }

    public static String getApplicationId() {
        return gApplicationId;
    }

    public static void setApplicationName(String aName) {
        gApplicationName = aName;
    }

    public static String getApplicationName() {
        return gApplicationName;
    }

    /**
     * Ignores aContext, which the SDK reads its settings from.
     */
    public static void sdkInitialize(Context aContext) {
        gInitialized = true;
    }

    public static boolean isInitialized() {
        return gInitialized;
    }
}
