// Stands in for the Facebook Android SDK's com.facebook.AccessToken.
package com.facebook;

/**
 * Unlike the SDK's AccessToken, this one holds no app id, permissions or expiry.
 */
public final class AccessToken {
    private final String mToken;
    private final String mUserId;

    public AccessToken(String aToken, String aUserId) {
        mToken = aToken;
        mUserId = aUserId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
