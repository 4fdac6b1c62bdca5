// Stands in for the Facebook Android SDK's com.facebook.login.LoginResult.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mAccessToken;

    /**
     * Token only. The SDK's also keeps permission sets.
     */
    LoginResult(AccessToken aAccessToken) {
        mAccessToken = aAccessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
