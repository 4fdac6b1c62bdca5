// Stands in for the Facebook Android SDK's com.facebook.login.LoginManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;

import java.util.Collection;

/**
 * Logs the user in through the Facebook app ("login" with the permissions as "scope"); its answer
 * carries "access_token" and "user_id".
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager gInstance = new LoginManager();

    public static LoginManager getInstance() {
        return gInstance;
    }

    public void registerCallback(CallbackManager aManager, FacebookCallback<LoginResult> aCallback) {
        CallbackManagerImpl.registerCallback(aManager, REQUEST_CODE, aCallback, new CallbackManagerImpl.Result<LoginResult>() {
            public LoginResult read(Intent aData) {
                return new LoginResult(new AccessToken(aData.getStringExtra("access_token"), aData.getStringExtra("user_id")));
            }
        });
    }

    public void logInWithReadPermissions(Activity aActivity, Collection<String> aPermissions) {
        Bundle aParams = new Bundle();
        aParams.putString("scope", TextUtils.join(",", aPermissions));
        NativeProtocol.start(aActivity, REQUEST_CODE, "login", aParams);
    }

    /**
     * The stand-in keeps no session of its own: the app forgets the token it was given.
     */
    public void logOut() {
    }
}
