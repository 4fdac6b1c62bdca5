package com.caltanix.mosdk;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.caltanix.mosdk.caltanix.Defaults;
import com.caltanix.mosdk.sc.MOClient;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.stub.StandInServer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import proj.unions.game.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: hands MOPlatform a configuration and starts it per test, as the app's start does
 * (the game's Application has given MOPlatform the test's application).
 */
public final class TestSdk {
    /**
     * The class holds only static helpers.
     */
    private TestSdk() {
    }

    /** The app's configuration, with some values replaced (null removes one). */
    public static MOClient useConfig(String... aPairs) {
        final Map<String, String> aValues = new HashMap<String, String>();
        // The pairs must be even in number; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < aPairs.length; i += 2)
            aValues.put(aPairs[i], aPairs[i + 1]);
        MOClient aClient = new MOClient(RuntimeEnvironment.getApplication()) {
            @Override
            public String getValue(String aName) {
                // containsKey lets a null value override the configuration, instead of falling
                // back to it.
                return aValues.containsKey(aName) ? aValues.get(aName) : super.getValue(aName);
            }
        };
        // The client is replaced on the singleton and stays until the next useConfig.
        MOPlatform.instance().aasClient = aClient;
        return aClient;
    }

    /**
     * The SDK's start, per test, as MOPlatformALC runs it when the main activity first starts (the
     * game's Application has run MOPlatform.init(Application)): the plugins of earlier tests are
     * removed, then MOPlatform.init(client, progress) with aPlugins (class names split by ';') as
     * mosdk_plugins and the configuration's values replaced. Returns a created activity of the game.
     */
    public static ActivityController<Activity> startSdk(String aPlugins, String... aPairs) {
        // The game's activity is created before init, as the SDK starts once the main activity
        // exists.
        ActivityController<Activity> aGame = Robolectric.buildActivity(Activity.class).create();
        removePlugins();
        // copyOf pads with two nulls that are filled below; since mosdk_plugins comes last, it
        // wins over a pair with the same name in aPairs.
        String[] aConfig = Arrays.copyOf(aPairs, aPairs.length + 2);
        aConfig[aPairs.length] = "mosdk_plugins";
        aConfig[aPairs.length + 1] = aPlugins;
        MOProgress aProgress = new MOProgress();
        // A failed init throws with the progress' description.
        if (!MOPlatform.instance().init(useConfig(aConfig), aProgress))
            throw new IllegalStateException(aProgress.getDesc());
        return aGame;
    }

    /**
     * The game's start as the program runs it: the stand-in server, the plugins of earlier tests
     * removed, MainActivity created and shown; with aUntilEngine, idles until its updater has ended
     * and started the engine (at most 10 s, else fails). Returns MainActivity's controller.
     */
    public static ActivityController<MainActivity> startGame(boolean aUntilEngine) throws InterruptedException {
        StandInServer.start();
        removePlugins();
        // setup() creates, starts and resumes the activity, so its updater begins here.
        ActivityController<MainActivity> aMain = Robolectric.buildActivity(MainActivity.class).setup();
        if (aUntilEngine && !await(() -> Cocos2dxHelper.getActivity() == aMain.get(), 10000))
            throw new IllegalStateException("the engine did not start");
        return aMain;
    }

    /** Signs a guest in through the account screens (sign-in, more options, guest) against the stand-in server. */
    public static MOUser loginGuest() throws InterruptedException {
        Application aApp = RuntimeEnvironment.getApplication();
        final MOPlatform aPlatform = MOPlatform.instance();
        Defaults.setTermsAgreed(aApp, true);
        // An empty listener replaces the game's, so this login calls nothing in the game.
        aPlatform.setLoginListener(new MOLoginListener() {
            public void loginSuccess(MOUser aUser) {
            }

            public void loginFailure(MOError aError) {
            }

            public void loginCancelled() {
            }
        });
        aPlatform.login(aApp);
        // login starts an activity that Robolectric only records; the SDK's activity is built here
        // from that recorded intent.
        MOActivity aActivity = Robolectric.buildActivity(MOActivity.class, shadowOf(aApp).getNextStartedActivity()).setup().get();
        aActivity.getForm().findViewById(R.id.mosdk_id_more).performClick();
        aActivity.getForm().findViewById(R.id.mosdk_id_guest).performClick();
        // The wait uses the default 5 s.
        if (!await(() -> aPlatform.getUser() != null))
            throw new IllegalStateException("no guest login");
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
        // This listener always returns false, so it never consumes an event and the others still
        // get it.
        aPlatform.addListener(aEvent -> {
            if (aEvent.getName().matches("event\\.platform\\.billing\\.(start|end)"))
                aCalls.add(aEvent.getName() + " " + aEvent.get("arg.order"));
            return false;
        });
        return aCalls;
    }

    /**
     * Ends the plugins that earlier tests loaded into the shared platform, as the app's end does,
     * and forgets them with their auths and shares.
     */
    public static void removePlugins() {
        MOPlatform aPlatform = MOPlatform.instance();
        // The platform is ended first, as at the app's end; then each plugin is destroyed before
        // it is removed.
        aPlatform.onDestroy(RuntimeEnvironment.getApplication());
        for (String aId : aPlatform.getPluginIds()) {
            aPlatform.getPlugin(aId).pluginDestory();
            aPlatform.removePlugin(aId);
        }
        for (String aId : aPlatform.getAuthIds())
            aPlatform.removeAuth(aId);
        // setShare takes a type only once, and nothing removes it.
        try {
            // mShares is reached by name; renaming the field makes this throw
            // IllegalStateException.
            Field aShares = MOPlatform.class.getDeclaredField("mShares");
            aShares.setAccessible(true);
            ((Map<?, ?>) aShares.get(aPlatform)).clear();
        } catch (ReflectiveOperationException aError) {
            throw new IllegalStateException(aError);
        }
    }

    /** Idles the main looper until aCondition holds, at most 5 s; whether it held. */
    public static boolean await(BooleanSupplier aCondition) throws InterruptedException {
        return await(aCondition, 5000);
    }

    /** Idles the main looper until aCondition holds, at most aMillis; whether it held. */
    public static boolean await(BooleanSupplier aCondition, long aMillis) throws InterruptedException {
        // aMillis / 50 rounds are run; for example, 20000 gives 400. Below 50 ms there are no
        // rounds, and false comes back without checking.
        for (long i = 0; i < aMillis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (aCondition.getAsBoolean())
                return true;
            // Real time passes here, so work on other threads can go on between idles.
            Thread.sleep(50);
        }
        return false;
    }
}
