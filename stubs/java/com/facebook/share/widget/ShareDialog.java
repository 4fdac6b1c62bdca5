// Stands in for the Facebook Android SDK's com.facebook.share.widget.ShareDialog.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Posts a link through the Facebook app ("share").
 */
public class ShareDialog {
    public static final int REQUEST_CODE = 0xface + 1;

    private final Activity mActivity;

    public ShareDialog(Activity aActivity) {
        mActivity = aActivity;
    }

    public void registerCallback(CallbackManager aManager, FacebookCallback<Sharer.Result> aCallback) {
        CallbackManagerImpl.registerCallback(aManager, REQUEST_CODE, aCallback, new CallbackManagerImpl.Result<Sharer.Result>() {
            public Sharer.Result read(Intent aData) {
                // This stub ignores the answer's data and returns an empty result, while the SDK's
                // Sharer.Result carries the post id through getPostId.
                return new Sharer.Result();
            }
        });
    }

    public void show(ShareLinkContent aContent) {
        NativeProtocol.start(mActivity, REQUEST_CODE, "share", aContent.getParams());
    }
}
