/*
 * Runs account login and in-app purchase flows for the host SDK as a platform plugin. pluginInit
 * reads the app settings, then registers this object for platform events, result slots, SDK
 * activity callbacks and billing callbacks. Each network request runs on its own thread and posts
 * its result map under a slot id; slotHandled sends that map to an on... handler, which updates
 * the stored account list or moves the purchase forward. A purchase goes through order creation,
 * billing, order completion and consumption. Those steps share mPurchasing, mActivity and mOrder,
 * which the failure handlers clear.
 */
package com.caltanix.mosdk.caltanix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.caltanix.mosdk.MOAuth;
import com.caltanix.mosdk.MOAuthListener;
import com.caltanix.mosdk.MOBilling;
import com.caltanix.mosdk.MOBillingType;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOLogoutListener;
import com.caltanix.mosdk.MOOrder;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOSlotListener;
import com.caltanix.mosdk.MOTradeListener;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.ui.AccountForm;
import com.caltanix.mosdk.caltanix.ui.LoginForm;
import com.caltanix.mosdk.caltanix.ui.PaymentListForm;
import com.caltanix.mosdk.caltanix.ui.TermsForm;
import com.caltanix.mosdk.caltanix.ui.UsersForm;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Acts as listener for platform events, result slots, billing state, trade results and SDK
 * activity lifecycle all at once, so the callbacks below come from several sources but share the
 * fields declared here.
 */
