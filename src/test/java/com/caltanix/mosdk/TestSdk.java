package com.caltanix.mosdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.caltanix.mosdk.sc.MOClient;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: hands MOPlatform the test's application and a configuration, as the app's start
 * does.
 */
public final class TestSdk {
    private TestSdk() {
    }

    /** MOPlatform.init(Application) with a launcher activity registered for the package. */
    public static MOPlatform initApplication() {
        Application aApp = RuntimeEnvironment.getApplication();
        ComponentName aName = new ComponentName(aApp, Activity.class);
        IntentFilter aFilter = new IntentFilter(Intent.ACTION_MAIN);
        aFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(aApp.getPackageManager()).addActivityIfNotPresent(aName);
        shadowOf(aApp.getPackageManager()).addIntentFilterForActivity(aName, aFilter);
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.init(aApp);
        return aPlatform;
    }

    /** The app's configuration, with some values replaced (null removes one). */
    public static MOClient useConfig(String... aPairs) {
        final Map<String, String> aValues = new HashMap<String, String>();
        for (int i = 0; i < aPairs.length; i += 2)
            aValues.put(aPairs[i], aPairs[i + 1]);
        MOClient aClient = new MOClient(RuntimeEnvironment.getApplication()) {
            @Override
            public String getValue(String aName) {
                return aValues.containsKey(aName) ? aValues.get(aName) : super.getValue(aName);
            }
        };
        MOPlatform.instance().aasClient = aClient;
        return aClient;
    }

    /**
     * Stands in for the SDK's start (MOPlatformALC: MOPlatform.init(client, progress)) until the webpay
     * plugin, which that start always loads, is in the build: stops and forgets the plugins and auths
     * of earlier tests, sets the configuration and loads and starts the caltanix plugin.
     */
    public static MOPlatform startSdk(String... aPairs) {
        MOPlatform aPlatform = initApplication();
        for (String aId : aPlatform.getPluginIds()) {
            aPlatform.getPlugin(aId).pluginDestory();
            aPlatform.removePlugin(aId);
        }
        for (String aId : aPlatform.getAuthIds())
            aPlatform.removeAuth(aId);
        useConfig(aPairs);
        aPlatform.loadPlugins("com.caltanix.mosdk.caltanix.Plugin", new MOProgress());
        for (String aId : aPlatform.getPluginIds())
            aPlatform.getPlugin(aId).pluginInit(aPlatform.getApplication());
        return aPlatform;
    }

    /** Forgets the plugins that earlier tests loaded into the shared platform. */
    public static void removePlugins() {
        MOPlatform aPlatform = MOPlatform.instance();
        for (String aId : aPlatform.getPluginIds())
            aPlatform.removePlugin(aId);
    }
}
