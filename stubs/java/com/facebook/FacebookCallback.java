// Stands in for the Facebook Android SDK's com.facebook.FacebookCallback.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT aResult);

    void onCancel();

    void onError(FacebookException aError);
}
