// Stands in for the Facebook Android SDK's com.facebook.share.model.GameRequestContent.
package com.facebook.share.model;

import android.os.Bundle;

/**
 * A game request to send to friends the user picks, as the parameters of the "apprequests" request.
 */
public final class GameRequestContent {
    private final Bundle mParams;

    private GameRequestContent(Bundle aParams) {
        mParams = aParams;
    }

    public Bundle getParams() {
        return mParams;
    }

    public static class Builder {
        private final Bundle mParams = new Bundle();

        /**
         * Only the message can be set. The SDK's builder also sets recipients, title and data.
         */
        public Builder setMessage(String aMessage) {
            mParams.putString("message", aMessage);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(mParams));
        }
    }
}
