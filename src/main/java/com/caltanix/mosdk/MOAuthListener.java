/*
 * Receives an MOAuth's login and logout results; every callback names the reporting auth.
 */
package com.caltanix.mosdk;

public interface MOAuthListener {
    void authLoginSuccess(MOAuth aAuth);

    void authLoginFailure(MOAuth aAuth, MOError aError);

    void authLoginCancelled(MOAuth aAuth);

    void authLogoutSuccess(MOAuth aAuth);

    void authLogoutFailure(MOAuth aAuth, MOError aError);
}
