/*
 * Called after a logout with the id of the user who signed out.
 */
package com.caltanix.mosdk;

public interface MOLogoutListener {
    void logoutSuccess(String aUserId);
}
