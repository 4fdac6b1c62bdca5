/*
 * Callback for a request's outcome: a code and object, or an MOError.
 */
package com.caltanix.mosdk;

public interface MOBaseHttpInterface {
    void onRequestFinish(int aRet, Object aObj);

    void onRequestError(MOError aError);
}
