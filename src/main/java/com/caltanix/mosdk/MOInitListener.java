/*
 * Reports whether the SDK started: with the platform, or an error.
 */
package com.caltanix.mosdk;

public interface MOInitListener {
    void initSuccess(MOPlatform aPlatform);

    void initFailure(MOError aError);
}
