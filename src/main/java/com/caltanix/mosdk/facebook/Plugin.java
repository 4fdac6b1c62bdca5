/*
 * Connects the Facebook Android SDK to the MO platform as a plugin, a login provider and an event
 * listener. pluginInit reads the required Facebook settings from MOPlatform, registers this object
 * as an auth, initializes the SDK and the Share helper, and finally subscribes to platform events
 * through init. Login needs authInit first: it creates the CallbackManager that
 * pluginActivityResult feeds, which in turn drives onSuccess, onCancel or onError. Those callbacks
 * store the user id and token and notify the MOAuthListener. Completed purchases reported by
 * platform events are logged as Facebook app purchases.
 */
package com.caltanix.mosdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOShareType;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Plugin implements MOConstants, MOPlugin, MOAuth, FacebookCallback<LoginResult>, MOEventListener{
	public static final String mosdk_activity_type="mosdk_activity_type";//活动类型
	public static final String mosdk_model1_mark="mosdk_model_model1__mark";

	public static final String mosdk_model1_activityId="mosdk_model_model1_activityId";

	public static final String mosdk_model1_activity_describe="mosdk_model_model1_describe";

	public static final String mosdk_model1_activity_link="mosdk_model_model1_link";

	public static final String mosdk_model1_image_url=" mosdk_model_model1_image ";

	public static final String mosdk_model1_title="mosdk_model_model1_title";
	public static final String mosdk_model1_reward_btn_title="mosdk_model_model1_buttonword";

    public static final String TITLE_SHARE="mosdk_facebook_t_share";
    public static final String TITLE_INVITE="mosdk_facebook_t_invite";
	public static final String TITLE_LIKE="mosdk_facebook_t_like";
	public static final String TITLE_LIKE_REACHED = "mosdk_facebook_t_like_reached";//粉絲限定活動完成文案
	public static final String TITLE_LIKE_UNREACH = "mosdk_facebook_t_like_unreach"; //粉絲限定活動限定人數未滿文案

    public static final String TITLE_SHARE_BTN="mosdk_facebook_t_share_btn";
    public static final String TITLE_INVITE_BTN="mosdk_facebook_t_invite_btn";
	public static final String TITLE_Like_BTN="mosdk_facebook_t_like_btn";

	public static final String TITLE_LIKE_REWARD="mosdk_facebook_t_like_reward";
	public static final String TITLE_INVITE_NUM="mosdk_facebook_t_invite_num";
	public static final String TITLE_ACT_DESC="mosdk_facebook_t_act_desc";
	public static final String TEXT_ACT_DESC_INVITE="mosdk_facebook_txt_act_desc_invite";
	public static final String TEXT_ACT_DESC_LIKE="mosdk_facebook_txt_act_desc_like";

	public static final String TEXT_ACT_DESC_SHARE="mosdk_facebook_txt_act_desc_share";

    public static final String TEXT_INVITE_DESC="mosdk_facebook_txt_invite_desc";
	public static final String TEXT_INVITE_PB="mosdk_facebook_txt_invite_pb";

    public static final String TEXT_SUCCESS="mosdk_facebook_txt_success";
    public static final String TEXT_CANCEL="mosdk_facebook_txt_cancel";
    public static final String TEXT_ERROR="mosdk_facebook_txt_error";



	/**
	 * Set by every constructor call, so it holds the most recently constructed Plugin and stays
	 * null until one exists.
	 */
	private static Plugin gInstance = null;

	public static Plugin instance()
	{
		return gInstance;
	}

	/**
	 * Seeds the default read permissions (email, public_profile, user_friends). pluginInit may add
	 * configured ones, and authLogin uses the whole list when the caller passes none.
	 */
	public Plugin()
	{
		gInstance = this;

		mPermissions = new Vector<String>();
        mPermissions.addElement("email");
        mPermissions.addElement("public_profile");
        mPermissions.addElement("user_friends");

        mShare = new Share();
	}

	public String pluginId()
	{
		return "com.caltanix.mosdk.facebook.Plugin";
	}

	public String pluginName()
	{
		return "Facebook SDK";
	}

	public String pluginVersion()
	{
		return "4.5.1";
	}

	public String pluginInVersion()
	{
		return "1.0.10005";
	}

	public boolean pluginInit(Context aContext)
	{
		// A second call after a full success returns true at once, without reading the
		// configuration again.
		if (mInited) {
            MOLog.info("FBClient.pluginInit: re-inited");
			return true;
		}

		if (aContext == null) {
            MOLog.info("FBClient.pluginInit: invalid context");
			return false;
		}

        MOPlatform aPlatform = MOPlatform.instance();
        String aStr = aPlatform.getValue("mosdk_facebook_app_id");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid app id");
			return false;
		}
        String aID = aStr;

        aStr = aPlatform.getValue("mosdk_facebook_app_name");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid app name");
			return false;
		}
        String aName = aStr;

        // Permissions are the only optional setting. For "a;;user_birthday;email" this adds "a"
        // and "user_birthday": empty entries are skipped, and "email" is skipped as already
        // present. Because duplicates are skipped, a retry after a failed init does not add the
        // same entry twice.
        aStr = aPlatform.getValue("mosdk_facebook_permissions");
		if (aStr != null && !aStr.isEmpty()) {
            String[] array =  aStr.split(";");
            for (String perm: array) {
                if (perm == null || perm.isEmpty()) {
                    continue;
                }
                if (mPermissions.contains(perm)) {
                    continue;
                }
				mPermissions.addElement(perm);
            }
        }

        // Each remaining key is required. The first missing or empty one returns false, and any
        // share or invite fields assigned before it stay set.
        aStr = aPlatform.getValue("mosdk_facebook_app_scheme");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid app scheme");
			return false;
		}
		String aScheme = aStr;

		aStr = aPlatform.getValue("mosdk_facebook_app_link");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid app link");
			return false;
		}
		String aLink = aStr;

		aStr = aPlatform.getValue("mosdk_facebook_share_title");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid share title");
			return false;
		}
		shareTitle = aStr;

		aStr = aPlatform.getValue("mosdk_facebook_share_msg");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid share message");
			return false;
		}
		shareMsg = aStr;

		aStr = aPlatform.getValue("mosdk_facebook_share_img");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid share image");
			return false;
		}
		shareImg = aStr;

		aStr = aPlatform.getValue("mosdk_facebook_share_url");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid share url");
			return false;
		}
		shareURL = aStr;

        aStr = aPlatform.getValue("mosdk_facebook_invite_title");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid invite title");
			return false;
		}
		inviteTitle = aStr;

		aStr = aPlatform.getValue("mosdk_facebook_invite_msg");
		if (aStr == null || aStr.isEmpty()) {
            MOLog.info("FBClient.pluginInit: invalid invite message");
			return false;
		}
		inviteMsg = aStr;

        // The auth is registered once the configuration is checked.
        if (!aPlatform.addAuth(this)) {
            MOLog.info("FBClient.pluginInit: can not add auth");
			return false;
        }

        // The application id and name are given to the SDK before sdkInitialize, so initialization
        // runs with the configured app rather than one from the manifest.
        FacebookSdk.setApplicationId(aID);
		FacebookSdk.setApplicationName(aName);
		FacebookSdk.sdkInitialize(aContext);

        mAppID = aID;
		mAppName = aName;
		mAppScheme = aScheme;
        mAppLink = aLink;

		Share aShare = mShare;
		// The Share helper receives the context under "arg.context". If it refuses, init stops
		// before mInited is set, even though the auth is already registered.
		Map<String, Object> aParams = new HashMap<String, Object>();
		aParams.put("arg.context", aContext);
		if (!aShare.init(aParams)) {
			return false;
		}
		if (!aPlatform.setShare(MOShareType.Facebook, aShare)) {
            MOLog.info("facebook share.pluginInit: invalid context");
            return false;
		}
		// Inited only once the share helper is set, so a call after a failure tries again.
		mInited = true;
        MOLog.info("FBClient.pluginInit: inited");

		// Subscribes to platform events only after mInited is true, so eventTriggered never
		// handles events from a half-initialized plugin.
		return init();
	}

	/**
	 * Dropping the CallbackManager makes authInited report false and stops login results from
	 * being forwarded in pluginActivityResult. The plugin is also removed as both auth and event
	 * listener.
	 */
	public void pluginDestory()
	{
		CallbackManager aManager = mManager;
		if (aManager != null) {
			mManager = null;
		}

        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.removeAuth(this);
        aPlatform.removeListener(this);
	}

	public void pluginOnDestroy(Context aContext) {
		Share aShare = mShare;
		if (aShare != null) {
			aShare.destroyApp();
		}
	}

	/**
	 * Starts app-event session tracking only after a successful pluginInit. It returns false in
	 * every case.
	 */
	public boolean pluginActived(Context aContext) {
		if (mInited) {
			MOLog.info("Facebook: actived");
			AppEventsLogger.activateApp(aContext);
		}

		return false;
	}

	public boolean pluginInactived(Context aContext) {
		if (mInited) {
			AppEventsLogger.deactivateApp(aContext);
			MOLog.info("Facebook: inactived");
		}

		return false;
	}

	public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
		MOLog.info("Facebook: ===================================pluginActivityResult");
		boolean aRet = false;

		// Results carrying either Google purchase request code are left untouched. Neither Share
		// nor the login manager sees them, and false is returned.
		if(MOConstants.mosdk_google_PURCHASE_REQUEST_CODE == aRequestCode || MOConstants.mosdk_google_plugin_paymentAvtivityReturnCode == aRequestCode){
			return aRet;
		}
		CallbackManager aManager = mManager;
		Share aShare = mShare;
		if (aShare != null) {
			aRet = aShare.onActivityResult(aRequestCode, aResultCode, aData);
		}
		// When both the share helper and the login manager exist, the result is handled when
		// either handles it.
		if (aManager != null) {
			// The manager is called even when Share already returned true, and the two results are
			// ORed.
			aRet |= aManager.onActivityResult(aRequestCode, aResultCode, aData);
		}

		return aRet;
	}

	public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
		return false;
	}
	// auth
	public String authId() {
		return "auth.facebook";
	}
	public String authName() {
		return "mosdk_facebook_str_title";
	}
	public String authVersion() {
		return "1.0.10001";
	}
	/**
	 * Maps each icon size to a resource name. A size not listed here leaves the empty string.
	 */
	public String authIcon(final SIZE aSize) {
		String aRet = "";
		switch (aSize)
		{
			case SMALL:
			{
				aRet = "mosdk_facebook_icon_48";
				break;
			}
			case MIDDLE:
			{
				aRet = "mosdk_facebook_icon_96";
				break;
			}
			case LARGE:
			{
				aRet = "mosdk_facebook_icon_120";
				break;
			}
		}

		return aRet;
	}
	/**
	 * Each call replaces any earlier CallbackManager with a new one and registers this object as
	 * the LoginManager callback on it. The map is only checked for null; its contents are not
	 * read.
	 */
	public boolean authInit(Map<String, Object> aParams)
	{
		if (aParams == null) {
            MOLog.info("FBClient.tpInit: invalid params");
			return false;
		}

		CallbackManager aManager = CallbackManager.Factory.create();
		mManager = aManager;

		LoginManager aLM = LoginManager.getInstance();
		aLM.registerCallback(aManager, this);

		MOLog.info("FBClient.authInit: inited");
		return true;
	}
	public void authDestroy()
	{}
	public boolean authInited()
	{
		return (mManager != null);
	}
	public void setAuthListener(MOAuthListener aListener)
	{
		mListener = aListener;
	}
	public MOAuthListener getAuthListener()
	{
		return mListener;
	}
	/**
	 * Failures detected here are reported through authLoginFailure with code 100103. Success or
	 * failure of the real login arrives later through onSuccess, onCancel or onError. With no
	 * listener set, nothing happens at all.
	 */
	public void authLogin(Map<String, Object> aParams)
	{
		Collection<String > aPermissions = new Vector<String>();
		MOAuthListener aListener = mListener;

        if (aListener == null) {
            MOLog.info("FBClient.authLogin: invalid listener");
		} else {
			boolean aValid = true;
            Object aObj = aParams.get("arg.activity");
			if (aObj == null || !(aObj instanceof Activity)) {
                MOLog.info("FBClient.authLogin: invalid activity");
                MOError aError = new MOError(100103, "Invalid activity");
                aListener.authLoginFailure(this, aError);
			} else {
                Activity aActivity = (Activity)aObj;

                // A missing "arg.permissions" falls back to the defaults. A value that is not a
                // String[] is invalid. An array such as {null, ""} filters down to nothing and is
                // invalid too.
                aObj = aParams.get("arg.permissions");
                if (aObj == null) {
                    aPermissions.addAll(mPermissions);
				} else {
					if (!(aObj instanceof String[])) {
						aValid = false;
					} else {
                        String[] aStrs = (String[])aObj;
                        int aCount = aStrs.length;
                        for (int aIndex = 0;aIndex < aCount;++aIndex) {
                            String aStr = aStrs[aIndex];
                            if (aStr == null ||
                                aStr.isEmpty()) {
                                continue;
                            }
                            aPermissions.add(aStr);
                        }

                        if (aPermissions.isEmpty()) {
                            aValid = false;
                        }
                    }
                }

                if (!aValid) {
                    MOLog.info("FBClient.authLogin: invalid permissions");
                    if (aListener != null) {
                        MOError aError = new MOError(100103, "Invalid permissions");
                        aListener.authLoginFailure(this, aError);
                    }
                } else {
                    MOLog.info("FBClient.authLogin: permissions - " + aPermissions);

                    // The outcome reaches this object only through the CallbackManager registered
                    // in authInit, which pluginActivityResult feeds.
                    LoginManager.getInstance().logInWithReadPermissions(aActivity, aPermissions);
                }
			}
		}
	}
	/**
	 * Clearing the id to "" makes authLogined false. The listener is told of success whatever the
	 * SDK logout did.
	 */
	public void authLogout()
	{
		LoginManager.getInstance().logOut();

		mId = "";
		mToken = "";
		mEmail = "";

		MOAuthListener aListener = mListener;
		if (aListener == null) {
			MOLog.info("FBClient.authLogin: invalid listener");
		} else {
			aListener.authLogoutSuccess(this);
		}
	}
	/**
	 * A user counts as logged in only while onSuccess has stored a non-empty user id.
	 */
	public boolean authLogined()
	{
		String aId = mId;
		return (aId != null && !aId.isEmpty());
	}
	public String authUserId() {
		return mId;
	}
	public String authUserToken()
	{
		return mToken;
	}
	public String authUserEmail()
	{
		return mEmail;
	}
	/**
	 * Without a listener the token is not stored, so authLogined stays false even though the SDK
	 * login succeeded. The email is always reset to "", because none is read from the result.
	 */
	public void onSuccess(LoginResult aResult) {
		MOLog.info("FBClient.onSuccess");

		MOAuthListener aListener = mListener;
        if (aListener == null) {
            MOLog.info("FBClient.onSuccess: invalid listener");
		} else {
            AccessToken aToken = aResult.getAccessToken();
            mId = aToken.getUserId();
            mToken = aToken.getToken();
            mEmail = "";
            aListener.authLoginSuccess(this);
        }
	}
	public void onCancel() {
		MOLog.info("FBClient.onCancel");

		MOAuthListener aListener = mListener;
		if (aListener == null) {
			MOLog.info("FBClient.onCancel: invalid listener");
		} else {
			aListener.authLoginCancelled(this);
		}
	}
	/**
	 * Uses code 100102 for SDK errors, which keeps them apart from the 100103 input errors raised
	 * in authLogin. A null exception yields an empty message.
	 */
	public void onError(FacebookException aException) {
		String aStr = "";
		if (aException != null) {
			aStr = aException.toString();
		}
		MOLog.info("FBClient.onError: " + aStr);

		MOAuthListener aListener = mListener;
        if (aListener == null) {
            MOLog.info("FBClient.onError: invalid listener");
		} else {
			MOError aError = new MOError(100102, aStr);
            aListener.authLoginFailure(this, aError);
		}
	}
	// MOEventListener
	public boolean eventTriggered(MOEvent aEvent)
	{
		if (!mInited ||
			aEvent == null) {
			return false;
		}

		String aName = aEvent.getName();
		if (aName == null || aName.isEmpty()) {
			return false;
		}

		switch (aName) {
		case "event.platform.billing.start":
			break;
		case "event.platform.billing.end": {
            // The event is skipped without logging unless it carries an MOProduct under
            // "arg.product" and a Context under "arg.context".
            Object aObj = aEvent.get("arg.product");
			if (aObj == null ||
				!(aObj instanceof MOProduct)) {
				break;
			}
			MOProduct aProduct = (MOProduct)aObj;

			aObj = aEvent.get("arg.context");
			if (aObj == null ||
				!(aObj instanceof Context)) {
				break;
			}
			Context aContext = (Context)aObj;

			String aType = aProduct.getType();
			String aCY = aProduct.getCurrencyCode();
			float aPrice = aProduct.getFloatPrice();
			// For "mycard" products the price becomes the micros amount times 0.032, logged in
			// USD. For example, 1,000,000 micros gives 32000.0.
			if ("mycard".equals(aType)) {
				aCY = "USD";
				aPrice = aProduct.getPriceAmountMicros() * 0.032f;
			}
			MOLog.info("FBClient.eventTriggered:" + aPrice + ":" + aCY);

            AppEventsLogger aLogger = AppEventsLogger.newLogger(aContext);
            // The float is widened to double before BigDecimal.valueOf, so 0.99f is logged as
            // 0.9900000095367432. A currency code that Currency.getInstance does not recognize
            // makes it throw.
            aLogger.logPurchase(BigDecimal.valueOf(aPrice), Currency.getInstance(aCY));
			break;
		}
		}

		return false;
	}

	public String getAppId() {
		return mAppID;
	}
	public String getAppName() {
		return mAppName;
	}
	public String getAppScheme() {
		return mAppScheme;
	}
	public String getAppLink() {
		return mAppLink;
	}
	/**
	 * These getters return the values that pluginInit read from the platform. They are null until
	 * pluginInit has reached each one.
	 */
	public String getShartTitle() {
		return shareTitle;
	}
	public String getShartMessage() {
		return shareMsg;
	}
	public String getShartImage() {
		return shareImg;
	}
	public String getShartURL() {
		return shareURL;
	}
	public String getInviteTitle() {
		return inviteTitle;
	}
	public String getInviteMessage() {
		return inviteMsg;
	}
	/**
	 * Registers this plugin as a platform event listener. It is the last step of pluginInit and
	 * always reports success.
	 */
	private boolean init()
	{
		MOPlatform aPlatform = MOPlatform.instance();
		aPlatform.addListener(this);

		return true;
	}

	/**
	 * Set only at the end of a successful pluginInit. It gates app-event activation and event
	 * handling.
	 */
	private boolean mInited;
	private MOAuthListener mListener;
	private String mAppID;
	private String mAppName;
	private String mAppScheme;
	private String mAppLink;
	private String shareTitle;
	private String shareMsg;
	private String shareImg;
	private String shareURL;
    private String inviteTitle;
    private String inviteMsg;

	/**
	 * Null until authInit runs and again after pluginDestory. Its presence is what authInited
	 * reports.
	 */
	private CallbackManager mManager;
	/**
	 * The id, token and email are filled by onSuccess, read by the authUser getters and cleared by
	 * authLogout.
	 */
	private String mId;
	private String mToken;
	private String mEmail;
    /**
     * The default permission list, extended from configuration and copied into each authLogin that
     * gets no permissions of its own.
     */
    private Vector<String> mPermissions;

	/**
	 * Created in the constructor and never replaced in this class. It is initialized in
	 * pluginInit, registered for MOShareType.Facebook, and given activity results before the login
	 * manager.
	 */
	private Share mShare;

}
