package com.caltanix.mosdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.caltanix.mosdk.caltanix.Defaults;
import com.caltanix.mosdk.sc.MOClient;
import com.caltanix.mosdk.ui.MOActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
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
     * The SDK's start as MOPlatformALC runs it (MOPlatform.init(client, progress)), after stopping and
     * forgetting the plugins and auths of earlier tests, with the configuration's values replaced.
     */
    public static MOPlatform startSdk(String... aPairs) {
        MOPlatform aPlatform = initApplication();
        removePlugins();
        for (String aId : aPlatform.getAuthIds())
            aPlatform.removeAuth(aId);
        MOProgress aProgress = new MOProgress();
        if (!aPlatform.init(useConfig(aPairs), aProgress))
            throw new AssertionError(aProgress.getDesc());
        return aPlatform;
    }

    /** Signs a guest in through the account screens (sign-in, more options, guest) against the stand-in server. */
    public static MOUser loginGuest() {
        Application aApp = RuntimeEnvironment.getApplication();
        final MOPlatform aPlatform = MOPlatform.instance();
        Defaults.setTermsAgreed(aApp, true);
        aPlatform.setLoginListener(new MOLoginListener() {
            public void loginSuccess(MOUser aUser) {
            }

            public void loginFailure(MOError aError) {
            }

            public void loginCancelled() {
            }
        });
        aPlatform.login(aApp);
        MOActivity aActivity = Robolectric.buildActivity(MOActivity.class, shadowOf(aApp).getNextStartedActivity()).setup().get();
        aActivity.getForm().findViewById(R.id.mosdk_id_more).performClick();
        aActivity.getForm().findViewById(R.id.mosdk_id_guest).performClick();
        await(() -> aPlatform.getUser() != null);
        return aPlatform.getUser();
    }

    /**
     * Sets the game's trade listener and watches the billing events; each call is recorded as
     * "name detail": the products' ids, the error code, the bought product's id, the order id.
     */
    public static List<String> recordTrades() {
        final List<String> aCalls = new ArrayList<>();
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.setTradeListener(new MOTradeListener() {
            public void requestProductsSuccess(MOProduct[] aProducts) {
                StringBuilder aIds = new StringBuilder();
                for (MOProduct aProduct : aProducts)
                    aIds.append(aIds.length() > 0 ? "," : "").append(aProduct.getIdentifier());
                aCalls.add("requestProductsSuccess " + aIds);
            }

            public void requestProductsFailure(MOError aError) {
                aCalls.add("requestProductsFailure " + aError.getCode());
            }

            public void buyProductSuccess(Map<String, Object> aArgs) {
                aCalls.add("buyProductSuccess " + ((MOProduct) aArgs.get("arg.product")).getIdentifier());
            }

            public void buyProductFailure(MOError aError) {
                aCalls.add("buyProductFailure " + aError.getCode());
            }

            public void consumeSuccess(Map<String, Object> aArgs) {
                aCalls.add("consumeSuccess " + aArgs.get("arg.order"));
            }

            public void consumeFailure(MOError aError) {
                aCalls.add("consumeFailure " + aError.getCode());
            }
        });
        aPlatform.addListener(aEvent -> {
            if (aEvent.getName().matches("event\\.platform\\.billing\\.(start|end)"))
                aCalls.add(aEvent.getName() + " " + aEvent.get("arg.order"));
            return false;
        });
        return aCalls;
    }

    /** The game's screen that calls the SDK (not the main activity, whose creation would start the SDK). */
    public static class Game extends Activity {
    }

    public static Activity game() {
        return Robolectric.buildActivity(Game.class).setup().get();
    }

    /** Runs the main looper until the condition holds (worker threads talk to the server), 5 s at most. */
    public static void await(BooleanSupplier aCondition) {
        for (int i = 0; i < 250 && !aCondition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException aError) {
                throw new AssertionError(aError);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(aCondition.getAsBoolean());
    }

    /** Stops and forgets the plugins that earlier tests loaded into the shared platform. */
    public static void removePlugins() {
        MOPlatform aPlatform = MOPlatform.instance();
        for (String aId : aPlatform.getPluginIds()) {
            aPlatform.getPlugin(aId).pluginDestory();
            aPlatform.removePlugin(aId);
        }
    }
}
