// Stands in for the Facebook Android SDK's com.facebook.FacebookException.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String aMessage) {
        super(aMessage);
    }
}
