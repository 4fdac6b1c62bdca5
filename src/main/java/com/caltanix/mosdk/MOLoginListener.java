/*
 * Reports a login's outcome: the signed-in MOUser, an error, or cancellation.
 */
package com.caltanix.mosdk;

public interface MOLoginListener {
    void loginSuccess(MOUser aUser);

    void loginFailure(MOError aError);

    void loginCancelled();
}
