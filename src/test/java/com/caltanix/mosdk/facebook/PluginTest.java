/*
 * Covers the Facebook plugin. Its login button on LoginForm starts an activity for a result: a
 * cancelled answer changes nothing, and an OK answer with a token and user id signs in a quick
 * account. A share through MOPlatform starts a "share" activity whose three possible answers map
 * to the success, cancel and error callbacks of the Share listener. The last test checks that
 * AppEventsLogger records the launch's resume and pause and each ended purchase, with the value
 * converted to USD.
 */
package com.caltanix.mosdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOShareType;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.R;
import com.caltanix.mosdk.TestSdk;
import com.caltanix.mosdk.caltanix.Defaults;
import com.caltanix.mosdk.caltanix.ui.LoginForm;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.stub.StandInServer;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proj.unions.game.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void theLoginFormsFacebookButtonSignsInAQuickAccountAndACancelledLoginStaysOnTheForm() throws InterruptedException {
        StandInServer.start();
        Activity aGame = TestSdk.startSdk(Plugin.class.getName()).get();
        MOPlatform aPlatform = MOPlatform.instance();
        // With terms agreed, login opens LoginForm directly.
        Defaults.setTermsAgreed(aGame, true);
        final List<Object> aHeard = new ArrayList<Object>();
        // The proxy records each callback's name followed by its arguments, so entry 0 is the
        // method and entry 1 the user.
        aPlatform.setLoginListener((MOLoginListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MOLoginListener.class}, (aProxy, aMethod, aArgs) -> {
                    aHeard.add(aMethod.getName());
                    aHeard.addAll(Arrays.asList(aArgs));
                    return null;
                }));
        aPlatform.login(aGame);
        MOActivity aLogin = Robolectric.buildActivity(MOActivity.class, shadowOf(aGame).getNextStartedActivity()).setup().get();
        assertTrue(aLogin.getForm() instanceof LoginForm);
        // Facebook is the only auth: the second auth button shows the first one.
        ImageButton aFacebook = aLogin.getForm().findViewById(R.id.mosdk_id_auth1);
        // The button's drawable was created from the Facebook icon resource.
        assertEquals(R.drawable.mosdk_facebook_icon_48, shadowOf(aFacebook.getDrawable()).getCreatedFromResId());

        // The click starts an activity for a result with action "login" instead of signing in
        // directly.
        aFacebook.performClick();
        ShadowActivity.IntentForResult aAsked = shadowOf(aLogin).getNextStartedActivityForResult();
        assertEquals("login", aAsked.intent.getStringExtra("action"));
        // A cancelled answer calls no listener method and leaves the login form open.
        shadowOf(aLogin).receiveResult(aAsked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(aHeard.isEmpty());
        assertFalse(aLogin.isFinishing());

        aFacebook.performClick();
        aAsked = shadowOf(aLogin).getNextStartedActivityForResult();
        // An OK answer with the token and user id extras leads to a sign-in whose callback comes
        // later, hence the await.
        shadowOf(aLogin).receiveResult(aAsked.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fbt-7").putExtra("user_id", "fb7"));
        assertTrue(TestSdk.await(() -> !aHeard.isEmpty()));
        assertEquals("loginSuccess", aHeard.get(0));
        MOUser aUser = (MOUser) aHeard.get(1);
        assertTrue(aUser.isQuickAccount());
        assertEquals("fb7", aUser.getFacebookID());
        assertSame(aUser, aPlatform.getUser());
        // A successful sign-in finishes the login activity.
        assertTrue(aLogin.isFinishing());
    }

    @Test
    public void aShareGoesToTheFacebookAppAndItsAnswerReachesTheListener() {
        Activity aGame = TestSdk.startSdk(Plugin.class.getName()).get();
        MOPlatform aPlatform = MOPlatform.instance();
        final List<String> aHeard = new ArrayList<String>();
        ((Share) aPlatform.getShare(MOShareType.Facebook)).setFacebookSnsListener((MOFacebookListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MOFacebookListener.class}, (aProxy, aMethod, aArgs) -> {
                    aHeard.add(aMethod.getName());
                    return null;
                }));
        // The url in the bundle is passed on as the intent's "link" extra.
        Bundle aInfo = new Bundle();
        aInfo.putString("title", "lzcen");
        aInfo.putString("url", "http://sns.vendor.example/page/lzcen");
        // Answers pair with aCodes by index: OK with post_id leads to success, cancelled with a
        // null intent to cancel, and OK with an error extra to error.
        Intent[] aAnswers = {new Intent().putExtra("post_id", "p1"), null, new Intent().putExtra("error", "denied")};
        int[] aCodes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK};
        for (int i = 0; i < aAnswers.length; i++) {
            aPlatform.share(aGame, MOShareType.Facebook, aInfo);
            ShadowActivity.IntentForResult aAsked = shadowOf(aGame).getNextStartedActivityForResult();
            assertEquals("share", aAsked.intent.getStringExtra("action"));
            assertEquals("http://sns.vendor.example/page/lzcen", aAsked.intent.getStringExtra("link"));
            // Each answer goes back through MOPlatform with the request code of the activity it
            // started.
            aPlatform.onActivityResult(aGame, aAsked.requestCode, aCodes[i], aAnswers[i]);
        }
        assertEquals(Arrays.asList("onShareSuccess", "onShareCancel", "onShareError"), aHeard);
    }

    @Test
    public void theLaunchsResumeAndPauseAndEndedPurchasesAreLogged() throws InterruptedException {
        // The logged-events list is cleared first, so only this test's events count.
        List<String> aLogged = AppEventsLogger.getLoggedEvents();
        aLogged.clear();
        // The launch's first resume is activated.
        ActivityController<MainActivity> aMain = TestSdk.startGame(true).pause();
        // A "mycard" product is logged in USD at 0.032 per micro.
        for (MOProduct aProduct : new MOProduct[]{
                new MOProduct("gem_60", "gp", "en", "60 gems", "", "$2.50", "USD", "$", 2500000L, "1"),
                new MOProduct("gem_60", "mycard", "en", "60 gems", "", "NT$40", "TWD", "NT$", 1250000L, "1")}) {
            // The event carries no arg.channel; each product's second field is "gp" or "mycard".
            MOEvent aEvent = new MOEvent(this, "event.platform.billing.end");
            aEvent.put("arg.product", aProduct);
            aEvent.put("arg.context", aMain.get());
            MOPlatform.instance().trigger(aEvent);
        }
        // For example, 2500000 micros become 2.5 USD, and 1250000 × 0.032 gives 40000.0, logged as
        // USD although the product is priced in TWD.
        assertEquals(Arrays.asList("fb_mobile_activate_app", "fb_mobile_deactivate_app",
                "fb_mobile_purchase 2.5 USD", "fb_mobile_purchase 40000.0 USD"), aLogged);
    }
}
