/*
 * A process-wide singleton that a host app uses as its one entry point. init(Application) records
 * the application and the launcher activity name, and the package-level init(MOClient, MOProgress)
 * then applies the configured locale, creates plugins from class names and initializes each of
 * them. Most user-facing calls, such as login, purchase, user center and permissions, do no work
 * here: they build an MOEvent with argument keys and pass it to trigger, which offers it to
 * listeners in order until one claims it. Plugins, auths, billings and shares are kept in maps
 * keyed by id or type. Slots route string ids to listeners through a Handler.
 */
package com.caltanix.mosdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.sc.MOClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Only one instance exists, because the constructor is private, so every caller shares the same
 * maps, listeners and slot handler held in the fields below.
 */
public class MOPlatform implements MOConstants {

    /**
     * Created eagerly when the class loads, so the field initializers, including the no-argument
     * SlotHandler, run on whichever thread first touches MOPlatform, and that Handler binds to
     * that thread's Looper.
     */
    private static MOPlatform gInstance = new MOPlatform();

    public static MOPlatform instance() {
        return gInstance;
    }

    public String getVersion() {
        return "1.0.20021";
    }

    /**
     * Asks PackageManager for the application info of a fixed package name and treats
     * NameNotFoundException as absent. GET_UNINSTALLED_PACKAGES also lets a package that was
     * uninstalled but kept its data count as installed. A null context gives false without a
     * lookup.
     */
    public boolean isMOInstalled(Context aContext) {
        if (aContext == null)
            return false;

        boolean aResult = true;
        try {
            PackageManager aPM = aContext.getPackageManager();
            aPM.getApplicationInfo("com.caltanix.mo", PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        catch (PackageManager.NameNotFoundException aError) {
            aResult = false;
        }
        return aResult;
    }

    /**
     * Normalizes the tag before applying it: "ja" becomes "ja-JP", "zh-CN" becomes "zh-Hans", and
     * "zh-HK", "zh-MO", "zh-TW" and "zh-SG" become "zh-Hant". Any other non-empty value falls back
     * to "en", so "fr" is stored as "en" with Locale.ENGLISH. As a result, the stored tag is
     * always one of the mLocales entries.
     */
    public void setLocale(String aValue) {
        if (aValue == null || aValue.isEmpty())
            return;
        Locale aLocale = null;
        switch (aValue) {
            case "en":
                aLocale = Locale.ENGLISH;
                break;
            case "ko-KR":
                aLocale = Locale.KOREA;
                break;
            case "ja-JP":
                aLocale = Locale.JAPAN;
                break;
            case "ja":
                aValue = "ja-JP";
                aLocale = Locale.JAPAN;
                break;
            case "zh-Hans":
                aLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-CN":
                aValue = "zh-Hans";
                aLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-Hant":
                aLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh-HK":
            case "zh-MO":
            case "zh-TW":
            case "zh-SG":
                aValue = "zh-Hant";
                aLocale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                aValue = "en";
                aLocale = Locale.ENGLISH;
                break;
        }
        if (aLocale == null) {
            MOLog.info("MOPlatform.setLocale: invalid - " + aValue);
            return;
        }

        // Until init(Application) has stored app, the call returns here and changes nothing, so
        // mLocale stays "".
        Application aApp = app;
        if (aApp == null)
            return;

        // mLocale starts as "", so the first valid call always goes on. The comparison uses the
        // normalized tag, so "zh-TW" after "zh-HK" does nothing because both map to "zh-Hant".
        String aName = mLocale;
        if (aName.equals(aValue))
            return;

        Locale aDef = Locale.getDefault();
        String aOld = aDef.getLanguage()+"-"+aDef.getCountry();
        MOLog.info("MOPlatform.setLocale: " + aOld + " > " + aValue);
        // Both the JVM default and the application's resource configuration are switched, and
        // mLocale is updated between them, so getLocale reports the new tag.
        Locale.setDefault(aLocale);

        mLocale = aValue;

        Resources aRes = aApp.getResources();
        Configuration aConfig = aRes.getConfiguration();
        DisplayMetrics aMetrics = aRes.getDisplayMetrics();
        aConfig.locale = aLocale;
        aRes.updateConfiguration(aConfig, aMetrics);
    }

    public String getLocale() {
        return mLocale;
    }

    public String[] getLocales() {
        return mLocales;
    }

    public Application getApplication() {
        return app;
    }

    /**
     * Walks a chain of checks: the application, its context, the launch intent for its own
     * package, that intent's component, and the class name. The first missing link reports through
     * initFailure and leaves app unset, so the init listener must be set before this call to see
     * those errors. The class name is stored as the main activity name.
     */
    public void init(Application app) {
        MOLog.info("MOPlatform.init");
        if (app == null) {
            initFailure("Invalid application");
            return;
        }

        Context aContext = app.getApplicationContext();
        if (aContext == null) {
            initFailure("Invalid application context");
            return;
        }

        PackageManager aPM = app.getPackageManager();
        Intent aIntent = aPM.getLaunchIntentForPackage(app.getPackageName());
        if (aIntent == null) {
            initFailure("Failed to get the launch intent");
            return;
        }

        ComponentName aCN = aIntent.getComponent();
        if (aCN == null) {
            initFailure("Failed to get the intent component name");
            return;
        }

        String aActivityName = aCN.getClassName();
        if (aActivityName == null || aActivityName.isEmpty()) {
            initFailure("Invalid main activity name");
            return;
        }

        activityName = aActivityName;
        MOLog.info("Main activity: " + aActivityName);

        // app is assigned before the two helpers are initialized with this instance, so
        // getApplication already returns it to them.
        this.app = app;

        transfer.init(this);
        alCallbacks.init(this);
    }

    /**
     * Tears down the helpers in the reverse of init's order. The application, plugins, listeners
     * and slots are not cleared.
     */
    public void destroy() {
        alCallbacks.destroy(this);
        transfer.destroy(this);

    }

    /**
     * Duplicates are allowed, so a listener added twice is offered each event twice. removeElement
     * drops only the first occurrence.
     */
    public void addListener(MOEventListener aListener) {
        if (aListener != null)
            mEventListeners.addElement(aListener);
    }

    public void removeListener(MOEventListener aListener) {
        if (aListener != null)
            mEventListeners.removeElement(aListener);
    }

    /**
     * Listeners run in registration order, and the first one that returns true ends dispatch, so
     * later listeners never see that event. Request-style events such as the user query rely on
     * this and read back whatever the claiming listener stored in the event.
     */
    public void trigger(MOEvent aEvent) {
        if (aEvent == null)
            return;

        // A copy is walked, so a listener added or removed during dispatch shifts no entry.
        Vector<MOEventListener> aListeners = new Vector<MOEventListener>(mEventListeners);
        int aCount = aListeners.size();
        for (int aIndex = 0; aIndex < aCount; ++aIndex) {
            MOEventListener aListener = aListeners.elementAt(aIndex);
            if (aListener.eventTriggered(aEvent))
                break;
        }
    }

    /**
     * Registering an existing id only replaces its listener and keeps its index. A new id takes
     * the next counter value, so the first slot gets 1000 and the second 1001. The counter only
     * grows, so an index freed by slotUnregister is never reused.
     */
    public boolean slotRegister(String aId, MOSlotListener aListener) {
        if (aId == null || aId.isEmpty() || aListener == null)
            return false;

        HashMap<String, Slot> aSlots = mSlots;
        if (aSlots.containsKey(aId)) {
            Slot aSlot = aSlots.get(aId);
            aSlot.mListener = aListener;
            return true;
        }
        // The index becomes the Message.what that SlotHandler uses to find this slot again.
        int aIndex = mSlotIndex;
        ++mSlotIndex;

        Slot aSlot = new Slot();
        aSlot.mIndex = aIndex;
        aSlot.mId = aId;
        aSlot.mListener = aListener;
        aSlots.put(aId, aSlot);
        mSlotsByIndex.put(aIndex, aSlot);
        return true;
    }

    /**
     * Removes the slot from both maps so they stay in step. Messages already queued for its index
     * are then ignored by SlotHandler because the index lookup misses.
     */
    public void slotUnregister(String aId) {
        if (aId == null || aId.isEmpty())
            return;

        Slot aSlot = mSlots.get(aId);
        if (aSlot == null)
            return;

        mSlots.remove(aSlot.mId);
        mSlotsByIndex.remove(aSlot.mIndex);
    }

    /**
     * Returns true once the message is queued, not when it is handled. The listener runs later on
     * the handler's Looper thread. The argument map itself is stored in Message.obj, so changes
     * the caller makes to it before delivery are seen by the listener.
     */
    public boolean slotMessage(String aId, Map<String, Object> aArgs) {
        if (aId == null || aId.isEmpty())
            return false;

        Slot aSlot = mSlots.get(aId);
        if (aSlot == null) {
            MOLog.info("MOPlatform.slotSend: invalid slot id - " + aId);
            return false;
        }

        Message aMsg = Message.obtain(mSlotHandler);
        aMsg.what = aSlot.mIndex;
        aMsg.obj = aArgs;
        aMsg.sendToTarget();
        return true;
    }

    /**
     * Performs the same id checks as slotMessage without queuing anything.
     */
    public boolean sloExists(String aId) {
        return aId != null && !aId.isEmpty() && mSlots.containsKey(aId);
    }

    /**
     * Returns null until the package-visible aasClient field is assigned. The key "mosdk_app_name"
     * is answered from the client's getApp() value rendered as a decimal string, and every other
     * key is looked up through the client.
     */
    public String getValue(String name) {
        if (name == null || name.isEmpty())
            return null;

        MOClient aClient = aasClient;
        if (aClient == null)
            return null;

        String aValue = null;
        if (name.equals("mosdk_app_name")) {
            aValue = Long.toString(aClient.getApp());
        } else {
            aValue = aClient.getValue(name);
        }
        return aValue;
    }

    /**
     * The match is case-sensitive over six spellings, so "Yes" or "1" yield false rather than def.
     * def is returned only when the value is missing or empty.
     */
    public boolean getBoolean(String name, boolean def) {
        String aValue = getValue(name);
        if (aValue == null || aValue.isEmpty())
            return def;

        return aValue.equals("Y")
                || aValue.equals("y")
                || aValue.equals("YES")
                || aValue.equals("yes")
                || aValue.equals("TRUE")
                || aValue.equals("true");
    }

    /**
     * Missing or empty values give def, and parsing is left to MOUtil.intValue with the same
     * default.
     */
    public int getInt(String name, int def) {
        String aValue = getValue(name);
        if (aValue == null || aValue.isEmpty())
            return def;
        return MOUtil.intValue(aValue, def);
    }

    /**
     * The first plugin registered under an id wins, and a later one with the same id is rejected
     * with false. This rejection is what makes loadPlugins stop on a repeated class name.
     */
    public boolean addPlugin(MOPlugin aPlugin) {
        if (aPlugin == null)
            return false;

        HashMap<String, MOPlugin> aPlugins = mPlugins;
        String aId = aPlugin.pluginId();
        if (aPlugins.containsKey(aId)) {
            MOLog.info("MOPlatform.addPlugin: plugin exists - " + aId);
            return false;
        }

        aPlugins.put(aId, aPlugin);
        return true;
    }

    public void removePlugin(MOPlugin aPlugin) {
        if (aPlugin != null)
            removePlugin(aPlugin.pluginId());
    }

    /**
     * Only drops the map entry. pluginOnDestroy is not called for the removed plugin.
     */
    public void removePlugin(String aId) {
        if (aId == null || aId.isEmpty())
            return;

        mPlugins.remove(aId);
    }

    public MOPlugin getPlugin(String aId) {
        return mPlugins.get(aId);
    }

    public boolean hasPlugin(String aId) {
        return mPlugins.containsKey(aId);
    }

    public int getPluginsCount() {
        return mPlugins.size();
    }

    /**
     * The array is sized to the map and then filled from its key set, so the order follows HashMap
     * iteration, not the order of addition.
     */
    public String[] getPluginIds() {
        String[] aResult = new String[mPlugins.size()];
        return mPlugins.keySet().toArray(aResult);
    }

    /**
     * Unlike addPlugin, an auth with an id already present silently replaces the old one.
     */
    public boolean addAuth(MOAuth aAuth) {
        if (aAuth == null)
            return false;
        mAuths.put(aAuth.authId(), aAuth);
        return true;
    }

    public void removeAuth(MOAuth aAuth) {
        if (aAuth != null)
            removeAuth(aAuth.authId());
    }

    public void removeAuth(String aId) {
        if (aId == null || aId.isEmpty())
            return;

        mAuths.remove(aId);
    }

    public MOAuth getAuth(String aId) {
        if (aId == null || aId.isEmpty())
            return null;

        return mAuths.get(aId);
    }

    public boolean hasAuth(String aId) {
        if (aId == null || aId.isEmpty())
            return false;

        return mAuths.containsKey(aId);
    }

    public int getAuthsCount() {
        return mAuths.size();
    }

    public String[] getAuthIds() {
        String[] aResult = new String[mAuths.size()];
        return mAuths.keySet().toArray(aResult);
    }

    /**
     * This single billing is the one consulted by canProcessPayments and isProcessPayments. It is
     * separate from the per-type map filled by setBillings.
     */
    public void setBilling(MOBilling aBilling) {
        mBilling = aBilling;
    }

    public MOBilling getBilling() {
        return mBilling;
    }

    public boolean isBillingSet() {
        return mBilling != null;
    }

    public void setBillings(MOBillingType type, MOBilling aBilling) {
        mBillings.put(type, aBilling);
    }

    public MOBilling getBilling(MOBillingType type) {
        return mBillings.containsKey(type) ? mBillings.get(type) : null;
    }

    /**
     * Returns the live map, so entries put into it through this reference are returned by
     * getBilling(type).
     */
    public HashMap<MOBillingType, MOBilling> getBillings() {
        return mBillings;
    }

    /**
     * Every plugin is notified and none can stop the loop. The plugin map itself is kept.
     */
    public void onDestroy(Context aContext) {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<String> aSet = aPlugins.keySet();
        for (Iterator<String> aIter = aSet.iterator(); aIter.hasNext();) {
            String aKey = aIter.next();
            MOPlugin aPlugin = aPlugins.get(aKey);
            aPlugin.pluginOnDestroy(aContext);
        }
    }

    /**
     * Stops at the first plugin that returns true. Because the order is HashMap iteration order,
     * which plugins are skipped depends on their ids' hashing.
     */
    public void active(Context aContext) {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<String> aSet = aPlugins.keySet();
        for (Iterator<String> aIter = aSet.iterator(); aIter.hasNext();) {
            String aKey = aIter.next();
            MOPlugin aPlugin = aPlugins.get(aKey);
            if (aPlugin.pluginActived(aContext))
                break;
        }
    }

    public void inactive(Context aContext) {
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<String> aSet = aPlugins.keySet();
        for (Iterator<String> aIter = aSet.iterator(); aIter.hasNext();) {
            String aKey = aIter.next();
            MOPlugin aPlugin = aPlugins.get(aKey);
            if (aPlugin.pluginInactived(aContext))
                break;
        }
    }

    /**
     * Returns true as soon as one plugin reports that it handled the result, and the remaining
     * plugins are not called. It returns false when no plugin claims it or none are loaded.
     */
    public boolean onActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        boolean aResult = false;
        Set<Map.Entry<String, MOPlugin>> aEntries = mPlugins.entrySet();
        for (Map.Entry<String, MOPlugin> aEntry : aEntries) {
            MOPlugin aPlugin = aEntry.getValue();
            if (aPlugin.pluginActivityResult(aActivity, aRequestCode, aResultCode, aData)) {
                aResult = true;
                break;
            }
        }
        return aResult;
    }

    public boolean onNewIntent(Activity aActivity, Intent aIntent) {
        boolean aResult = false;
        Set<Map.Entry<String, MOPlugin>> aEntries = mPlugins.entrySet();
        for (Map.Entry<String, MOPlugin> aEntry : aEntries) {
            MOPlugin aPlugin = aEntry.getValue();
            if (aPlugin.pluginNewIntent(aActivity, aIntent)) {
                aResult = true;
                break;
            }
        }
        return aResult;
    }

    /**
     * Each listener type has a single holder, so setting one replaces the previous listener and
     * null clears it.
     */
    public void setInitListener(MOInitListener aListener) {
        mInitListener = aListener;
    }

    public MOInitListener getInitListener() {
        return mInitListener;
    }

    public void setLoginListener(MOLoginListener aListener) {
        mLoginListener = aListener;
    }

    public MOLoginListener getLoginListener() {
        return mLoginListener;
    }

    public void setLogoutListener(MOLogoutListener aListener) {
        mLogoutListener = aListener;
    }

    public MOLogoutListener getLogoutListener() {
        return mLogoutListener;
    }

    public void setTradeListener(MOTradeListener aListener) {
        mTradeListener = aListener;
    }

    public MOTradeListener getTradeListener() {
        return mTradeListener;
    }

    public void setShareListener(MOShareListener aListener) {
        mShareListener = aListener;
    }

    public MOShareListener getShareListener() {
        return mShareListener;
    }

    /**
     * Without a login listener, the call only logs and sends no event. A null context is reported
     * to that listener as MOError 100103. Otherwise the login itself is left to whichever event
     * listener claims "event.platform.login".
     */
    public void login(Context aContext) {
        MOLoginListener aListener = mLoginListener;
        if (aListener == null) {
            MOLog.info("MOPlatform.login: invalid listener");
            return;
        }

        if (aContext == null) {
            MOLog.info("MOPlatform.login: invalid context");
            MOError aError = new MOError(100103, "Invalid context");
            aListener.loginFailure(aError);
            return;
        }

        MOEvent aEvent = new MOEvent(this, "event.platform.login");
        aEvent.put("arg.context", aContext);
        trigger(aEvent);
    }

    public void logout(Context aContext) {
        // Logout failures are reported through the login listener (the logout listener has no
        // failure call); either listener lets the logout go on.
        MOLoginListener aListener = mLoginListener;
        if (aListener == null && mLogoutListener == null) {
            MOLog.info("MOPlatform.logout: invalid listener");
            return;
        }

        if (aContext == null) {
            MOLog.info("MOPlatform.logout: invalid context");
            MOError aError = new MOError(100103, "Invalid context");
            if (aListener != null)
                aListener.loginFailure(aError);
            return;
        }

        MOEvent aEvent = new MOEvent(this, "event.platform.logout");
        aEvent.put("arg.context", aContext);
        trigger(aEvent);
    }

    /**
     * Each call sends a fresh user query event through the listeners. It does not read a cached
     * state.
     */
    public boolean logined() {
        return getUser() != null;
    }

    /**
     * The activity and place are passed into the event unchecked, so null checks are up to the
     * claiming listener.
     */
    public void showUserCenterLogo(Activity aActivity, MOLogoPlace aPlace) {
        MOEvent aEvent = new MOEvent(this, "event.platform.uc.logo");
        aEvent.put("arg.activity", aActivity);
        aEvent.put("arg.place", aPlace);
        trigger(aEvent);
    }

    public void showUserCenter(Activity aActivity) {
        MOEvent aEvent = new MOEvent(this, "event.platform.uc");
        aEvent.put("arg.activity", aActivity);
        trigger(aEvent);
    }

    /**
     * Uses the event as a request and reply: a listener is expected to store the user under
     * "arg.user". If nothing is stored, or the stored value is not an MOUser, the result is null,
     * which also makes logined return false.
     */
    public MOUser getUser() {
        MOEvent aEvent = new MOEvent(this, "event.platform.user");
        trigger(aEvent);
        Object aObj = aEvent.get("arg.user");
        return aObj != null && (aObj instanceof MOUser) ? (MOUser) aObj : null;
    }

    public void submitPlayerInfo(Map<String, String> aInfo) {
    }

    public void requestProducts(Activity aActivity) {
        MOEvent aEvent = new MOEvent(this, "event.platform.products");
        aEvent.put("arg.activity", aActivity);
        trigger(aEvent);
    }

    /**
     * The parameter map is passed whole here, whereas buyProduct flattens it into separate string
     * arguments.
     */
    public void showPaymentList(Activity aActivity, MOProduct aProduct, Map<String, String> aParams) {
        MOEvent aEvent = new MOEvent(this, "event.platform.paymentlist");
        aEvent.put("arg.activity", aActivity);
        aEvent.put("arg.product", aProduct);
        aEvent.put("arg.params", aParams);
        trigger(aEvent);
    }

    /**
     * Checks run in a fixed order: a missing trade listener is only logged, then a null activity
     * gives 100103 and a null product gives 300100 through buyProductFailure. Missing or empty
     * parameters become "". For example, {"server":"s1","role":""} yields arg.server "s1" and ""
     * for the role and both extras, so the event never carries null strings.
     */
    public void buyProduct(Activity aActivity, MOProduct aProduct, Map<String, String> aParams) {
        MOTradeListener aListener = mTradeListener;
        if (aListener == null) {
            MOLog.info("MOPlatform.buyProduct: invalid trade listener");
            return;
        }

        if (aActivity == null) {
            MOError aError = new MOError(100103, "Activity is null");
            aListener.buyProductFailure(aError);
            return;
        }

        if (aProduct == null) {
            MOError aError = new MOError(300100, "MOProduct is null");
            aListener.buyProductFailure(aError);
            return;
        }

        String aServer = "";
        String aRole = "";
        String aExtra1 = "";
        String aExtra2 = "";
        if (aParams != null) {
            String aStr = aParams.get("server");
            if (aStr != null && !aStr.isEmpty())
                aServer = aStr;

            aStr = aParams.get("role");
            if (aStr != null && !aStr.isEmpty())
                aRole = aStr;

            aStr = aParams.get("extra1");
            if (aStr != null && !aStr.isEmpty())
                aExtra1 = aStr;

            aStr = aParams.get("extra2");
            if (aStr != null && !aStr.isEmpty())
                aExtra2 = aStr;
        }
        // This checks for exactly "Y". Unlike getBoolean, it treats "yes" or "true" as off, which
        // selects the other event name.
        String thirdpayEnable = getValue("mosdk_gppackage_thirdpay_enable");
        MOEvent aEvent;
        if(thirdpayEnable!=null && thirdpayEnable.equals("Y")) {
            aEvent = new MOEvent(this, "event.platform.webpay.start");
        } else {
            aEvent = new MOEvent(this, "event.platform.purcharse");
        }
        aEvent.put("arg.activity", aActivity);
        aEvent.put("arg.product", aProduct);
        aEvent.put("arg.server", aServer);
        aEvent.put("arg.role", aRole);
        aEvent.put("arg.extra.1", aExtra1);
        aEvent.put("arg.extra.2", aExtra2);
        trigger(aEvent);
    }

    /**
     * Only the single default billing is consulted, not the per-type map.
     */
    public boolean canProcessPayments() {
        MOBilling aBilling = mBilling;
        if (aBilling == null) {
            MOLog.info("canProcessPayments: invalid billing");
            return false;
        }
        return aBilling.canProcessPayments();
    }

    public boolean isProcessPayments() {
        MOBilling aBilling = mBilling;
        if (aBilling == null) {
            MOLog.info("isProcessPayments: invalid billing");
            return false;
        }
        return aBilling.isProcessPayments();
    }

    public MOShare getShare(MOShareType type) {
        return mShares.containsKey(type) ? mShares.get(type) : null;
    }

    /**
     * The existing-type check comes before the null check, so a null share for a type already
     * registered is logged as "exists". The first share per type stays until the map changes.
     */
    public boolean setShare(MOShareType type, MOShare aShare) {
        if (mShares.containsKey(type)) {
            MOLog.info("MOPlatform.setShare: share exists - " + type);
            return false;
        }
        if (aShare == null) {
            MOLog.info("MOPlatform.setShare: share object is null");
            return false;
        }
        mShares.put(type, aShare);
        return true;
    }

    /**
     * An unregistered type is only logged. The share listener is not notified here.
     */
    public void share(Activity activity, MOShareType type, Bundle info) {
        if (mShares.containsKey(type)) {
            MOShare aShare = mShares.get(type);
            aShare.share(activity, info);
        } else
            MOLog.info("MOPlatform.share: share not exists - " + type);
    }

    /**
     * Returns "" until init(Application) succeeds.
     */
    public String getMainActivityName() {
        return activityName;
    }

    public MOTransfer getTransfer() {
        return transfer;
    }

    // Package methods.
    boolean init(MOClient aClient, MOProgress aProgress) {
        // Requires init(Application) to have stored app, since app is used without a check.
        // Progress max is raised before each step and progress advanced after it. With no
        // configured locale, "zh-Hant" is applied. Failures only set the progress description and
        // return false, and initFailure is not called here.
        boolean aResult = false;
        Context aContext = app.getApplicationContext();
        aProgress.incrementMax(1);
        aProgress.setDesc("set locale");
        String str = aClient.getValue("mosdk_locale");
        MOLog.info("client.getValue(ARG_MOSDK_LOCALE)"+str);
        if (str != null && !str.isEmpty()) {
            MOLog.info("MOPlatform.init: locale - " + str);
            setLocale(str);
        } else {
            MOLog.info("MOPlatform.init: default locale");
            setLocale("zh-Hant");
        }

        aProgress.incrementProgress(1);

        // The two fixed plugin class names are always appended, so the string is never empty and
        // the null/empty check below never fires; an absent or empty config value adds nothing.
        str = aClient.getValue("mosdk_plugins");
        str = (str == null || str.isEmpty() ? "" : str + ";") + "com.caltanix.mosdk.bugly.Plugin;com.caltanix.mosdk.webpay.Plugin";
        MOLog.info("client.getValue(ARG_MOSDK_PLUGINS) = "+str);
        if (str == null || str.isEmpty()) {
            aProgress.setDesc("Invalid plugins");
            return aResult;
        }

        // Plugins are initialized only when every class loaded, and the overall result requires
        // both steps to succeed.
        if (loadPlugins(str, aProgress)) {
            aResult = initPlugins(aContext, aProgress);
        }
        return aResult;
    }

    void initSuccess() {
        MOLog.info("MOPlatform.initSuccess");
        MOInitListener aListener = mInitListener;
        if (aListener != null)
            aListener.initSuccess(this);
    }

    /**
     * A null message becomes "", and the listener, if any, receives it as MOError 100102.
     */
    void initFailure(String message) {
        if (message == null)
            message = "";
        MOLog.info("MOPlatform.initFailure: " + message);
        MOInitListener aListener = mInitListener;
        if (aListener != null) {
            MOError aError = new MOError(100102, message);
            aListener.initFailure(aError);
        }
    }

    /**
     * The fixed first plugin gets its own progress step. On any load failure the method returns
     * early, the description names the failing id, and plugins already added stay in the map.
     */
    public boolean loadPlugins(String ids, MOProgress aProgress) {
        boolean aResult = false;
        String aCaltanixId = "com.caltanix.mosdk.caltanix.Plugin";
        aProgress.incrementMax(1);
        aProgress.setDesc("Load plugin: " + aCaltanixId);
        if (!loadPlugin(aCaltanixId)) {
            aProgress.setDesc("Invalid plugin: " + aCaltanixId);
            return aResult;
        }
        aProgress.incrementProgress(1);

        // The caltanix plugin is loaded first and skipped here if listed again, because addPlugin
        // rejects duplicate ids and a second load would fail the whole init. Example: "a;b" plus
        // the two appended ids gives 4 entries, and the max rises by 4, one per step counted.
        String[]array = ids.split(";");
        aProgress.incrementMax(array.length);
        for (String aId : array) {
        	if (aCaltanixId.equals(aId))
        		continue;
        	
            aProgress.setDesc("Load plugin: " + aId);
            if (!loadPlugin(aId)) {
                aProgress.setDesc("Invalid plugin: " + aId);
                return aResult;
            }
            aProgress.incrementProgress(1);
        }
        aResult = true;
        aProgress.setDesc("");
        return aResult;
    }

    /**
     * Asks MOUtil.newInstance for an MOPlugin built from the class name. It fails when no instance
     * comes back or when addPlugin rejects a duplicate id.
     */
    private boolean loadPlugin(String aId) {
        MOPlugin aPlugin = MOUtil.newInstance(aId, MOPlugin.class);
        return aPlugin == null ? false : addPlugin(aPlugin);
    }

    /**
     * Stops at the first plugin whose pluginInit returns false. Plugins later in hash order are
     * then not initialized, and those already initialized stay registered.
     */
    private boolean initPlugins(Context aContext, MOProgress aProgress) {
        boolean aResult = true;
        HashMap<String, MOPlugin> aPlugins = mPlugins;
        Set<String> aSet = aPlugins.keySet();
        Iterator<String> aIter = aSet.iterator();
        aProgress.incrementMax(aPlugins.size());
        while (aIter.hasNext()) {
            String aId = aIter.next();
            aProgress.setDesc("Init plugin: " + aId);
            MOPlugin aPlugin = aPlugins.get(aId);
            if (!aPlugin.pluginInit(aContext)) {
                aResult = false;
                aProgress.setDesc("Init plugin failed: " + aId);
                break;
            }
            aProgress.incrementProgress(1);
        }
        aProgress.setDesc("");
        return aResult;
    }

    /**
     * showFAQs and showConversation put the activity under the same argument key and differ only
     * in the event name.
     */
    public void showFAQs(Activity activity) {
        MOEvent aEvent = new MOEvent(this, "event.platform.helpshdt.showFAQs");
        aEvent.put("arg_helpshft_activity", activity);
        trigger(aEvent);
    }

    public void showConversation(Activity activity) {
        MOEvent aEvent = new MOEvent(this, "event.platform.helpshft.showConversation");
        aEvent.put("arg_helpshft_activity", activity);
        trigger(aEvent);
    }

    //application
    private Application app;
    /**
     * Read by initSuccess and initFailure, so it must be set before either init for the outcome to
     * be reported.
     */
    private MOInitListener mInitListener;
    private MOLoginListener mLoginListener;
    private MOLogoutListener mLogoutListener;

    private MOTradeListener mTradeListener;
    private MOShareListener mShareListener;

    //aas
    MOClient aasClient;

    //languages
    private String[] mLocales = {"en",
            "zh-Hans",
            "zh-Hant",
            "ko-KR",
            "ja-JP"};
    /**
     * "" means no locale has been applied yet. Otherwise it holds the normalized tag from
     * setLocale.
     */
    private String mLocale = "";

    //events and listeners
    private Vector<MOEventListener> mEventListeners = new Vector<MOEventListener>();

    //Slots
    private SlotHandler mSlotHandler = new SlotHandler();
    /**
     * These two maps are views of the same slots, kept in step by register and unregister. The
     * index map exists because Message.what carries an int.
     */
    private HashMap<String, Slot> mSlots = new HashMap<String, Slot>();
    private HashMap<Integer, Slot> mSlotsByIndex = new HashMap<Integer, Slot>();
    /**
     * The first slot index, which grows by one for each new id.
     */
    private int mSlotIndex = 1000;

    //plug-ins
    private HashMap<String, MOPlugin> mPlugins = new HashMap<String, MOPlugin>();

    //auths
    private HashMap<String, MOAuth> mAuths = new HashMap<String, MOAuth>();

    //billings
    private MOBilling mBilling;
    private HashMap<MOBillingType, MOBilling> mBillings = new HashMap<MOBillingType, MOBilling>();

    //shares
    private HashMap<MOShareType, MOShare> mShares = new HashMap<MOShareType, MOShare>();

    private String activityName = "";
    /**
     * Initialized in init(Application) and torn down in destroy.
     */
    private MOPlatformALC alCallbacks = new MOPlatformALC();
    private HashMap<String, String> playerInfo = new HashMap<String, String>();
    private MOTransfer transfer = new MOTransfer();

    /**
     * The lint suppression covers the HashMap with Integer keys used for mSlotsByIndex.
     */
    @SuppressLint("UseSparseArrays")
    private MOPlatform() {
    }

    /**
     * Holds no platform reference and looks up the singleton at delivery time. A slot unregistered
     * between send and delivery is therefore skipped. The argument map is cast back from
     * Message.obj unchecked.
     */
    private static class SlotHandler extends Handler {
        SlotHandler() {
        }

        @Override
        public void handleMessage(Message aMsg) {
            MOPlatform aPlatform = MOPlatform.instance();
            Slot aSlot = aPlatform.mSlotsByIndex.get(aMsg.what);
            if (aSlot != null) {
                MOSlotListener aListener = aSlot.mListener;
                aListener.slotHandled(aSlot.mId, (Map<String, Object>) aMsg.obj);
            }

            super.handleMessage(aMsg);
        }
    }

    /**
     * Ties a slot's numeric message index to its string id and current listener.
     */
    private class Slot {
        Slot() {
        }

        public int mIndex;
        public String mId;
        public MOSlotListener mListener;
    }

    /**
     * Only describes the request: it sends the activity and a fixed list of permissions in an
     * event. Asking Android for them is left to the listener that claims it.
     */
    public void requestPermissions(Activity acitivty) {
        MOEvent aEvent = new MOEvent(this, "event.platform.request.multiply.permissions");
        aEvent.put("arg_platform_reuqest_permission_activity", acitivty);
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.READ_LOGS,
                Manifest.permission.SYSTEM_ALERT_WINDOW};
        aEvent.put("arg_platform_reuqest_permission_permission", permissions);
        trigger(aEvent);
    }

    /**
     * Forwards the callback to the plugin registered under the fixed id that loadPlugins adds
     * first, and returns that plugin's answer unchanged.
     */
    public boolean onRequestPermissionsResult(Activity aActivity,
                                              int requestCode, @NonNull String[] permissions,
                                              @NonNull int[] grantResults) {
        boolean aRet;
        String pluginId = "com.caltanix.mosdk.caltanix.Plugin";
        // Assumes the caltanix plugin is loaded; loadPlugins adds it first and init fails without
        // it.
        Plugin plugin = (Plugin)MOPlatform.instance().getPlugin(pluginId);
        aRet = plugin.onRequestPermissionsResult(aActivity,
                requestCode,
                permissions,
                grantResults);
        return aRet;
    }
}