public class Plugin implements MOPlugin, MOConstants, MOEventListener, MOSlotListener, MOBilling.StateListener,
        MOTradeListener, MOActivity.StateListener {
    /**
     * Slot ids under which worker threads post their result maps; slotHandled routes each id it
     * knows to its own on... handler.
     */
    public static final String SLOT_APPIN_JOIN = "slot.appin.join";
    public static final String SLOT_APPIN_BIND = "slot.appin.bind";
    public static final String SLOT_APPIN_LOGIN = "slot.appin.login";
    public static final String SLOT_APPIN_GUEST = "slot.appin.guest";
    public static final String SLOT_APPIN_FACEBOOK = "slot.appin.facebook";
    public static final String SLOT_APPIN_GOOGLE = "slot.appin.google";
    public static final String SLOT_APPIN_TOKEN = "slot.appin.token";
    public static final String SLOT_APPIN_TIMER = "slot.appin.timer";
    public static final String SLOT_APPIN_RP = "slot.appin.rp";
    public static final String SLOT_APPIN_CO = "slot.appin.co";
    public static final String SLOT_APPIN_CHO = "slot.appin.cho";

    /**
     * Set by the constructor, so instance() returns the most recently constructed plugin, or null
     * before any is built; the paymentlist worker thread writes mArgs through this reference.
     */
    private static Plugin gInstance;

    public static Plugin instance() {
        return gInstance;
    }

    /**
     * mKey and mURL are set to empty strings by pluginInit and passed to Defaults.setAppInfo by
     * the first login event.
     */
    private String mKey;
    private String mURL;
    /**
     * Parsed from the mosdk_app_screen_modifiers setting, which pluginInit accepts only when it is
     * all digits.
     */
    private int mScreenModifiers;
    /**
     * moIconVisible, appIconInvisible and settingInvisible are true unless their platform value is
     * exactly "N"; pluginInit fills them.
     */
    private boolean moIconVisible;
    private boolean appIconInvisible;
    private boolean settingInvisible;
    /**
     * Set by the first login event so that app info is stored and the account list is loaded from
     * Defaults only once per plugin.
     */
    private boolean mLoaded;
    /**
     * Set only after every setting has been validated; while false, pluginInit runs its full
     * checks again.
     */
    private boolean mInited; 
    /**
     * mActivity, mPurchasing and mOrder describe the single purchase allowed at a time: purchase
     * sets them, and choSuccess, coFailure, choFailure and buyProductFailure clear them.
     */
    private Activity mActivity;
    private boolean mPurchasing;
    private Service mService;
    /**
     * Stored accounts in display order, front first; saveUsers mirrors the list to Defaults as one
     * tab-separated line per account, and loadUsers rebuilds it from there.
     */
    private Vector<MOUser> mUsers;
    /**
     * Current account: loadUsers picks it from the saved last-user id, login handlers set it
     * through addUser, logout clears it, and purchase refuses to start without it.
     */
    private MOUser mUser;
    /**
     * One comparator reused by addUser; its top-user fields are overwritten just before each sort.
     */
    private MOComparator mComparator;
    /**
     * Timestamp string sent with each product request and replaced with the server's modified
     * value after every successful response.
     */
    private String m_modified;
    private MOOrder mOrder;
    /**
     * Products from the latest successful product response; cleared before each refill in
     * onRequestProducts.
     */
    private Vector<MOProduct> mProducts;
    /**
     * Arguments for the payment list screen. The paymentlist worker thread fills them before
     * starting the activity, and onCreate hands them to PaymentListForm.
     */
    private HashMap<String, Object> mArgs;
    private PermissionManager mPermissionManager;

    /**
     * Values of the SDK activity's case extra; onCreate chooses the first form from them, and
     * login, showUserCenter and paymentlist pass them to MOActivity.start.
     */
    public static final String CASE_USER_TERMS = "case.user.terms";
    public static final String CASE_USER_LOGIN = "case.user.login";
    public static final String CASE_USER_CENTER = "case.user.center";
    public static final String CASE_PAYMENT_LIST = "case.payment.list";

    /**
     * Bit in MOUser modifiers that records the guest warning was shown; onGuest sets it and
     * saveUsers persists it in field 10 of the account line.
     */
    public static final int MOUSER_M_GUEST_SISKS_SHOWED=1;

    /**
     * Registers itself as the global instance and sets up the service with fixed host and port
     * pairs; app name and key reach the service only later, in pluginInit.
     */
    public Plugin() {
        gInstance = this;

        Service aSvc = new Service();
        aSvc.set("graph.vendor.example", 80, "pay.vendor.example", 80);
        mService = aSvc;

        mUsers = new Vector<MOUser>();
        mComparator = new MOComparator();

        m_modified = "2000-01-01 00:00:00";

        mProducts = new Vector<MOProduct>();
        mArgs = new HashMap<String, Object>();
        mPermissionManager=new PermissionManager();
    }

    // MOPlugin impl.
    public String pluginId() {
        return "com.caltanix.mosdk.caltanix.Plugin";
    }

    public String pluginName() {
        return "Base Services";
    }

    public String pluginVersion() {
        return "1.0.10001";
    }

    public String pluginInVersion() {
        return "1.0.10011";
    }

    /**
     * A repeat call returns true without reading settings again. A null context, or any missing or
     * malformed setting, returns false. Otherwise the result comes from init(), which always
     * returns true. Settings are checked in the order app name, app key, screen modifiers. The
     * first failure logs and stops with mInited still false, so a later call can retry.
     */
    public boolean pluginInit(Context aContext) {
        boolean aResult = false;

        if (mInited) {
            MOLog.info("Appin: re-inited");
            aResult = true;
        } else if (null == aContext) {
            MOLog.info("Appin: invalid context");
        } else {
            String aAppName;
            String aAppKey;
            int aModifiers;

            MOPlatform aPlatform = MOPlatform.instance();
            String aStr = aPlatform.getValue("mosdk_app_name");
            if (null == aStr || aStr.isEmpty()) {
                MOLog.info("Appin: invalid app name");
            } else {
                aAppName = aStr;
                aStr = aPlatform.getValue("mosdk_app_key");
                if (null == aStr || aStr.isEmpty()) {
                    MOLog.info("Appin: invalid app key");
                } else {
                    aAppKey = aStr;
                    aStr = aPlatform.getValue("mosdk_app_screen_modifiers");
                    if (null == aStr || aStr.isEmpty()) {
                        MOLog.info("Appin: invalid screen modifiers");
                    } else if (!MOUtil.isDigits(aStr)) {
                        MOLog.info("Appin: invalid screen modifiers");
                    } else {
                        aModifiers = MOUtil.intValue(aStr, 0);

                        aStr = aPlatform.getValue("mosdk_mo_icon_visible");
                        // Only the exact string "N" makes a flag false; a missing value or
                        // anything else makes it true. For example, leaving
                        // mosdk_app_icon_invisible unset gives appIconInvisible true, and "N"
                        // gives false.
                        moIconVisible = !"N".equals(aStr);

                        aStr = aPlatform.getValue("mosdk_app_icon_invisible");
                        appIconInvisible = !"N".equals(aStr);

                        aStr = aPlatform.getValue("mosdk_setting_invisible");
                        settingInvisible = !"N".equals(aStr);

                        // Name and key go to the service before init registers any listener, so
                        // every request started by a later event carries them.
                        mService.setAppInfo(aAppName, aAppKey);

                        mKey = "";
                        mURL = "";
                        mScreenModifiers = aModifiers;
                        mInited = true;

                        MOLog.info("Appin: inited");

                        // init attaches listeners and slots; its return value becomes the result
                        // of pluginInit.
                        aResult = init();
                    }
                }
            }
        }

        return aResult;
    }

    public void pluginOnDestroy(Context aContext) {
    }

    /**
     * Detaches this plugin from the current billing, unregisters the result slots and removes it
     * from the platform and activity listener lists.
     */
    public void pluginDestory() {
        MOPlatform aPlatform = MOPlatform.instance();
        MOBilling aBilling = aPlatform.getBilling();
        if (null == aBilling) {
            MOLog.info("Caltanix.init: invalid billing");
        } else {
            aBilling.setStateListener(null);
            aBilling.setTradeListener(null);
        }

        aPlatform.slotUnregister(SLOT_APPIN_CHO);
        aPlatform.slotUnregister(SLOT_APPIN_CO);
        aPlatform.slotUnregister(SLOT_APPIN_RP);
        aPlatform.slotUnregister(SLOT_APPIN_TOKEN);
        aPlatform.slotUnregister(SLOT_APPIN_GOOGLE);
        aPlatform.slotUnregister(SLOT_APPIN_FACEBOOK);
        aPlatform.slotUnregister(SLOT_APPIN_GUEST);
        aPlatform.slotUnregister(SLOT_APPIN_LOGIN);
        aPlatform.slotUnregister(SLOT_APPIN_BIND);
        aPlatform.slotUnregister(SLOT_APPIN_JOIN);

        MOActivity.removeListener(this);
        aPlatform.removeListener(this);
    }

    /**
     * Host lifecycle hooks this plugin does not act on all report false, so the platform treats
     * them as unhandled.
     */
    public boolean pluginActived(Context aContext) {
        return false;
    }

    public boolean pluginInactived(Context aContext) {
        return false;
    }

    public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }

    public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
        return false;
    }

    // MOEventListener impl.
    public boolean eventTriggered(MOEvent aEvent) {
        boolean aResult = true;

        String aName = aEvent.getName();
        switch (aName) {
            case "event.platform.login":
                login(aEvent);
                break;

            case "event.platform.logout":
                logout(aEvent);
                break;

            case "event.platform.user":
                // Replies by putting the current user, possibly null, into the event for the
                // caller to read back.
                aEvent.put("arg.user", mUser);
                break;

            case "event.platform.uc":
                showUserCenter(aEvent);
                break;

            case "event.platform.uc.logo":
                showUserCenterLogo(aEvent);
                break;

            case "event.platform.products":
                requestProducts(aEvent);
                break;

            case "event.platform.purcharse":
                purchase(aEvent);
                break;

            case "event.platform.paymentlist":
                paymentlist(aEvent);
                break;
            case "event.platform.request.permission":
                RequestPermission(aEvent);
                break;
            case "event.platform.request.multiply.permissions":
                RequestMultiplyPermissions(aEvent);
                break;
            default:
                aResult = false;
                break;
        }

        return aResult;
    }

    // MOSlotListener impl.
    public void slotHandled(String aId, Map<String, Object> aArgs) {
        switch (aId) {
            case SLOT_APPIN_JOIN:
                onJoin(aArgs);
                break;

            case SLOT_APPIN_BIND:
                onBind(aArgs);
                break;

            case SLOT_APPIN_LOGIN:
                onLogin(aArgs);
                break;

            case SLOT_APPIN_GUEST:
                onGuest(aArgs);
                break;

            case SLOT_APPIN_FACEBOOK:
                onFacebook(aArgs);
                break;

            case SLOT_APPIN_GOOGLE:
                onGoogle(aArgs);
                break;

            case SLOT_APPIN_TOKEN:
                onToken(aArgs);
                break;

            case SLOT_APPIN_RP:
                onRequestProducts(aArgs);
                break;

            case SLOT_APPIN_CO:
                onCreateOrder(aArgs);
                break;

            case SLOT_APPIN_CHO:
                onCompleteOrder(aArgs);
                break;
        }
    }

    // MOBilling.StateListener impl.
    public void startRequestProducts(MOBilling aBilling) {
    }

    public void endRequestingProducts(MOBilling aBilling) {
    }

    /**
     * Billing state callback at the start of a purchase. It needs the order and activity that
     * purchase stored, so outside a purchase it only logs. Inside one it fires
     * event.platform.billing.start with the billing channel, order id, product and activity for
     * other event listeners.
     */
    public void startBuyProduct(MOBilling aBilling) {
        if (!mPurchasing) {
            MOLog.error("Caltanix.startBuyProduct: is not purchasing");
        } else {
            Activity aActivity = mActivity;
            MOOrder aOrder = mOrder;
            String aId = aOrder.getID();
            MOProduct aProduct = aOrder.getProduct();

            MOPlatform aPlatform = MOPlatform.instance();
            MOEvent aEvent = new MOEvent(this, "event.platform.billing.start");
            aEvent.put("arg.channel", aBilling.billingChannel());
            aEvent.put("arg.order", aId);
            aEvent.put("arg.product", aProduct);
            aEvent.put("arg.context", aActivity);
            aPlatform.trigger(aEvent);
        }
    }

    public void endBuyProduct(MOBilling aBilling) {
    }

    public void startConsume(MOBilling aBilling) {
    }

    public void endConsume(MOBilling aBilling) {
    }

    // MOTradeListener impl.
    public void requestProductsSuccess(MOProduct[] aProducts) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.requestProductsSuccess: invalid trade listener");
        } else {
            aListener.requestProductsSuccess(aProducts);
        }
    }

    public void requestProductsFailure(MOError aError) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.requestProductsFailure: invalid trade listener");
        } else {
            aListener.requestProductsFailure(aError);
        }
    }

    /**
     * A successful billing purchase is not reported to the app yet. The billing's argument map
     * goes to completeOrder, and the app hears of success only from choSuccess after the server
     * completes the order. Without a current billing it reports a failure instead.
     */
    public void buyProductSuccess(Map<String, Object> aArgs) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.buyProductSuccess: invalid trade listener");
        } else {
            MOBilling aBilling = aPlatform.getBilling();
            if (null == aBilling) {
                MOLog.info("Caltanix.buyProductSuccess: invalid billing");
                MOError aError = new MOError(100102, "Invalid billing");
                aListener.buyProductFailure(aError);
            } else {
                completeOrder(aBilling, aArgs);
            }
        }
    }

    /**
     * Clears the purchase state before notifying, so purchase accepts a new request even when no
     * trade listener is set.
     */
    public void buyProductFailure(MOError aError) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();

        mPurchasing = false;
        mActivity = null;
        mOrder = null;

        if (null == aListener) {
            MOLog.error("Caltanix.buyProductFailure: invalid trade listener");
        } else {
            aListener.buyProductFailure(aError);
        }
    }

    /**
     * Consume results pass straight through to the platform's trade listener, or are only logged
     * when none exists.
     */
    public void consumeSuccess(Map<String, Object> aArgs) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.consumeSuccess: invalid trade listener");
        } else {
            aListener.consumeSuccess(aArgs);
        }
    }

    public void consumeFailure(MOError aError) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.consumeFailure: invalid trade listener");
        } else {
            aListener.consumeFailure(aError);
        }
    }

    // MOActivity.StateListener
    public boolean onCreate(MOActivity aActivity, Bundle savedInstanceState) {
        boolean aResult = false;
        String aType = aActivity.getIntent().getStringExtra("case");
        if (null == aType || aType.isEmpty()) {
            MOLog.info("Caltanix.onCreate: invalid type");
        } else {
            MOLog.info("Caltanix.onCreate: " + aType);
            switch (aType) {
                case CASE_USER_TERMS:
                    aActivity.state(TermsForm.class);
                    aResult = true;
                    break;

                case CASE_USER_LOGIN:
                    caseUseLogin(aActivity);
                    aResult = true;
                    break;

                case CASE_USER_CENTER:
                    // The user center shows the platform's user, not mUser, and needs it to be
                    // non-null.
                    MOPlatform aPlatform = MOPlatform.instance();
                    MOUser aUser = aPlatform.getUser();
                    if (null == aUser) {
                        MOLog.info("MOActivity.onCreate: invalid user");
                    } else {
                        HashMap<String, Object> aArgs = new HashMap<>();
                        aArgs.put("arg.user", aUser);
                        aActivity.state(AccountForm.class, aArgs);
                    }
                    aResult = true;
                    break;
                case CASE_PAYMENT_LIST:
                    // mArgs was filled by the paymentlist worker thread just before it started
                    // this activity.
                    aActivity.state(PaymentListForm.class, mArgs);
                    aResult = true;
                    break;
                default:
                    break;
            }
        }

        return aResult;
    }

    /**
     * With at least one stored account the account chooser opens with arg.auto set to true; with
     * none the plain login form opens.
     */
    public void caseUseLogin(MOActivity aActivity) {
        int aCount = getUsersCount();
        if (aCount > 0) {
            HashMap<String, Object> aArgs = new HashMap<>();
            aArgs.put("arg.auto", true);
            aActivity.state(UsersForm.class, aArgs);
        } else {
            aActivity.state(LoginForm.class);
        }
    }

    public void onDestroy(MOActivity aActivity) {
    }

    public void onPause(MOActivity aActivity) {
    }

    public void onResume(MOActivity aActivity) {
    }

    public void onConfigurationChanged(MOActivity aActivity, Configuration aConfig) {
    }

    /**
     * Forwards activity results to the platform and returns whatever the platform reports.
     */
    public boolean onActivityResult(MOActivity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        MOPlatform Platform = MOPlatform.instance();
        return Platform.onActivityResult(aActivity, aRequestCode, aResultCode, aData);
    }

    /**
     * Delegates to the permission manager and returns its answer; it returns false only when no
     * manager exists, and the constructor always creates one.
     */
    public boolean onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        boolean result = false;

        if (null == mPermissionManager)
        {
            MOLog.info("mosdk: null == mPermissionManager");
        }
        else
        {
            result = mPermissionManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }

        return result;
    }

    public boolean onNewIntent(MOActivity aActivity, Intent aIntent) {
        return false;
    }

    // Pubic APIs
    // User.
    public int getUsersLimit() {
        return 5;
    }

    /**
     * Rebuilds mUsers and mUser from the stored list and last-user id. Each non-empty line must
     * split into exactly 20 tab-separated fields, or it is skipped.
     */
    public void loadUsers(Context aContext) {
        Defaults.convert(aContext);

        String aList = Defaults.getUserList(aContext);
        String aLast = Defaults.getLastUser(aContext);

        Vector<MOUser> aUsers = mUsers;
        MOUser aUser = null;

        // An empty stored list empties the vector. Otherwise parsed entries are appended without
        // clearing first, and login calls this only once, guarded by mLoaded.
        if (null == aList || aList.isEmpty()) {
            aUsers.clear();
        } else {
            String[] aArray = aList.split("\n");
            for (String aLine : aArray) {
                if (null == aLine || aLine.isEmpty()) {
                    continue;
                }

                // With a positive limit, split keeps trailing empty strings, so a line written by
                // saveUsers yields exactly 20 fields; a line with any other count is dropped.
                String[] aFields = aLine.split("\t", 20);
                if (20 != aFields.length) {
                    continue;
                }

                String aID = aFields[0];

                // Field 10 holds the modifiers; an empty or non-numeric value falls back to 0
                // instead of rejecting the line.
                String aStr = aFields[10];
                int aModifiers = 0;
                if (null != aStr && !aStr.isEmpty()) {
                    try {
                        aModifiers = Integer.parseInt(aStr);
                    } catch (java.lang.NumberFormatException aErr) {
                    }
                }

                // The guest flag is true only for "Y", which matches what saveUsers writes; fields
                // 7 to 9 and 11 to 19 are not read.
                MOUser aEle = new MOUser(aID, aFields[1], aFields[2], aFields[3], "Y".equals(aFields[4]),
                        aFields[5],
                        aFields[6],
                        aModifiers);

                aUsers.addElement(aEle);

                // The current user is the entry whose id equals the saved last id. If none
                // matches, mUser becomes null even if it was set before.
                if (aID.equals(aLast)) {
                    aUser = aEle;
                }
            }
        }

        mUser = aUser;

        MOLog.info("loadUsers " + aUsers.size());
    }

    /**
     * Writes the whole account list, in order, together with the current user's id (empty when
     * there is none), replacing what was stored.
     */
    public void saveUsers(Context aContext) {
        Vector<MOUser> aUsers = mUsers;

        StringBuilder aSb = new StringBuilder();

        int aCount = aUsers.size();
        for (int aIndex = 0; aIndex < aCount; aIndex++) {
            MOUser aUser = aUsers.elementAt(aIndex);

            if (aSb.length() > 0) {
                aSb.append('\n');
            }

            // Layout for one account: id, name, token, device, Y/N, Facebook id and Google id fill
            // fields 0 to 6. Four tabs leave fields 7 to 9 empty and put the modifiers in field
            // 10. Nine trailing tabs give empty fields 11 to 19, making the 20 fields loadUsers
            // demands. A tab or newline inside any value would shift the fields, and the line
            // would be dropped on load.
            aSb.append(aUser.getID()).append('\t').
                    append(aUser.getName()).append('\t').
                    append(aUser.getToken()).append('\t').
                    append(aUser.getDevice()).append('\t').
                    append(aUser.isGuestAccount() ? 'Y' : 'N').append('\t').
                    append(aUser.getFacebookID()).append('\t').
                    append(aUser.getGoogleID()).append("\t\t\t\t").
                    append(aUser.getModifiers()).append("\t\t\t\t\t\t\t\t\t");
        }

        Defaults.setUserList(aContext, aSb.toString());
        MOUser aUser = mUser;
        Defaults.setLastUser(aContext, null == aUser ? "" : aUser.getID());

        MOLog.info("saveUsers " + aUsers.size());
    }

    /**
     * Empties the in-memory list and the stored list but leaves mUser and the stored last-user id
     * unchanged.
     */
    public void clearUsers(Context aContext) {
        mUsers.clear();
        Defaults.clearUserList(aContext);
    }

    /**
     * Builds a user from id, name and token only, and merges it through the main addUser.
     */
    public MOUser addUser(Context aContext, String aUID, String aName, String aToken, boolean aAutoSet, boolean aAutoSave, boolean aTop) {
        MOUser aUser = new MOUser(aUID, aName, aToken);
        return addUser(aContext, aUser, aAutoSet, aAutoSave, aTop);
    }

    /**
     * Builds a full user, including device, guest flag, social ids and modifiers, and merges it
     * through the main addUser; any modifiers already stored for the same id replace aModifiers
     * there.
     */
    public MOUser addUser(Context aContext,
                          String aUID,
                          String aName,
                          String aToken,
                          String aDevice,
                          boolean aIsGuest,
                          String aFacebook,
                          String aGoogle,
                          int aModifiers,
                          boolean aAutoSet,
                          boolean aAutoSave,
                          boolean aTop) {
        MOUser aUser = new MOUser(aUID, aName, aToken, aDevice, aIsGuest, aFacebook, aGoogle, aModifiers);
        return addUser(aContext, aUser, aAutoSet, aAutoSave, aTop);
    }

    /**
     * Merges by id. An existing entry is replaced by aUser, which inherits the old modifiers, and
     * is either moved to the front (aTop) or kept at its index. With aAutoSet the result becomes
     * current; with aAutoSave the whole list is written out. Returns aUser, or null for a null
     * user; the user's id must be non-null because it is compared with equals.
     */
    public MOUser addUser(Context aContext, MOUser aUser, boolean aAutoSet, boolean aAutoSave, boolean aTop) {
        if (null != aUser) {
            String aUID = aUser.getID();
            Vector<MOUser> aUsers = mUsers;
            MOUser aResult = null;
            boolean aSort = false;
            int aCount = aUsers.size();
            for (int aIndex = 0; aIndex < aCount; aIndex++) {
                MOUser aEle = aUsers.elementAt(aIndex);
                if (aUID.equals(aEle.getID())) {
                    // Copying the modifiers keeps flags such as the guest warning bit across
                    // re-logins, because the handlers build a fresh MOUser from each server
                    // response.
                    aUser.setModifiers(aEle.getModifiers());
                    if (aTop) {
                        // The list keeps its size in this branch, so a sort is considered only
                        // with three or more entries, and only when the old front entry is a guest
                        // or quick account.
                        if (aCount > 2) {
                            MOUser aFirst = aUsers.elementAt(0);
                            aSort = (aFirst.isGuestAccount() || aFirst.isQuickAccount());
                        }

                        aUsers.removeElementAt(aIndex);
                        aUsers.insertElementAt(aUser, 0);
                    } else {
                        // Inserting at the index and then removing the next slot swaps the new
                        // object into the old one's position.
                        aUsers.insertElementAt(aUser, aIndex);
                        aUsers.removeElementAt(aIndex + 1);
                    }

                    aResult = aUser;
                    break;
                }
            }

            if (null == aResult) {
                aResult = aUser;
                if (aTop) {
                    // After the insert the list holds aCount + 1 entries, so aCount > 1 means
                    // three or more, the same threshold as the replace branch. Example: two stored
                    // accounts with a guest first, plus a new top user, makes aSort true.
                    if (aCount > 1) {
                        MOUser aFirst = aUsers.elementAt(0);
                        aSort = (aFirst.isGuestAccount() || aFirst.isQuickAccount());
                    }

                    aUsers.insertElementAt(aResult, 0);
                }
            }

            // The sort puts the top user first, then guests, quick accounts and regular accounts;
            // Collections.sort is stable, so entries on the same level keep their previous order.
            if (aSort) {
                MOComparator aCom = mComparator;
                aCom.mTop = aTop;
                aCom.mTopUser = aResult;
                Collections.sort(aUsers, mComparator);
            }

            if (aAutoSet) {
                mUser = aResult;
            }

            if (aAutoSave) {
                saveUsers(aContext);
            }

            return aResult;
        }

        return null;
    }

    /**
     * Removes the first entry with this id and returns whether one was found; null or empty
     * returns false. The change stays in memory until saveUsers runs, and mUser is not cleared.
     */
    public boolean removeUser(String aUID) {
        boolean aResult = false;

        if (null != aUID && !aUID.isEmpty()) {
            Vector<MOUser> aUsers = mUsers;
            int aCount = aUsers.size();
            for (int aIndex = 0; aIndex < aCount; aIndex++) {
                MOUser aUser = aUsers.elementAt(aIndex);
                if (aUID.equals(aUser.getID())) {
                    aResult = true;
                    aUsers.removeElementAt(aIndex);
                    break;
                }
            }
        }

        return aResult;
    }

    /**
     * Same as removeUser but matches the display name; only the first match is removed.
     */
    public boolean removeUserByName(String aName) {
        boolean aResult = false;

        if (null != aName && !aName.isEmpty()) {
            Vector<MOUser> aUsers = mUsers;
            int aCount = aUsers.size();
            for (int aIndex = 0; aIndex < aCount; aIndex++) {
                MOUser aUser = aUsers.elementAt(aIndex);
                if (aName.equals(aUser.getName())) {
                    aResult = true;
                    aUsers.removeElementAt(aIndex);
                    break;
                }
            }
        }

        return aResult;
    }

    /**
     * Linear search by id; null or empty returns false without scanning.
     */
    public boolean hasUser(String aUID) {
        boolean aResult = false;

        if (null != aUID && !aUID.isEmpty()) {
            Vector<MOUser> aUsers = mUsers;
            int aCount = aUsers.size();
            for (int aIndex = 0; aIndex < aCount; aIndex++) {
                MOUser aUser = aUsers.elementAt(aIndex);
                if (aUID.equals(aUser.getID())) {
                    aResult = true;
                    break;
                }
            }
        }

        return aResult;
    }

    public boolean hasUserByName(String aName) {
        boolean aResult = false;

        if (null != aName && !aName.isEmpty()) {
            Vector<MOUser> aUsers = mUsers;
            int aCount = aUsers.size();
            for (int aIndex = 0; aIndex < aCount; aIndex++) {
                MOUser aUser = aUsers.elementAt(aIndex);
                if (aName.equals(aUser.getName())) {
                    aResult = true;
                    break;
                }
            }
        }

        return aResult;
    }

    public int getUsersCount() {
        return mUsers.size();
    }

    /**
     * Returns null for any index outside 0 to size - 1 instead of throwing.
     */
    public MOUser getUserAt(int aIndex) {
        MOUser aResult = null;

        if (aIndex >= 0) {
            Vector<MOUser> aList = mUsers;
            if (aIndex < aList.size()) {
                aResult = aList.elementAt(aIndex);
            }
        }

        return aResult;
    }

    /**
     * Returns the stored entry with this id, or null. onToken uses it to find the account whose
     * token was refused.
     */
    public MOUser getUser(String aUID) {
        if (null != aUID && !aUID.isEmpty()) {
            Vector<MOUser> aUsers = mUsers;
            MOUser aUser;
            int aCount = aUsers.size();
            for (int aIndex = 0; aIndex < aCount; aIndex++) {
                aUser = aUsers.elementAt(aIndex);
                if (aUID.equals(aUser.getID())) {
                    return aUser;
                }
            }
        }

        return null;
    }

    /**
     * Sets the current user directly, without checking the list or saving.
     */
    public void setUser(MOUser aUser) {
        mUser = aUser;
    }

    /**
     * Selects a stored account by id; an unknown, null or empty id returns false and leaves the
     * current user unchanged.
     */
    public boolean setUser(String aUID) {
        boolean aResult = false;

        if (null != aUID && !aUID.isEmpty()) {
            Vector<MOUser> aUsers = mUsers;
            MOUser aUser;
            int aCount = aUsers.size();
            for (int aIndex = 0; aIndex < aCount; aIndex++) {
                aUser = aUsers.elementAt(aIndex);
                if (aUID.equals(aUser.getID())) {
                    mUser = aUser;
                    aResult = true;
                    break;
                }
            }
        }

        return aResult;
    }

    public MOUser getUser() {
        return mUser;
    }

    public boolean isUserSet() {
        return null != mUser;
    }

    public String getKey() {
        return mKey;
    }

    public String getURL() {
        return mURL;
    }

    public int getScreenModifiers() {
        return mScreenModifiers;
    }

    public boolean isMOIconVisible() {
        return moIconVisible;
    }

    public boolean isAppIconInvisible() {
        return appIconInvisible;
    }

    public boolean isSettingInvisible() {
        return settingInvisible;
    }

    /**
     * Gives each configured auth the listener and initializes the ones not yet initialized,
     * passing the activity under all three keys. A null listener or no auth ids does nothing.
     */
    public void initAuths(MOActivity aActivity, MOAuthListener aListener) {
        if (null == aListener) {
            return;
        }

        MOPlatform aPlatform = MOPlatform.instance();
        String[] aIds = aPlatform.getAuthIds();
        if (null == aIds) {
            return;
        }

        HashMap<String, Object> aParams = new HashMap<>();
        aParams.put("arg.fragment.activity", aActivity);
        aParams.put("arg.activity", aActivity);
        aParams.put("arg.context", aActivity);

        for (String aId : aIds) {
            MOAuth aAuth = aPlatform.getAuth(aId);
            // The listener is set before the initialized check, so auths that are already
            // initialized are rebound to the new listener too.
            aAuth.setAuthListener(aListener);
            if (!aAuth.authInited()) {
                if (!aAuth.authInit(aParams)) {
                    // The loop stops at the first auth whose init fails, so auths after it get
                    // neither the listener nor an init attempt.
                    break;
                }
            }
        }
    }

    /**
     * Destroys each initialized auth and removes the listener from every configured auth, whether
     * initialized or not.
     */
    public void destoryAuths() {
        MOPlatform aPlatform = MOPlatform.instance();
        String[] aIds = aPlatform.getAuthIds();
        if (null == aIds) {
            return;
        }

        HashMap<String, Object> aParams = new HashMap<>();
        aParams.put("arg.fragment.activity", this);
        aParams.put("arg.activity", this);
        aParams.put("arg.context", this);

        for (String aId : aIds) {
            MOAuth aAuth = aPlatform.getAuth(aId);
            if (aAuth.authInited()) {
                aAuth.authDestroy();
            }

            aAuth.setAuthListener(null);
        }
    }

    // Login & Join.
    public void welcomeBack(MOUser aUser) {
    }

    public void googleLogin() {
    }

    public void googleLogout() {
    }

    /**
     * Reports the cancellation to the platform's login listener when one exists; otherwise it only
     * logs.
     */
    public void cancelLogin() {
        MOLog.info("Login cancelled");

        MOPlatform aPlatform = MOPlatform.instance();
        MOLoginListener aListener = aPlatform.getLoginListener();
        if (null == aListener) {
            MOLog.info("cancelLogin.cancelLogin: invalid listener");
        } else {
            aListener.loginCancelled();
        }
    }

    /**
     * Shows a loading state, then runs the request on a new thread. The service return code and
     * the activity are added to the same map the service received, and the map is posted to the
     * join slot. onJoin reads the user fields from that map and hides the loading state.
     */
    public void join(final MOActivity aActivity, final String aName, final String aPassword, final String aEmail) {
        aActivity.showLoading("");
        new Thread() {
            public void run() {
                Service aSvc = mService;
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.join(aMap, aName, aPassword, aEmail);

                aMap.put("arg.return", aReturn);
                aMap.put("arg.activity", aActivity);
                MOPlatform.instance().slotMessage(SLOT_APPIN_JOIN, aMap);
            }
        }.start();
    }

    /**
     * Same pattern as join, posting to the bind slot; onBind also reads Facebook and Google ids
     * from the map.
     */
    public void bind(final MOActivity aActivity, final String aUid, final String aName, final String aPassword, final String aEmail) {
        aActivity.showLoading("");
        new Thread() {
            public void run() {
                Service aSvc = mService;
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.bind(aMap, aUid, aName, aPassword, aEmail);
                aMap.put("arg.return", aReturn);
                aMap.put("arg.activity", aActivity);

                MOPlatform.instance().slotMessage(SLOT_APPIN_BIND, aMap);
            }
        }.start();
    }

    /**
     * Same pattern as join, posting to the login slot for onLogin.
     */
    public void login(final MOActivity aActivity, final String aUser, final String aPasswrod) {
        aActivity.showLoading("");
        new Thread() {
            public void run() {
                Service aSvc = mService;
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.login(aMap, aUser, aPasswrod);
                aMap.put("arg.return", aReturn);
                aMap.put("arg.activity", aActivity);

                MOPlatform.instance().slotMessage(SLOT_APPIN_LOGIN, aMap);
            }
        }.start();
    }

    /**
     * Logs in by device id, which is read on the worker thread; the result goes to onGuest.
     */
    public void guestLogin(final MOActivity aActivity) {
        aActivity.showLoading("");
        new Thread() {
            public void run() {
                Service aSvc = mService;
                String aDevice = MOUtil.getDeviceID(aActivity);
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.guest(aMap, aDevice);
                aMap.put("arg.return", aReturn);
                aMap.put("arg.activity", aActivity);

                MOPlatform.instance().slotMessage(SLOT_APPIN_GUEST, aMap);
            }
        }.start();
    }

    /**
     * Looks up the auth by id; a null or empty id only logs.
     */
    public void authLogin(MOActivity aActivity, String aId) {
        if (null == aId || aId.isEmpty()) {
            MOLog.info("Caltanix.authLogin: invalid id");
        } else {
            MOPlatform aPlatform = MOPlatform.instance();
            authLogin(aActivity, aPlatform.getAuth(aId));
        }
    }

    /**
     * Starts the provider's own login only for an auth that initAuths has initialized; permissions
     * are passed as null.
     */
    public void authLogin(MOActivity aActivity, MOAuth aAuth) {
        if (null == aAuth) {
            MOLog.info("Caltanix.authLogin: invalid auth");
        } else if (!aAuth.authInited()) {
            MOLog.info("MOActivity.authLogin: invalid auth - " + aAuth.authId());
        } else {
            HashMap<String, Object> aParams = new HashMap<>();
            aParams.put("arg.fragment.activity", aActivity);
            aParams.put("arg.activity", aActivity);
            aParams.put("arg.context", aActivity);
            aParams.put("arg.permissions", null);
            aAuth.authLogin(aParams);
        }
    }

    /**
     * Shows loading and forwards the provider's user id, plus the token for Facebook, to the
     * matching server login; only auth.facebook and auth.google start a request.
     */
    public void authLoginSuccess(final MOActivity aActivity, MOAuth aAuth) {
        aActivity.showLoading("");

        String aId = aAuth.authId();
        switch (aId) {
            case "auth.facebook":
                facebookLogin(aActivity, aAuth.authUserId(), aAuth.authUserToken());
                break;

            case "auth.google":
                googleLogin(aActivity, aAuth.authUserId());
                break;
        }
    }

    // Auth Logins.
    public void facebookLogin(final MOActivity aActivity, final String aFBID, final String aFBToken) {
        new Thread() {
            public void run() {
                Service aSvc = mService;
                String aDevice = MOUtil.getDeviceID(aActivity);
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.facebook(aMap, aDevice, aFBID, aFBToken);
                aMap.put("arg.return", aReturn);
                aMap.put("arg.activity", aActivity);

                MOPlatform.instance().slotMessage(SLOT_APPIN_FACEBOOK, aMap);
            }
        }.start();
    }

    /**
     * Sends only the Google id; the result goes to onGoogle.
     */
    public void googleLogin(final MOActivity aActivity, final String aGID) {
        new Thread() {
            public void run() {
                Service aSvc = mService;
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.google(aMap, aGID);
                aMap.put("arg.return", aReturn);
                aMap.put("arg.activity", aActivity);

                MOPlatform.instance().slotMessage(SLOT_APPIN_GOOGLE, aMap);
            }
        }.start();
    }

    /**
     * Logs in again to a stored account with its saved token; a null user does nothing.
     */
    public void tokenLogin(final MOActivity aActivity, final MOUser aUser) {
        if (null != aUser) {
            aActivity.showLoading("");
            new Thread() {
                public void run() {
                    Service aSvc = mService;
                    HashMap<String, Object> aMap = new HashMap<>();
                    int aReturn = aSvc.loginWithToken(aMap, aUser);
                    aMap.put("arg.return", aReturn);
                    aMap.put("arg.activity", aActivity);
                    // The id travels in the map so onToken can find the account again when the
                    // token is refused.
                    aMap.put("svc.user", aUser.getID());

                    MOPlatform.instance().slotMessage(SLOT_APPIN_TOKEN, aMap);
                }
            }.start();
        }
    }

    // Payment.
    private void requestProducts(final Activity aActivity, final String[] aChannels, final String aLocale, final String aNames[], final String aModified) {
        new Thread() {
            public void run() {
                Service aSvc = mService;
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.requestProducts(Plugin.this, aMap, aChannels, aLocale, null, aModified);
                aMap.put("arg.return", aReturn);
                aMap.put("arg.activity", aActivity);

                MOPlatform aPlatform = MOPlatform.instance();
                aPlatform.slotMessage(SLOT_APPIN_RP, aMap);
            }
        }.start();
    }

    /**
     * The map posted to the order slot carries the return code plus whatever the service added;
     * onCreateOrder takes the activity and order from the purchase state instead.
     */
    private void createOrder(final MOOrder aOrder) {
        new Thread() {
            public void run() {
                Service aSvc = mService;
                HashMap<String, Object> aMap = new HashMap<>();
                int aReturn = aSvc.createOrder(aMap, aOrder);
                aMap.put("arg.return", aReturn);

                MOPlatform.instance().slotMessage(SLOT_APPIN_CO, aMap);
            }
        }.start();
    }

    /**
     * Reuses the billing's own argument map, adds the return code to it, and posts it to the
     * completion slot for onCompleteOrder.
     */
    private void completeOrder(final MOBilling aBilling, final Map<String, Object> aMap) {
        new Thread() {
            public void run() {
                Service aSvc = mService;
                int aReturn = aSvc.completeOrder(aMap);
                aMap.put("arg.return", aReturn);

                MOPlatform aPlatform = MOPlatform.instance();
                aPlatform.slotMessage(SLOT_APPIN_CHO, aMap);
            }
        }.start();
    }

    // Helpers.
    private boolean init() {
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.addListener(this);
        MOActivity.addListener(this);

        aPlatform.slotRegister(SLOT_APPIN_JOIN, this);
        aPlatform.slotRegister(SLOT_APPIN_BIND, this);
        aPlatform.slotRegister(SLOT_APPIN_LOGIN, this);
        aPlatform.slotRegister(SLOT_APPIN_GUEST, this);
        aPlatform.slotRegister(SLOT_APPIN_FACEBOOK, this);
        aPlatform.slotRegister(SLOT_APPIN_GOOGLE, this);
        aPlatform.slotRegister(SLOT_APPIN_TOKEN, this);
        aPlatform.slotRegister(SLOT_APPIN_RP, this);
        aPlatform.slotRegister(SLOT_APPIN_CO, this);
        aPlatform.slotRegister(SLOT_APPIN_CHO, this);

        MOBilling aBilling = aPlatform.getBilling();
        if (null == aBilling) {
            MOLog.info("Caltanix.init: invalid billing");
        } else {
            aBilling.setStateListener(this);
            aBilling.setTradeListener(this);
        }

        HashMap<MOBillingType, MOBilling> aBillings = aPlatform.getBillings();
        Iterator<Map.Entry<MOBillingType, MOBilling>> iter = aBillings.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<MOBillingType, MOBilling> entry = iter.next();

            MOBillingType key = entry.getKey();
            MOBilling val = entry.getValue();

            MOLog.info("key==================================" + key + ":" + key.getMOBillingType());

            val.setStateListener(this);
            val.setTradeListener(this);
        }

        return true;
    }

    /**
     * Needs a Context under arg.context. On the first call it stores app info and loads saved
     * accounts. It then opens the login case if the terms were agreed or either terms URL string
     * is missing or empty, and the terms case otherwise.
     */
    private void login(MOEvent aEvent) {
        Object aObj = aEvent.get("arg.context");
        if (null == aObj || !(aObj instanceof Context)) {
            MOLog.info("Caltanix.login: invalid context");
        } else {
            Context aContext = (Context) aObj;

            if (!mLoaded) {
                mLoaded = true;

                Service aSvc = mService;
                Defaults.setAppInfo(aContext, aSvc.getAppName(), aSvc.getAppKey(),
                        getKey(),
                        getURL(), 0);

                loadUsers(aContext);
            }

            // Example: terms not agreed, with both URL strings present, opens the terms case; with
            // one URL empty the terms step is skipped.
            if (Defaults.getTermsAgreed(aContext)) {
                MOActivity.start(aContext, CASE_USER_LOGIN);
            } else {
                String aURL1 = MOUtil.getLocalizedString(aContext, "mosdk_terms_url1");
                String aURL2 = MOUtil.getLocalizedString(aContext, "mosdk_terms_url2");
                if (null == aURL1 || aURL1.isEmpty() || null == aURL2 || aURL2.isEmpty()) {
                    MOActivity.start(aContext, CASE_USER_LOGIN);
                } else {
                    MOActivity.start(aContext, CASE_USER_TERMS);
                }
            }
        }
    }

    /**
     * Clears the current user and saves, so the stored last-user id becomes empty, then reports
     * the old id. With no current user nothing happens.
     */
    private void logout(MOEvent aEvent) {
        Object aObj = aEvent.get("arg.context");
        if (null == aObj || !(aObj instanceof Context)) {
            MOLog.info("Caltanix.logout: invalid context");
        } else {
            Context aContext = (Context) aObj;
            MOUser aUser = mUser;
            if (null != aUser) {
                String aID = aUser.getID();
                mUser = null;
                if (null != aContext) {
                    saveUsers(aContext);
                }

                logoutSuccess(aID);
            }
        }
    }

    /**
     * With no current user it turns the request into a login, copying the activity to arg.context,
     * which login reads; otherwise it opens the user center case.
     */
    private void showUserCenter(MOEvent aEvent) {
        MOLog.info("Caltanix.showUserCenter");

        Object aObj = aEvent.get("arg.activity");
        if (null == aObj || !(aObj instanceof Activity)) {
            MOLog.info("Caltanix.showUserCenter: invalid activity");
        } else {
            Activity aActivity = (Activity) aObj;
            MOUser aUser = mUser;
            if (null == aUser) {
                aEvent.put("arg.context", aActivity);
                login(aEvent);
            } else {
                MOActivity.start(aActivity, CASE_USER_CENTER);
            }
        }
    }

    /**
     * Only checks the activity argument and logs when it is missing or of the wrong type.
     */
    private void showUserCenterLogo(MOEvent aEvent) {
        MOLog.info("Caltanix.showUserCenterLogo");

        Object aObj = aEvent.get("arg.activity");
        if (null == aObj || !(aObj instanceof Activity)) {
            MOLog.info("Caltanix.showUserCenterLogo: invalid activity");
        }
    }

    /**
     * Needs a trade listener to report to; a missing billing is reported as a product failure.
     * Otherwise it attaches this plugin to the current billing again, then requests products for
     * that billing's single channel with the platform locale and the last modified stamp.
     */
    private void requestProducts(MOEvent aEvent) {
        MOLog.info("Caltanix.requestProducts");

        Object aObj = aEvent.get("arg.activity");
        if (null == aObj || !(aObj instanceof Activity)) {
            MOLog.info("Caltanix.requestProducts: invalid activity");
        } else {
            Activity aActivity = (Activity) aObj;

            MOPlatform aPlatform = MOPlatform.instance();
            MOTradeListener aListener = aPlatform.getTradeListener();
            if (null == aListener) {
                MOLog.info("Caltanix.requestProducts: invalid trade listener");
            } else {
                MOBilling aBilling = aPlatform.getBilling();
                if (null == aBilling) {
                    MOLog.info("Caltanix.requestProducts: invalid billing");
                    MOError aError = new MOError(100102, "Invalid billing");
                    aListener.requestProductsFailure(aError);
                } else {
                    aBilling.setStateListener(this);
                    aBilling.setTradeListener(this);

                    String aModified = m_modified;
                    String[] aChannels = {aBilling.billingChannel()};
                    String aLocale = aPlatform.getLocale();
                    String[] aNames = null;
                    requestProducts(aActivity, aChannels, aLocale, aNames, aModified);
                }
            }
        }
    }

    /**
     * Checks six event arguments in turn; a missing or wrongly typed one only logs and does not
     * tell the trade listener. After that, a missing device id, a missing user or a purchase
     * already under way each report buyProductFailure. Otherwise it builds an order, stores it
     * with the activity, marks the purchase as under way and sends the order on a worker thread.
     */
    private void purchase(MOEvent aEvent) {
        MOLog.info("Caltanix.purchase");

        // activity
        Object aObj = aEvent.get("arg.activity");
        if (null == aObj || !(aObj instanceof Activity)) {
            MOLog.info("Caltanix.purchase: invalid activity");
        } else {
            Activity aActivity = (Activity) aObj;

            // product
            aObj = aEvent.get("arg.product");
            if (null == aObj || !(aObj instanceof MOProduct)) {
                MOLog.info("Caltanix.purchase: invalid product");
            } else {
                MOProduct aProduct = (MOProduct) aObj;

                // server
                aObj = aEvent.get("arg.server");
                if (null == aObj || !(aObj instanceof String)) {
                    MOLog.info("Caltanix.purchase: invalid server");
                } else {
                    String aServer = (String) aObj;

                    // role
                    aObj = aEvent.get("arg.role");
                    if (null == aObj || !(aObj instanceof String)) {
                        MOLog.info("Caltanix.purchase: invalid role");
                    } else {
                        String aRole = (String) aObj;

                        // extra 1
                        aObj = aEvent.get("arg.extra.1");
                        if (null == aObj || !(aObj instanceof String)) {
                            MOLog.info("Caltanix.purchase: invalid extra 1");
                        } else {
                            String aExtra1 = (String) aObj;

                            // extra 2
                            aObj = aEvent.get("arg.extra.2");
                            if (null == aObj || !(aObj instanceof String)) {
                                MOLog.info("Caltanix.purchase: invalid extra 2");
                            } else {
                                String aExtra2 = (String) aObj;

                                MOPlatform aPlatform = MOPlatform.instance();
                                MOTradeListener aListener = aPlatform.getTradeListener();
                                if (null == aListener) {
                                    MOLog.error("Caltanix.purchase: invalid trade listener");
                                } else {
                                    String aDevice = MOUtil.getDeviceID(aActivity);
                                    if (null == aDevice || aDevice.isEmpty()) {
                                        MOError aError = new MOError(100102, "invalid device id");
                                        aListener.buyProductFailure(aError);
                                    } else if (null == mUser) {
                                        MOError aError = new MOError(100102, "invalid user");
                                        aListener.buyProductFailure(aError);
                                    } else if (mPurchasing) {
                                        MOLog.error("Caltanix.purchase: purchasing");
                                        MOError aError = new MOError(300103, "Purchasing");
                                        aListener.buyProductFailure(aError);
                                    } else {
                                        MOUser aUser = mUser;
                                        Service aSvc = mService;

                                        // The order id starts empty; startBuyProduct and the
                                        // billing.end event later read getID from this same
                                        // object.
                                        MOOrder aOrder = new MOOrder("", aUser.getID(), aDevice, aSvc.getAppName(),
                                                aServer, aRole, aProduct, aExtra1, aExtra2, "");

                                        // State is set before createOrder starts, so onCreateOrder
                                        // and the billing callbacks find it, and a second purchase
                                        // is refused until a success or failure handler clears it.
                                        mPurchasing = true;
                                        mActivity = aActivity;
                                        mOrder = aOrder;
                                        createOrder(aOrder);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Casts product and params without checks, so the product must be non-null by the time the
     * thread runs. On a zero return the thread fills mArgs and then starts the payment list case,
     * whose onCreate hands mArgs to the form. Any other return shows the network error message.
     */
    private void paymentlist(MOEvent aEvent) {
        MOLog.info("Caltanix.purchase");

        Object aObj = aEvent.get("arg.activity");
        final MOProduct aProduct = (MOProduct) aEvent.get("arg.product");
        final HashMap<String, String> aParams = (HashMap<String, String>) aEvent.get("arg.params");

        if (null == aObj || !(aObj instanceof Activity)) {
            MOLog.info("Caltanix.purchase: invalid activity");
        } else {
            final Activity aActivity = (Activity) aObj;

            new Thread() {
                public void run() {
                    // mArgs is cleared first, so a failed request leaves no arguments from an
                    // earlier one.
                    gInstance.mArgs.clear();

                    Service aSvc = mService;
                    HashMap<String, Object> aMap = new HashMap<>();
                    int aReturn = aSvc.productList(aMap, aProduct.getIdentifier(), aProduct.getLocale());
                    aMap.put("arg.return", aReturn);

                    if (aReturn == 0) {
                        gInstance.mArgs.put("arg.context", aActivity);
                        gInstance.mArgs.put("arg.product", aMap.get("products"));
                        gInstance.mArgs.put("arg.params", aParams);
                        MOActivity.start(aActivity, CASE_PAYMENT_LIST);
                    } else {
                        MOLog.info("token failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                }
            }.start();
        }
    }

    /**
     * Reads the activity and a single permission string from the event and hands them to the
     * permission manager.
     */
    private void RequestPermission(MOEvent aEvent) {
        if (null != mPermissionManager) {
            Activity activity = (Activity) aEvent.get("arg_platform_reuqest_permission_activity");
            String permission = (String) aEvent.get("arg_platform_reuqest_permission_permission");
            mPermissionManager.requestPermission(permission, activity);
        }
    }

    /**
     * Reads a String array under the same permission key that RequestPermission reads as a single
     * string.
     */
    private void RequestMultiplyPermissions(MOEvent aEvent) {
        if (null != mPermissionManager) {
            Activity activity = (Activity) aEvent.get("arg_platform_reuqest_permission_activity");
            String[] permissions = (String[]) aEvent.get("arg_platform_reuqest_permission_permission");
            mPermissionManager.requestMultiplyPermissions(permissions, activity);
        }
    }

    // Join.
    private void onJoin(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onJoin: invalid return");
        } else {
            int aReturn = (Integer) aObj;

            // activity
            aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof MOActivity)) {
                MOLog.info("MOActivity.onJoin: invalid activity");
            } else {
                MOActivity aActivity = (MOActivity) aObj;
                aActivity.hideLoading();

                // Return codes handled here and in the other result handlers: 0 is success;
                // 100101, 100100 and 100103 map to the data, network and argument messages their
                // log lines name; 500200 carries code and message from the server in the map;
                // anything else is unknown.
                switch (aReturn) {
                    case 0: {
                        String aID = (String) aMap.get("user.id");
                        String aName = (String) aMap.get("user.name");
                        String aToken = (String) aMap.get("user.token");

                        // A join always creates a new account, so the limit is checked without
                        // hasUser. Example: 5 stored accounts with a limit of 5 refuses the join.
                        if (getUsersCount() >= getUsersLimit()) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
                        } else {
                            MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);
                            if (null == aUser) {
                                MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                            } else {
                                if (null != aActivity) {
                                    aActivity.dismiss();
                                }

                                welcomeBack(aUser);
                                // loginSuccess fires the logined event and then notifies the login
                                // listener.
                                loginSuccess(aUser);
                            }
                        }
                    }
                    break;

                    case 100101: {
                        MOLog.info("invalid join data");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    }
                    break;

                    case 100100: {
                        MOLog.info("join failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                    break;

                    case 100103: {
                        MOLog.info("join failed - args.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    }
                    break;

                    case 500200: {
                        int aRCode = (Integer) aMap.get("code");
                        String aRMsg = (String) aMap.get("message");
                        MOLog.info("join failed - %s|%s", aRCode, aRMsg);
                        MOUtil.errorMessage(aActivity, aRCode + "|" + aRMsg);
                    }
                    break;

                    default: {
                        MOLog.info("join failed - unknown.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    }
                    break;
                }
            }
        }
    }

    // Bind.
    private void onBind(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onJoin: invalid return");
        } else {
            int aReturn = (Integer) aObj;

            // activity
            aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof MOActivity)) {
                MOLog.info("MOActivity.onJoin: invalid activity");
            } else {
                MOActivity aActivity = (MOActivity) aObj;
                aActivity.hideLoading();

                switch (aReturn) {
                    case 0: {
                        String aID = (String) aMap.get("user.id");
                        String aName = (String) aMap.get("user.name");
                        String aToken = (String) aMap.get("user.token");
                        String aFacebook = (String) aMap.get("user.facebook");
                        String aGoogle = (String) aMap.get("user.google");

                        MOUser aUser = addUser(aActivity, aID, aName, aToken, "", false,
                                aFacebook, aGoogle, 0, true, true, true);
                        if (null == aUser) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                        } else {
                            aActivity.dismiss();

                            welcomeBack(aUser);
                            loginSuccess(aUser);
                        }
                    }
                    break;

                    case 100101: {
                        MOLog.info("invalid bind data");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    }
                    break;

                    case 100100: {
                        MOLog.info("bind failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                    break;

                    case 100103: {
                        MOLog.info("bind failed - args.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    }
                    break;

                    case 500200: {
                        int aRCode = (Integer) aMap.get("code");
                        String aRMsg = (String) aMap.get("message");
                        MOLog.info("bind failed - %s|%s", aRCode, aRMsg);
                        MOUtil.errorMessage(aActivity, aRCode + "|" + aRMsg);
                    }
                    break;

                    default: {
                        MOLog.info("bind failed - unknown.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    }
                    break;
                }
            }
        }
    }

    // Login.
    private void onLogin(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onJoin: invalid return");
        } else {
            int aReturn = (Integer) aObj;

            // activity
            aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof MOActivity)) {
                MOLog.info("MOActivity.onJoin: invalid activity");
            } else {
                MOActivity aActivity = (MOActivity) aObj;
                aActivity.hideLoading();

                switch (aReturn) {
                    case 0: {
                        String aID = (String) aMap.get("user.id");
                        String aName = (String) aMap.get("user.name");
                        String aToken = (String) aMap.get("user.token");

                        // With 5 stored accounts and a limit of 5, logging in to one of them
                        // passes; a sixth id is refused.
                        if (!hasUser(aID) && getUsersCount() >= getUsersLimit()) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
                        } else {
                            MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);
                            if (null == aUser) {
                                MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                            } else {
                                if (null != aActivity) {
                                    aActivity.dismiss();
                                }

                                welcomeBack(aUser);
                                loginSuccess(aUser);
                            }
                        }
                    }
                    break;

                    case 100101: {
                        MOLog.info("invalid login data");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    }
                    break;

                    case 100100: {
                        MOLog.info("login failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                    break;

                    case 100103: {
                        MOLog.info("login failed - args.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    }
                    break;

                    // Login refusals show the fixed account-or-password message; the server's code
                    // and text only go to the log.
                    case 500200: {
                        int aRCode = (Integer) aMap.get("code");
                        String aRMsg = (String) aMap.get("message");
                        MOLog.info("login failed - %s|%s", aRCode, aRMsg);
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_or_pwd_error");
                    }
                    break;

                    default: {
                        MOLog.info("login failed - unknown.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    }
                    break;
                }
            }
        }
    }

    // Guest.
    private void onGuest(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onJoin: invalid return");
        } else {
            int aReturn = (Integer) aObj;

            // activity
            aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof MOActivity)) {
                MOLog.info("MOActivity.onJoin: invalid activity");
            } else {
                MOActivity aActivity = (MOActivity) aObj;
                aActivity.hideLoading();

                switch (aReturn) {
                    case 0: {
                        String aID = (String) aMap.get("user.id");
                        String aName = (String) aMap.get("user.name");
                        String aToken = (String) aMap.get("user.token");

                        if (!hasUser(aID) && getUsersCount() >= getUsersLimit()) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
                        } else {
                            MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);
                            if (null == aUser) {
                                MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                            } else {
                                // The bit survives because addUser copied the modifiers from the
                                // stored entry. Example: modifiers 0 becomes 1, is saved, and the
                                // warning shows; on the next guest login 1 & 1 is non-zero, so no
                                // warning appears.
                                int aModifiers = aUser.getModifiers();

                                if((aModifiers & MOUSER_M_GUEST_SISKS_SHOWED) == 0)
                                {
                                    aModifiers |= MOUSER_M_GUEST_SISKS_SHOWED;
                                    aUser.setModifiers(aModifiers);
                                    saveUsers(aActivity);
                                    MOUtil.warningMessageBS(aActivity, "mosdk_str_i_guest_risks");
                                }

                                if (null != aActivity) {
                                    aActivity.dismiss();
                                }

                                welcomeBack(aUser);
                                loginSuccess(aUser);
                            }
                        }
                    }
                    break;

                    case 100101: {
                        MOLog.info("invalid guest data");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    }
                    break;

                    case 100100: {
                        MOLog.info("guest failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                    break;

                    case 100103: {
                        MOLog.info("guest failed - args.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    }
                    break;

                    case 500200: {
                        int aRCode = (Integer) aMap.get("code");
                        String aRMsg = (String) aMap.get("message");
                        MOLog.info("guest failed - %s|%s", aRCode, aRMsg);
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_or_pwd_error");
                    }
                    break;

                    default: {
                        MOLog.info("guest failed - unknown.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    }
                    break;
                }
            }
        }
    }

    // Facebook.
    private void onFacebook(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onJoin: invalid return");
        } else {
            int aReturn = (Integer) aObj;

            // activity
            aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof MOActivity)) {
                MOLog.info("MOActivity.onJoin: invalid activity");
            } else {
                MOActivity aActivity = (MOActivity) aObj;
                aActivity.hideLoading();

                switch (aReturn) {
                    case 0: {
                        String aID = (String) aMap.get("user.id");
                        String aName = (String) aMap.get("user.name");
                        String aToken = (String) aMap.get("user.token");

                        if (!hasUser(aID) && getUsersCount() >= getUsersLimit()) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
                        } else {
                            MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);
                            if (null == aUser) {
                                MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                            } else {
                                if (null != aActivity) {
                                    aActivity.dismiss();
                                }

                                welcomeBack(aUser);
                                loginSuccess(aUser);
                            }
                        }
                    }
                    break;

                    case 100101: {
                        MOLog.info("invalid facebook data");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    }
                    break;

                    case 100100: {
                        MOLog.info("facebook failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                    break;

                    case 100103: {
                        MOLog.info("facebook failed - args.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    }
                    break;

                    case 500200: {
                        int aRCode = (Integer) aMap.get("code");
                        String aRMsg = (String) aMap.get("message");
                        MOLog.info("facebook failed - %s|%s", aRCode, aRMsg);
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_or_pwd_error");
                    }
                    break;

                    default: {
                        MOLog.info("facebook failed - unknown.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    }
                    break;
                }
            }
        }
    }

    // Google.
    private void onGoogle(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onJoin: invalid return");
        } else {
            int aReturn = (Integer) aObj;

            // activity
            aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof MOActivity)) {
                MOLog.info("MOActivity.onJoin: invalid activity");
            } else {
                MOActivity aActivity = (MOActivity) aObj;
                aActivity.hideLoading();

                switch (aReturn) {
                    case 0: {
                        String aID = (String) aMap.get("user.id");
                        String aName = (String) aMap.get("user.name");
                        String aToken = (String) aMap.get("user.token");

                        if (!hasUser(aID) && getUsersCount() >= getUsersLimit()) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
                        } else {
                            MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);
                            if (null == aUser) {
                                MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                            } else {
                                if (null != aActivity) {
                                    aActivity.dismiss();
                                }

                                welcomeBack(aUser);
                                loginSuccess(aUser);
                            }
                        }
                    }
                    break;

                    case 100101: {
                        MOLog.info("invalid goolge data");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    }
                    break;

                    case 100100: {
                        MOLog.info("goolge failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                    break;

                    case 100103: {
                        MOLog.info("goolge failed - args.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    }
                    break;

                    case 500200: {
                        int aRCode = (Integer) aMap.get("code");
                        String aRMsg = (String) aMap.get("message");
                        MOLog.info("goolge failed - %s|%s", aRCode, aRMsg);
                        MOUtil.errorMessage(aActivity, aRCode + "|" + aRMsg);
                    }
                    break;

                    default: {
                        MOLog.info("goolge failed - unknown.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    }
                    break;
                }
            }
        }
    }

    // Token.
    private void onToken(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onJoin: invalid return");
        } else {
            int aReturn = (Integer) aObj;

            // activity
            aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof MOActivity)) {
                MOLog.info("MOActivity.onJoin: invalid activity");
            } else {
                MOActivity aActivity = (MOActivity) aObj;
                aActivity.hideLoading();

                switch (aReturn) {
                    case 0: {
                        String aID = (String) aMap.get("user.id");
                        String aName = (String) aMap.get("user.name");
                        String aToken = (String) aMap.get("user.token");

                        if (!hasUser(aID) && getUsersCount() >= getUsersLimit()) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_num_limit");
                        } else {
                            MOUser aUser = addUser(aActivity, aID, aName, aToken, true, true, true);
                            if (null == aUser) {
                                MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                            } else {
                                aActivity.dismiss();

                                welcomeBack(aUser);
                                loginSuccess(aUser);
                            }
                        }
                    }
                    break;

                    case 100101: {
                        MOLog.info("invalid token data");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    }
                    break;

                    case 100100: {
                        MOLog.info("token failed - network.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    }
                    break;

                    case 100103: {
                        MOLog.info("token failed - args.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    }
                    break;

                    // A refused token falls back by account type, using the svc.user id that
                    // tokenLogin added. Guests log in again by device, and quick accounts restart
                    // the bound Facebook or Google auth, trying Facebook first. Other accounts get
                    // the login form prefilled with their name plus a message. A quick account
                    // bound to neither does nothing further.
                    case 500200: {
                        int aRCode = (Integer) aMap.get("code");
                        String aRMsg = (String) aMap.get("message");
                        MOLog.info("token failed - %s|%s", aRCode, aRMsg);

                        String aUID = (String) aMap.get("svc.user");
                        MOUser aUser = getUser(aUID);
                        if (null == aUser) {
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_internal_error");
                        } else if (aUser.isGuestAccount()) {
                            guestLogin(aActivity);
                        } else if (aUser.isQuickAccount()) {
                            if (aUser.isFacebookBound()) {
                                authLogin(aActivity, "auth.facebook");
                            } else if (aUser.isGoogleBound()) {
                                authLogin(aActivity, "auth.google");
                            }
                        } else {
                            HashMap<String, Object> aArgs = new HashMap<>();
                            aArgs.put("arg.user.name", aUser.getName());
                            aActivity.state(LoginForm.class, aArgs);
                            MOUtil.errorMessageBS(aActivity, "mosdk_str_i_acc_repeat");
                        }
                    }
                    break;

                    default: {
                        MOLog.info("token failed - unknown.");
                        MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    }
                    break;
                }
            }
        }
    }

    // RP.
    private void onRequestProducts(Map<String, Object> aMap) {
        Object aVal = aMap.get("arg.return");
        if (null == aVal || !(aVal instanceof Integer)) {
            rpFailure("RP: failed - return.");
        } else {
            Object aObj = aMap.get("arg.activity");
            if (null == aObj || !(aObj instanceof Activity)) {
                MOLog.info("MOActivity.onRequestProducts: invalid activity");
            } else {
                Activity aActivity = (Activity)aObj;
                int aReturn = (Integer)aVal;

                switch (aReturn) {
                case 0: {
                        Vector<MOProduct> aProducts = mProducts;
                        String aModified = (String)aMap.get("modified");
                        aProducts.clear();

                        int aLength;
                        MOProduct[] aArray = (MOProduct[])aMap.get("products");
                        if (null != aArray) {
                            aLength = aArray.length;
                            for (int aIndex = 0; aIndex < aLength; aIndex++)
                            {
                                MOProduct aProduct = aArray[aIndex];
                                aProducts.addElement(aProduct);
                            }
                        }
                        else
                        {
                            // A null product array becomes an empty one, so both the log line and
                            // rpSuccess get an array.
                            aArray = new MOProduct[0];
                        }

                        String aOld = m_modified;
                        // The new stamp is sent with the next product request.
                        m_modified = aModified;

                        MOLog.info("RP: " + aModified + "/" + aOld + "/" + aArray.length);

                        rpSuccess(aActivity, aArray);
                    }
                    break;
                case 100100:
                    rpFailure("RP: failed - network.");
                    break;
                case 100101:
                    rpFailure("RP: failed - data");
                    break;
                case 100103:
                    rpFailure("RP: failed - args.");
                    break;
                case 500200: {
                        int aRCode = (Integer)aMap.get("code");
                        String aRMsg = (String)aMap.get("message");
                        String aRefusal = aRCode + "|" + aRMsg;
                        String aMessage = "RP: failed - " + aRefusal;
                        rpFailure(aMessage);
                    }
                    break;
                default:
                    rpFailure("RP: failed - unknown.");
                    break;
                }
            }
        }
    }

    // CO.
    private void onCreateOrder(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onCreateOrder: invalid return");
            coFailure("CO: failed - return");
        } else {
            int aReturn = (Integer)aObj;
            Activity aActivity = mActivity;
            if (null == aActivity) {
                MOLog.info("MOActivity.onCreateOrder: invalid activity");
                coFailure("CO: failed - activity");
            } else {
                switch (aReturn) {
                case 0:
                    coSuccess();
                    break;
                case 100100:
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                    coFailure("CO: failed - network.");
                    break;
                case 100101:
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                    coFailure("CO: failed - data");
                    break;
                case 100103:
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                    coFailure("CO: failed - args.");
                    break;
                case 500200: {
                        int aRCode = (Integer)aMap.get("code");
                        String aRMsg = (String)aMap.get("message");
                        String aRefusal = aRCode + "|" + aRMsg;
                        String aMessage = "CO: failed - " + aRefusal;

                        MOUtil.errorMessage(aActivity, aRefusal);
                        coFailure(aMessage);
                    }
                    break;
                default:
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                    coFailure("CO: failed - unknown.");
                    break;
                }
            }
        }
    }

    // CHO.
    private void onCompleteOrder(Map<String, Object> aMap) {
        Object aObj = aMap.get("arg.return");
        if (null == aObj || !(aObj instanceof Integer)) {
            MOLog.info("MOActivity.onCompleteOrder: invalid return");
            choFailure("CHO: failed - return");
        } else {
            int aReturn = (Integer)aObj;
            Activity aActivity = mActivity;
            if (null == aActivity) {
                MOLog.info("MOActivity.onCompleteOrder: invalid activity");
            }

            switch (aReturn) {
            case 0:
                choSuccess();
                break;
            case 100100:
                if (null != aActivity) {
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_network_error");
                }
                choFailure("CHO: failed - network.");
                break;
            case 100101:
                if (null != aActivity) {
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_data_error");
                }
                choFailure("CHO: failed - data");
                break;
            case 100103:
                if (null != aActivity) {
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_args_error");
                }
                choFailure("CHO: failed - args.");
                break;
            case 500200: {
                    int aRCode = (Integer)aMap.get("code");
                    String aRMsg = (String)aMap.get("message");
                    String aRefusal = aRCode + "|" + aRMsg;
                    String aMessage = "CHO: failed - " + aRefusal;

                    if (null != aActivity) {
                        MOUtil.errorMessage(aActivity, aRefusal);
                    }

                    choFailure(aMessage);
                }
                break;
            default:
                if (null != aActivity) {
                    MOUtil.errorMessageBS(aActivity, "mosdk_str_i_unknown_error");
                }
                choFailure("CHO: failed - unknown.");
                break;
            }
        }
    }

    // Product Listings.
    private void rpFailure(String aMessage) {
        MOLog.info(aMessage);

        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.rpFailure: invalid trade listener");
        } else {
            MOError aError = new MOError(300101, aMessage);
            aListener.requestProductsFailure(aError);
        }
    }

    /**
     * Passes the server's product list to the current billing. With this plugin set as that
     * billing's trade listener, results the billing reports reach requestProductsSuccess or
     * requestProductsFailure, which forward them.
     */
    private void rpSuccess(Activity aActivity, MOProduct[] aProducts) {
        MOPlatform aPlatform = MOPlatform.instance();
        MOBilling aBilling = aPlatform.getBilling();
        if (null == aBilling) {
            rpFailure("Caltanix.rpSuccess: invalid billing");
        } else {
            aBilling.requestProducts(aActivity, aProducts);
        }
    }

    // Payment.
    private void coFailure(String aMessage) {
        MOLog.info(aMessage);

        // exit purchasing
        mPurchasing = false;
        mActivity = null;
        mOrder = null;

        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.coFailure: invalid trade listener");
        } else {
            MOError aError = new MOError(300104, aMessage);
            aListener.buyProductFailure(aError);
        }
    }

    /**
     * Starts the billing purchase with the stored activity and order; a missing order or billing
     * reports buyProductFailure instead.
     */
    private void coSuccess() {
        MOLog.info("Caltanix.coSuccess");

        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.coFailure: invalid trade listener");
        } else {
            // check order
            Activity aActivity = mActivity;
            MOOrder aOrder = mOrder;

            if (null == aOrder) {
                // invalid
                MOLog.error("Caltanix.coSuccess: invalid order");
                MOError aError = new MOError(100102, "MOOrder is null");
                aListener.buyProductFailure(aError);
            } else {
                MOBilling aBilling = aPlatform.getBilling();
                if (null == aBilling) {
                    MOLog.info("Caltanix.coSuccess: invalid billing");
                    MOError aError = new MOError(100102, "Invalid billing");
                    aListener.buyProductFailure(aError);
                } else {
                    // purchase
                    aBilling.purchase(aActivity, aOrder);
                }
            }
        }
    }

    /**
     * Clears the purchase state and reports the completion failure with this handler's own error
     * code.
     */
    private void choFailure(String aMessage) {
        MOLog.info("Caltanix.choFailure: " + aMessage);

        // exit purchasing
        mPurchasing = false;
        mActivity = null;
        mOrder = null;

        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        if (null == aListener) {
            MOLog.error("Caltanix.choFailure: invalid trade listener");
        } else {
            MOError aError = new MOError(300105, aMessage);
            aListener.buyProductFailure(aError);
        }
    }

    /**
     * Handles two cases. During a purchase it takes the activity, order id and product from the
     * purchase state, clears that state and needs a trade listener. Otherwise it has no order and
     * needs a billing. Only the purchase case reports buyProductSuccess and fires
     * event.platform.billing.end; both cases end with billing.consume, or with consumeFailure when
     * no billing exists.
     */
    private void choSuccess() {
        MOLog.info("Caltanix.choSuccess");

        MOPlatform aPlatform = MOPlatform.instance();
        MOTradeListener aListener = aPlatform.getTradeListener();
        MOBilling aBilling = aPlatform.getBilling();
        String aOrderId;
        MOOrder aOrder;
        Activity aActivity;
        MOProduct aProduct;

        if (mPurchasing) {
            aActivity = mActivity;
            if (null == aActivity) {
                MOLog.error("Caltanix.choSuccess: invalid activity");
                return;
            }

            aOrder = mOrder;
            if (null == aOrder) {
                MOLog.error("Caltanix.choSuccess: invalid order");
                return;
            }

            aOrderId = aOrder.getID();
            aProduct = aOrder.getProduct();

            // State is cleared before the listener check, so a later purchase can start even when
            // no listener is set.
            mPurchasing = false;
            mActivity = null;
            mOrder = null;

            if (null == aListener) {
                MOLog.error("Caltanix.choSuccess: invalid trade listener");
                return;
            }
        } else {
            aOrder = null;
            aOrderId = null;
            aActivity = null;
            aProduct = null;

            if (null == aBilling) {
                MOLog.info("Caltanix.choSuccess: invalid billing");

                if (null != aListener) {
                    MOError aError = new MOError(100102, "Invalid billing");
                    aListener.consumeFailure(aError);
                }

                return;
            }
        }

        // aOrder is non-null only in the purchase case, where the listener was already checked.
        if (null != aOrder) {
            Map<String, Object> aArgs = new HashMap<>();
            aArgs.put("arg.product", aProduct);
            aListener.buyProductSuccess(aArgs);
        }

        if (null == aBilling) {
            MOLog.info("Caltanix.choSuccess: invalid billing");
            MOError aError = new MOError(100102, "Invalid billing");
            aListener.consumeFailure(aError);
        } else {
            if (null != aOrderId) {
                MOEvent aEvent = new MOEvent(this, "event.platform.billing.end");
                aEvent.put("arg.channel", aBilling.billingChannel());
                aEvent.put("arg.order", aOrderId);
                aEvent.put("arg.product", aProduct);
                aEvent.put("arg.context", aActivity);

                aPlatform.trigger(aEvent);
            }

            // Consumption follows the completed order in both cases; consume results return
            // through consumeSuccess or consumeFailure.
            aBilling.consume();
        }
    }

    // Logins.
    private void loginSuccess(MOUser aUser) {
        if (null == aUser) {
            MOLog.info("Caltanix.loginSuccess: invalid user");
        } else {
            MOPlatform aPlatform = MOPlatform.instance();
            MOEvent aEvent = new MOEvent(this, "event.platform.billing.logined");
            aEvent.put("arg.user", aUser);
            aPlatform.trigger(aEvent);

            MOLoginListener aListener = aPlatform.getLoginListener();
            if (null == aListener) {
                MOLog.info("Caltanix.loginSuccess: invalid login listener");
            } else {
                aListener.loginSuccess(aUser);
            }
        }
    }

    /**
     * Fires event.platform.billing.logouted with the old id, then notifies the logout listener; a
     * null or empty id only logs.
     */
    private void logoutSuccess(String aUID) {
        if (null == aUID || aUID.isEmpty()) {
            MOLog.info("Caltanix.logoutSuccess: invalid user id");
        } else {
            MOPlatform aPlatform = MOPlatform.instance();
            MOEvent aEvent = new MOEvent(this, "event.platform.billing.logouted");
            aEvent.put("arg.user.id", aUID);
            aPlatform.trigger(aEvent);

            MOLogoutListener aListener = aPlatform.getLogoutListener();
            if (null == aListener) {
                MOLog.info("Caltanix.logoutSuccess: invalid logout listener");
            } else {
                aListener.logoutSuccess(aUID);
            }
        }
    }

    // MOComparator.
    class MOComparator implements Comparator<MOUser> {
        /**
         * Compared by reference, so it matches only the exact object addUser placed in the list.
         */
        MOUser mTopUser;
        boolean mTop;

        public MOComparator() {
        }

        public int compare(MOUser aUser1, MOUser aUser2) {
            MOUser aTopUser = mTopUser;
            if (mTop) {
                if (aUser1 == aTopUser) {
                    return -1;
                }

                if (aUser2 == aTopUser) {
                    return 1;
                }
            }

            // guests first, then quick accounts without Facebook, then Facebook-bound ones, then regular accounts
            int aLevel1 = 3;
            int aLevel2 = 3;

            if (aUser1.isGuestAccount()) {
                aLevel1 = 0;
            } else if (aUser1.isQuickAccount()) {
                aLevel1 = aUser1.isFacebookBound() ? 2 : 1;
            }

            if (aUser2.isGuestAccount()) {
                aLevel2 = 0;
            } else if (aUser2.isQuickAccount()) {
                aLevel2 = aUser2.isFacebookBound() ? 2 : 1;
            }

            // Example: a guest (level 0) against a regular account (level 3) gives -3, so the
            // guest comes first; two quick accounts without Facebook give 0 and keep their order.
            return aLevel1 - aLevel2;
        }
    }
}
