// Stands in for the Facebook Android SDK's com.facebook.share.widget.GameRequestDialog.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a game request through the Facebook app ("apprequests"); its answer carries the ids of the
 * friends it went "to".
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xface + 4;

    private final Activity mActivity;

    public GameRequestDialog(Activity aActivity) {
        mActivity = aActivity;
    }

    public void registerCallback(CallbackManager aManager, FacebookCallback<Result> aCallback) {
        CallbackManagerImpl.registerCallback(aManager, REQUEST_CODE, aCallback, new CallbackManagerImpl.Result<Result>() {
            public Result read(Intent aData) {
                ArrayList<String> aTo = aData.getStringArrayListExtra("to");
                return new Result(aTo == null ? new ArrayList<String>() : aTo);
            }
        });
    }

    public void show(GameRequestContent aContent) {
        NativeProtocol.start(mActivity, REQUEST_CODE, "apprequests", aContent.getParams());
    }

    /**
     * This stub's Result keeps only the recipients, while the SDK's GameRequestDialog.Result also
     * gives the request id through getRequestId.
     */
    public static final class Result {
        private final List<String> mRecipients;

        Result(List<String> aRecipients) {
            mRecipients = aRecipients;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }
}
