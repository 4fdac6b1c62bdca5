/*
 * Links Helpshift's support screens to the platform's event bus. pluginInit registers the plugin
 * as an event listener and pluginDestory removes it; all the work happens in eventTriggered.
 * eventTriggered acts only on the FAQ and conversation events, and only when they carry an
 * Activity. The other plugin hooks do nothing and return false.
 */
package com.caltanix.mosdk.helpshft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOEventListener;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Support;

/**
 * Opens Helpshift's support screens for the platform: MOPlatform.showFAQs and showConversation fire
 * events carrying the activity, which this plugin hands to Helpshift (with full privacy, as the game
 * opens the FAQs itself).
 */
public class Plugin implements MOConstants,
                                MOPlugin,
                                MOEventListener {

    @Override
    public String pluginId() {
        return PLUGIN_ID_Helpshft;
    }

    @Override
    public String pluginName() {return "Helpshift";}

    @Override
    public String pluginVersion() {return "1.0";}

    @Override
    public String pluginInVersion() {return "1.0.10001";}

    @Override
    public boolean pluginInit(Context aContext) {
        // Without this registration eventTriggered is never called, so neither event opens a
        // screen.
        MOPlatform.instance().addListener(this);
        MOLog.info("Helpshift: inited");
        return true;
    }

    @Override
    public void pluginDestory() {
        MOPlatform.instance().removeListener(this);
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

    @Override
    public boolean eventTriggered(MOEvent aEvent) {
        String aName = aEvent.getName();
        // Worked out once: any event that passes the next check and is not the FAQs one is the
        // conversation event.
        boolean aFAQs = EVENT_helpshft_showFAQs.equals(aName);
        // Every other event name gets false, with no further work.
        if (!aFAQs && !EVENT_helpshft_showConversation.equals(aName)) {
            return false;
        }

        Object aObj = aEvent.get(arg_helpshft_activity);
        // instanceof also rejects a missing argument, since null is never an instance.
        if (!(aObj instanceof Activity)) {
            MOLog.info("Helpshift: invalid activity");
            return false;
        }
        // A new config is built for each event, with full privacy always on.
        ApiConfig aConfig = new ApiConfig.Builder().setEnableFullPrivacy(true).build();
        if (aFAQs) {
            Support.showFAQs((Activity) aObj, aConfig);
        } else {
            Support.showConversation((Activity) aObj, aConfig);
        }
        // True is returned only after a Helpshift screen was asked to open.
        return true;
    }
}
