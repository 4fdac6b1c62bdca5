// Stands in for Helpshift's com.helpshift.support.ApiConfig (the support SDK is not served here).
package com.helpshift.support;

/** The options a support screen is opened with; only full privacy is kept. */
public class ApiConfig {
    final boolean mFullPrivacy;

    private ApiConfig(boolean fullPrivacy) {
        mFullPrivacy = fullPrivacy;
    }

    public static class Builder {
        private boolean mFullPrivacy;

        public Builder setEnableFullPrivacy(boolean enable) {
            mFullPrivacy = enable;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(mFullPrivacy);
        }
    }
}
