// Stands in for the Facebook Android SDK's com.facebook.internal.CallbackManagerImpl.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;

/**
 * The result Intent from the Facebook app answers a request: RESULT_CANCELED is a cancel, an
 * "error" extra an error, anything else a success read from the Intent's extras.
 */
public final class CallbackManagerImpl implements CallbackManager {
    public interface Result<RESULT> {
        RESULT read(Intent aData);
    }

    private final Map<Integer, FacebookCallback<Intent>> mCallbacks = new HashMap<>();

    /**
     * Registers aCallback for the results of aRequestCode on aManager, replacing an earlier one.
     */
    public static <RESULT> void registerCallback(CallbackManager aManager, int aRequestCode,
                                                 final FacebookCallback<RESULT> aCallback, final Result<RESULT> aResult) {
        ((CallbackManagerImpl) aManager).mCallbacks.put(aRequestCode, new FacebookCallback<Intent>() {
            public void onSuccess(Intent aData) {
                aCallback.onSuccess(aResult.read(aData));
            }

            public void onCancel() {
                aCallback.onCancel();
            }

            public void onError(FacebookException aError) {
                aCallback.onError(aError);
            }
        });
    }

    @Override
    public boolean onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        FacebookCallback<Intent> aCallback = mCallbacks.get(aRequestCode);
        if (aCallback == null)
            return false;
        if (aResultCode == Activity.RESULT_CANCELED)
            aCallback.onCancel();
        else if (aData == null)
            aCallback.onError(new FacebookException("No result from the Facebook app"));
        else if (aData.hasExtra("error"))
            aCallback.onError(new FacebookException(aData.getStringExtra("error")));
        else
            aCallback.onSuccess(aData);
        return true;
    }
}
