// Stands in for the Facebook Android SDK's com.facebook.share.model.ShareLinkContent.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * A link to post, with its title, description and image, as the parameters of the "share" request.
 */
public final class ShareLinkContent {
    private final Bundle mParams;

    private ShareLinkContent(Bundle aParams) {
        mParams = aParams;
    }

    public Bundle getParams() {
        return mParams;
    }

    public static class Builder {
        private final Bundle mParams = new Bundle();

        public Builder setContentUrl(Uri aUrl) {
            mParams.putString("link", aUrl == null ? null : aUrl.toString());
            return this;
        }

        public Builder setContentTitle(String aTitle) {
            mParams.putString("name", aTitle);
            return this;
        }

        public Builder setContentDescription(String aDescription) {
            mParams.putString("description", aDescription);
            return this;
        }

        public Builder setImageUrl(Uri aUrl) {
            mParams.putString("picture", aUrl == null ? null : aUrl.toString());
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(new Bundle(mParams));
        }
    }
}
