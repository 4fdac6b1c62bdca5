// Stands in for the Facebook Android SDK's com.facebook.CallbackManager.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Takes the activity results of the SDK's requests (login, share, game requests) and hands each to
 * the callback registered for its request code.
 */
public interface CallbackManager {
    boolean onActivityResult(int aRequestCode, int aResultCode, Intent aData);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
