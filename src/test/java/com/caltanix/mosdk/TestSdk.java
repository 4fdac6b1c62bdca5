package com.caltanix.mosdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caltanix.mosdk.sc.MOClient;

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
     * plugin, which that start always loads, is in the build. The game's main activity is created
     * first (its first creation in a JVM runs that start, which stops at webpay); then the plugins of
     * earlier tests are removed, the configuration is set, and the caltanix plugin and aPlugins (class
     * names split by ';', as in mosdk_plugins) are loaded and inited. Returns the main activity.
     */
    public static ActivityController<Activity> startSdk(String aPlugins, String... aPairs) {
        MOPlatform aPlatform = initApplication();
        ActivityController<Activity> aMain = Robolectric.buildActivity(Activity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        removePlugins();
        useConfig(aPairs);
        if (!aPlatform.loadPlugins(aPlugins, new MOProgress()))
            throw new IllegalStateException("load " + aPlugins);
        for (String aId : aPlatform.getPluginIds())
            if (!aPlatform.getPlugin(aId).pluginInit(aPlatform.getApplication()))
                throw new IllegalStateException("init " + aId);
        return aMain;
    }

    /**
     * Ends the plugins that earlier tests loaded into the shared platform, as the app's end does,
     * and forgets them with their auths and shares.
     */
    public static void removePlugins() {
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.onDestroy(RuntimeEnvironment.getApplication());
        for (String aId : aPlatform.getPluginIds()) {
            aPlatform.getPlugin(aId).pluginDestory();
            aPlatform.removePlugin(aId);
        }
        for (String aId : aPlatform.getAuthIds())
            aPlatform.removeAuth(aId);
        // setShare takes a type only once, and nothing removes it.
        try {
            Field aShares = MOPlatform.class.getDeclaredField("mShares");
            aShares.setAccessible(true);
            ((Map<?, ?>) aShares.get(aPlatform)).clear();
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
