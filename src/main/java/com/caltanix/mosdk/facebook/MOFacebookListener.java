package com.caltanix.mosdk.facebook;

import com.facebook.FacebookException;

import java.util.List;

/**
 * Told by Share how a share or an invite ended.
 */
public interface MOFacebookListener {
    void onShareSuccess();

    void onShareError();

    void onShareCancel();

    /**
     * to holds the recipients from the game request dialog's result.
     */
    void onInviteSuccess(List<String> to);

    void onInviteError(FacebookException e);

    void onInviteCancel();
}
