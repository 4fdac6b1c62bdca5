package com.caltanix.mosdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.caltanix.mosdk.sc.MOClient;

/**
 * Follows the main activity for MOPlatform: when it first starts in the Application given to
 * MOPlatform.init(Application), the SDK starts (client, plugins, then initSuccess or initFailure);
 * its resume, pause and destroy become active, inactive and onDestroy.
 */
class MOPlatformALC implements Application.ActivityLifecycleCallbacks {
    private MOPlatform mPlatform;
    /**
     * Set at the main activity's first start and cleared only by init, so start runs once per
     * init.
     */
    private boolean mStarted;

    void init(MOPlatform aPlatform) {
        mPlatform = aPlatform;
        mStarted = false;
        aPlatform.getApplication().registerActivityLifecycleCallbacks(this);
    }

    void destroy(MOPlatform aPlatform) {
        Application aApp = aPlatform.getApplication();
        if (aApp != null)
            aApp.unregisterActivityLifecycleCallbacks(this);
        // With mPlatform null, isMain is false, so callbacks that still arrive after destroy do
        // nothing.
        mPlatform = null;
    }

    private boolean isMain(Activity aActivity) {
        // Matches the full class name against getMainActivityName(); the app's other activities
        // are ignored.
        return mPlatform != null && aActivity.getClass().getName().equals(mPlatform.getMainActivityName());
    }

    /**
     * The SDK starts once, at the main activity's first onActivityStarted: its onCreate has run,
     * so the game has set its init listener, and the first onActivityResumed reaches the plugins.
     */
    private void start() {
        MOPlatform aPlatform = mPlatform;
        MOClient aClient = new MOClient(aPlatform.getApplication());
        aPlatform.aasClient = aClient;
        MOProgress aProgress = new MOProgress();
        if (aPlatform.init(aClient, aProgress))
            aPlatform.initSuccess();
        else
            aPlatform.initFailure(aProgress.getDesc());
    }

    @Override
    public void onActivityCreated(Activity aActivity, Bundle aSavedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity aActivity) {
        if (!mStarted && isMain(aActivity)) {
            mStarted = true;
            start();
        }
    }

    @Override
    public void onActivityResumed(Activity aActivity) {
        if (isMain(aActivity))
            mPlatform.active(aActivity);
    }

    @Override
    public void onActivityPaused(Activity aActivity) {
        if (isMain(aActivity))
            mPlatform.inactive(aActivity);
    }

    @Override
    public void onActivityStopped(Activity aActivity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity aActivity, Bundle aOutState) {
    }

    @Override
    public void onActivityDestroyed(Activity aActivity) {
        if (isMain(aActivity))
            mPlatform.onDestroy(aActivity);
    }
}
