/*
 * Connects the platform's plugin lifecycle to AppsFlyer purchase tracking. pluginInit reads the
 * app id and key from MOPlatform values, starts AppsFlyer tracking with the key and stores both
 * values. It then registers the plugin as a platform event listener through init. After that,
 * eventTriggered turns each billing-end event into an af_purchase event, while the other lifecycle
 * hooks do nothing and return false. The mInited flag makes later pluginInit calls return early
 * and gates event handling.
 */
package com.caltanix.mosdk.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;

import java.util.HashMap;
import java.util.Map;

public class Plugin implements MOConstants,
                                MOPlugin,
                                MOEventListener {

    @Override
    public String pluginId() {
        return "com.caltanix.mosdk.appsflyer.Plugin";
    }
    
    @Override
    public String pluginName() {return "AppsFlyer SDK";}
    
    @Override
    public String pluginVersion() {return "1.13.0";}
    
    @Override
    public String pluginInVersion() {return "1.0.10003";}
    
    @Override
    public boolean pluginInit(Context aContext) {
        // A second call returns true without touching AppsFlyer or adding the listener again.
        if (mInited) {
            MOLog.info("AppsFlyer: re-inited");
            return true;
        }
        
        if (null == aContext) {
            MOLog.info("AppsFlyer: invalid context");
            return false;
        }
        
        MOPlatform aPlatform = MOPlatform.instance();
        String aID = aPlatform.getValue("mosdk_appsflyer_app_id");
        // A missing app id leaves the plugin off but still reports success: it returns true while
        // mInited stays false and no listener is added. A missing key, by contrast, returns false.
        if (null == aID || aID.isEmpty()) {
            MOLog.info("AppsFlyer: app id is not setup");
            return true;
        }
        String aKey = aPlatform.getValue("mosdk_appsflyer_app_key");
        if (null == aKey || aKey.isEmpty()) {
            MOLog.info("AppsFlyer: invalid app key");
            return false;
        }
        
        Application aApp = (Application)aContext.getApplicationContext();
        AppsFlyerLib aAF = AppsFlyerLib.getInstance();
        // Only the key is passed to AppsFlyer; the app id is just stored for getAppID.
        aAF.startTracking(aApp, aKey);
        
        mAppID = aID;
        mAppKey = aKey;
        
        // mInited is set before init registers the listener, so any event delivered after
        // registration passes the first check in eventTriggered.
        mInited = true;
        MOLog.info("AppsFlyer: inited");
        return init();
    }
    
    @Override
    public void pluginDestory() {
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.removeListener(this);
    }
    @Override
    public void pluginOnDestroy(Context aContext) {}
    @Override
    public boolean pluginActived(Context aContext) {
        return false;
    }
    @Override
    public boolean pluginInactived(Context aContext) {
        return false;
    }
    
    @Override
    public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }
    
    @Override
    public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
        return false;
    }
    
    /**
     * Returns false in every case, even after a purchase is tracked, so no event is reported as
     * consumed. Nothing is sent until pluginInit has fully succeeded.
     */
    @Override
    public boolean eventTriggered(MOEvent aEvent) {
        if (!mInited) {
            return false;
        }
        
        if (null == aEvent) {
            return false;
        }
        
        String aName = aEvent.getName();
        if (null == aName || aName.isEmpty()) {
            return false;
        }
        
        switch (aName) {
            // Billing start is recognised but produces no tracking.
            case "event.platform.billing.start":
                break;
            case "event.platform.billing.end": {
                // The channel, product and context must each be present with the right type. If
                // any is missing or of another type, the method returns before anything is sent to
                // AppsFlyer.
                Object aObj = aEvent.get("arg.channel");
                if (null == aObj || !(aObj instanceof String)) {
                    return false;
                }
                String aChannel = (String)aObj;
                
                aObj = aEvent.get("arg.product");
                if (null == aObj || !(aObj instanceof MOProduct)) {
                    return false;
                }
                MOProduct aProduct = (MOProduct)aObj;
                
                aObj = aEvent.get("arg.context");
                if (null == aObj || !(aObj instanceof Context)) {
                    return false;
                }
                Context aContext = (Context)aObj;
                
                String aType = aProduct.getType();
                String aCY = aProduct.getCurrencyCode();
                float aPrice = aProduct.getFloatPrice();
                // MyCard purchases are reported in USD using a fixed conversion factor
                if ("mycard".equals(aType)) {
                    aCY = "USD";
                    // This replaces the product's own currency code and float price; for example,
                    // 100 price micros give a revenue of 3.2.
                    aPrice = aProduct.getPriceAmountMicros() * 0.032f;
                }
                
                AppsFlyerLib aLib = AppsFlyerLib.getInstance();
                
                Map<String, Object> aMap = new HashMap<>();
                // Revenue is stored as a Float, and the channel string taken from the event
                // becomes the content type.
                aMap.put("af_revenue", aPrice);
                aMap.put("af_content_type", aChannel);
                aMap.put("af_content_id", aProduct.getIdentifier());
                aMap.put("af_currency", aCY);
                
                aLib.trackEvent(aContext, "af_purchase", aMap);
                
            } break;
        }
        return false;
    }
    
    public boolean isInited(){
        return mInited;
    }
    
    public String getAppID(){
        return mAppID;
    }
    
    public String getAppKey(){
        return mAppKey;
    }
    
    /**
     * Registers this plugin with MOPlatform so that eventTriggered starts receiving events, and
     * pluginDestory removes that registration. It always returns true, which becomes pluginInit's
     * result.
     */
    private boolean init() {
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.addListener(this);
        return true;
    }
    
    /**
     * Set only by a successful pluginInit; null before that.
     */
    private String mAppID;
    private String mAppKey;
    
    private boolean mInited;
}
