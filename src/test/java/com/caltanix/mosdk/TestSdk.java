package com.caltanix.mosdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caltanix.mosdk.sc.MOClient;
import com.caltanix.mosdk.ui.MOActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /**
     * The game's main activity, created (so the SDK's own start has run), and a platform whose only
     * plugin is a new Facebook plugin, inited with the app's configuration (some values replaced):
     * the plugins, listeners, auths and shares of earlier tests are dropped.
     */
    public static ActivityController<Activity> startFacebook(String... aConfig) {
        Application aApp = RuntimeEnvironment.getApplication();
        initApplication();
        ActivityController<Activity> aMain = Robolectric.buildActivity(Activity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        useConfig(aConfig);
        MOPlatform aPlatform = MOPlatform.instance();
        removePlugins();
        for (String aField : new String[]{"mEventListeners", "mShares", "mAuths"})
            clear(MOPlatform.class, aPlatform, aField);
        clear(MOActivity.class, null, "gListeners");
        com.caltanix.mosdk.facebook.Plugin aPlugin = new com.caltanix.mosdk.facebook.Plugin();
        if (!aPlugin.pluginInit(aApp) || !aPlatform.addPlugin(aPlugin))
            throw new IllegalStateException("facebook plugin");
        return aMain;
    }

    /** Empties a collection or map field of aObject (null for a static field). */
    private static void clear(Class<?> aClass, Object aObject, String aField) {
        try {
            Field aF = aClass.getDeclaredField(aField);
            aF.setAccessible(true);
            Object aValue = aF.get(aObject);
            if (aValue instanceof Map)
                ((Map<?, ?>) aValue).clear();
            else
                ((java.util.Collection<?>) aValue).clear();
        } catch (ReflectiveOperationException aError) {
            throw new IllegalStateException(aError);
        }
    }

    /** Idles the main looper until aCondition holds, at most 5 s; whether it held. */
    public static boolean await(BooleanSupplier aCondition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (aCondition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
