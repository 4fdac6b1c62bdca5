/*
 * Links the platform's share interface to Facebook's share and game-request dialogs and to the SNS
 * view. init must run first: it creates the CallbackManager that both dialogs register on, and it
 * registers mHost with MOActivity. A dialog's result comes back through onActivityResult into the
 * manager. The manager runs the callback registered for that dialog, which logs the outcome and
 * tells mListener. showSnsView leaves its arguments in mArgs and starts an MOActivity for
 * CASE_SNS_VIEW; mHost.onCreate reads them back when that activity is created.
 */
package com.caltanix.mosdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOShare;
import com.caltanix.mosdk.MOShareListener;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.ui.MOActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform's Facebook share: posts links (ShareDialog), sends invites (GameRequestDialog) and
 * opens the SNS activity view (SnsViewForm in an MOActivity). The dialogs answer through
 * onActivityResult; the MOFacebookListener is told how they ended.
 */
public class Share implements MOShare {
    /**
     * Carried in the MOActivity intent; mHost accepts only activities started with this case.
     */
    public static final String CASE_SNS_VIEW = "case.facebook.sns";

    private CallbackManager mManager;
    private MOFacebookListener mListener;
    /**
     * The hand-off from showSnsView to mHost.onCreate. Each call replaces it, so if two views are
     * opened before either is created, both read the later arguments.
     */
    private HashMap<String, Object> mArgs;

    public boolean init(Map<String, Object> aParams) {
        // The context is only type-checked, not kept. On failure no CallbackManager is created, so
        // onActivityResult reports false from then on.
        if (!(aParams.get("arg.context") instanceof Context)) {
            MOLog.info("FBShare.init: invalid context");
            return false;
        }
        mManager = CallbackManager.Factory.create();
        // addListener ignores a listener it already holds, so a second init does not register
        // mHost twice. It does replace mManager, though, and callbacks registered on the old
        // manager are left behind.
        MOActivity.addListener(mHost);
        return true;
    }

    public void destroyApp() {
        MOActivity.removeListener(mHost);
    }

    public boolean onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        CallbackManager aManager = mManager;
        // Before init the manager is null, and the result is reported as not handled.
        return aManager != null && aManager.onActivityResult(aRequestCode, aResultCode, aData);
    }

    public void setFacebookSnsListener(MOFacebookListener aListener) {
        mListener = aListener;
    }

    /**
     * aInfo: "title", "desc", "img" (an image URL) and "url" (the link to post).
     */
    public void share(Activity aActivity, Bundle aInfo) {
        // uri() turns a missing or empty string into null, so an absent key leaves that field
        // unset instead of parsing an empty URI.
        ShareLinkContent aContent = new ShareLinkContent.Builder()
                .setContentTitle(aInfo.getString("title"))
                .setContentDescription(aInfo.getString("desc"))
                .setImageUrl(uri(aInfo.getString("img")))
                .setContentUrl(uri(aInfo.getString("url")))
                .build();
        ShareDialog aDialog = new ShareDialog(aActivity);
        // Each call registers a fresh callback on the shared manager. mListener is read only when
        // the dialog ends, so a listener set after share() still hears the result.
        aDialog.registerCallback(mManager, new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result aResult) {
                MOLog.info("FBShare.share: success");
                if (mListener != null)
                    mListener.onShareSuccess();
            }

            public void onCancel() {
                MOLog.info("FBShare.share: cancel");
                if (mListener != null)
                    mListener.onShareCancel();
            }

            public void onError(FacebookException aError) {
                MOLog.info("FBShare.share: " + aError);
                if (mListener != null)
                    mListener.onShareError();
            }
        });
        aDialog.show(aContent);
    }

    /**
     * aInfo: "invite_msg", the message of the game request.
     */
    public void invite(Activity aActivity, Bundle aInfo) {
        GameRequestContent aContent = new GameRequestContent.Builder()
                .setMessage(aInfo.getString("invite_msg"))
                .build();
        GameRequestDialog aDialog = new GameRequestDialog(aActivity);
        aDialog.registerCallback(mManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result aResult) {
                // The recipient list from Facebook is passed on as it is.
                List<String> aTo = aResult.getRequestRecipients();
                MOLog.info("FBShare.invite: " + aTo);
                if (mListener != null)
                    mListener.onInviteSuccess(aTo);
            }

            public void onCancel() {
                MOLog.info("FBShare.invite: cancel");
                if (mListener != null)
                    mListener.onInviteCancel();
            }

            public void onError(FacebookException aError) {
                MOLog.info("FBShare.invite: " + aError);
                if (mListener != null)
                    mListener.onInviteError(aError);
            }
        });
        aDialog.show(aContent);
    }

    /**
     * Opens SnsViewForm for the user and the game user in an MOActivity; aListener is not used, the
     * view reports through its own listener.
     */
    public void showSnsView(Activity aActivity, MOUser aUser, MOGameUser aGameUser, MOShareListener aListener) {
        HashMap<String, Object> aArgs = new HashMap<String, Object>();
        aArgs.put(SnsViewForm.ARG_ASHARE, this);
        aArgs.put(SnsViewForm.ARG_AUSER, aUser);
        aArgs.put(SnsViewForm.ARG_AGAMEUSER, aGameUser);
        mArgs = aArgs;
        // aActivity is an Activity, so start adds no NEW_TASK flag and the view opens in the
        // game's task.
        MOActivity.start(aActivity, CASE_SNS_VIEW);
    }

    private static Uri uri(String aStr) {
        return aStr == null || aStr.isEmpty() ? null : Uri.parse(aStr);
    }

    /**
     * Owns the MOActivity started for the SNS view; its activity results go to the platform's
     * plugins, and so back to onActivityResult.
     */
    private final MOActivity.StateListener mHost = new MOActivity.StateListener() {
        public boolean onCreate(MOActivity aActivity, Bundle aSavedInstanceState) {
            // Returning false makes MOActivity offer the activity to the next registered listener.
            if (!CASE_SNS_VIEW.equals(aActivity.getCase()))
                return false;
            // The form replaces any current one without a push, so the view starts with an empty
            // back stack.
            aActivity.state(SnsViewForm.class, mArgs);
            return true;
        }

        public void onDestroy(MOActivity aActivity) {
        }

        public void onPause(MOActivity aActivity) {
        }

        public void onResume(MOActivity aActivity) {
        }

        public void onConfigurationChanged(MOActivity aActivity, Configuration aConfig) {
        }

        public boolean onActivityResult(MOActivity aActivity, int aRequestCode, int aResultCode, Intent aData) {
            return MOPlatform.instance().onActivityResult(aActivity, aRequestCode, aResultCode, aData);
        }

        public boolean onNewIntent(MOActivity aActivity, Intent aIntent) {
            return false;
        }
    };
}
