// Stands in for the Facebook Android SDK's com.facebook.internal.NativeProtocol.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

/**
 * Asks the Facebook app to do something for the user (log in, share, send game requests): starts it
 * for a result with the app's id and name, the action and its parameters.
 */
public final class NativeProtocol {
    public static final String ACTION_PLATFORM = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private NativeProtocol() {
    }

    public static void start(Activity aActivity, int aRequestCode, String aAction, Bundle aParams) {
        // The SDK throws FacebookSdkNotInitializedException here; this stub throws a plain
        // FacebookException.
        if (!FacebookSdk.isInitialized())
            throw new FacebookException("The SDK has not been initialized");
        Intent aIntent = new Intent(ACTION_PLATFORM);
        aIntent.setPackage(FACEBOOK_PACKAGE);
        aIntent.putExtra("app_id", FacebookSdk.getApplicationId());
        aIntent.putExtra("app_name", FacebookSdk.getApplicationName());
        aIntent.putExtra("action", aAction);
        aIntent.putExtras(aParams);
        aActivity.startActivityForResult(aIntent, aRequestCode);
    }
}
