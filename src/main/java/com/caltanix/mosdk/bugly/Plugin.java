/*
 * Starts Bugly crash reporting during plugin init, using values from MOPlatform, and then
 * registers as a platform event listener. pluginInit checks the mInited flag, the context, the app
 * id and the app key in that order. It then calls CrashReport.initCrashReport with the application
 * context and app id, stores both values and sets mInited before init adds the listener. The other
 * hooks, including eventTriggered, return false or do nothing, and pluginDestory removes the
 * listener.
 */
package com.caltanix.mosdk.bugly;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.tencent.bugly.crashreport.CrashReport;

public class Plugin implements  MOPlugin,
                                MOConstants,
                                MOEventListener {

    @Override
    public String pluginId() {
        return "com.caltanix.mosdk.bugly.Plugin";
    }

    @Override
    public String pluginName() {
        return "Bugly plugin";
    }

    /**
     * Both version methods return null rather than a version string.
     */
    @Override
    public String pluginVersion() {
        return null;
    }

    @Override
    public String pluginInVersion() {
        return null;
    }

    @Override
    public boolean pluginInit(Context aContext) {
        if (mInited) {
            MOLog.info("Bugly: re-inited");
            return true;
        }
        
        if (null == aContext) {
            MOLog.info("Bugly: invalid context");
            return false;
        }
        
        MOPlatform aPlatform = MOPlatform.instance();
        String aID = aPlatform.getValue("mosdk_bugly_app_id");
        // An unset app id returns true without starting Bugly or registering the listener, while a
        // missing key returns false.
        if (null == aID || aID.isEmpty()) {
            MOLog.info("Bugly: app id is not setup");
            return true;
        }
        String aKey = aPlatform.getValue("mosdk_bugly_app_key");
        if (null == aKey || aKey.isEmpty()) {
            MOLog.info("Bugly: invalid app key");
            return false;
        }
        
        Application aApp = (Application)aContext.getApplicationContext();
        
        // Only the app id reaches Bugly; the key is checked and stored but not passed on.
        CrashReport.initCrashReport(aApp.getApplicationContext(), aID, true);
        
        mAppID = aID;
        mAppKey = aKey;
        
        mInited = true;
        MOLog.info("Bugly: inited");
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
    public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
        return false;
    }
    
    @Override
    public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }

    /**
     * Events arrive once init has registered the listener, but none are handled, so every event is
     * left unconsumed.
     */
    @Override
    public boolean eventTriggered(MOEvent aEvent) {
        return false;
    }
    
    private boolean init() {
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.addListener(this);
        return true;
    }
    
    /**
     * Hold the values from a successful pluginInit; null until then.
     */
    private String mAppID;
    private String mAppKey;
    
    private boolean mInited;

}
