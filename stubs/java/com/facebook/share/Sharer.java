// Stands in for the Facebook Android SDK's com.facebook.share.Sharer.
package com.facebook.share;

public interface Sharer {
    /**
     * Empty here. The SDK's Result carries getPostId.
     */
    class Result {
    }
}
