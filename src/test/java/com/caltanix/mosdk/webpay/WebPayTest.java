/*
 * Tests web pay under Robolectric with the google Plugin started. buyProduct opens a pay-style
 * chooser dialog, and the style picked decides what follows: a WebViewActivity page, the store
 * purchase or an external pay app. showPaymentList is checked on its own. TestSdk.recordTrades
 * gives a list that fills with trade callbacks and billing events as strings, which the tests
 * compare in order. The helpers styles and pick read the chooser's ListView rows through the tag
 * of each row's button, and payApp waits for the game activity's next start.
 */
package com.caltanix.mosdk.webpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltanix.mosdk.MOBillingType;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.R;
import com.caltanix.mosdk.TestSdk;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pay: the pay-style chooser that buyProduct opens, the payment page, the external pay app and the payment list. */
@RunWith(RobolectricTestRunner.class)
public class WebPayTest {
    /**
     * The product bought in each test; its 990000L price is 0.99 in millionths, the same scale as
     * 4500000 for 4.50 in the bridge call below.
     */
    private static final MOProduct GEM60 = new MOProduct("com.norretro.lzcen.gem60", "gp", "en", "60 Gems", "", "0.99",
            "USD", "$", 990000L, "1001");
    /**
     * Package of the external pay app; both the install prompt's market link and the faked install
     * use it.
     */
    private static final String APP = "com.norretro.lzcen.gppay";
    private static final String GOOGLE = com.caltanix.mosdk.google.Plugin.class.getName();

    @Test
    public void theChooserListsTheConfiguredStylesAndCloses() throws InterruptedException {
        // The extra key and value set the chooser's style list, which the test expects back in the
        // same order.
        Activity aGame = TestSdk.startSdk(GOOGLE, "mosdk_gppackage_thirdpay_options", "gp,mol,others").get();
        MOPlatform aPlatform = MOPlatform.instance();
        TestSdk.recordTrades();
        aPlatform.buyProduct(aGame, GEM60, null);
        // The chooser is shown through posted work, so the main looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog aForm = ShadowDialog.getLatestDialog();
        assertTrue(aForm.isShowing());
        assertEquals(aPlatform.getValue("mosdk_gppackage_thirdpay_form_title"),
                ((TextView) aForm.findViewById(R.id.mosdk_webpay_select_pay_style_form_title)).getText().toString());
        assertEquals(Arrays.asList("gp", "mol", "others"), styles(aForm));
        aForm.findViewById(R.id.mosdk_webpay_select_pay_style_form_colse_btn).performClick();
        assertFalse(aForm.isShowing());
    }

    @Test
    public void aWebStyleOpensThePaymentPageWhoseBridgeEndsTheBilling() throws InterruptedException {
        // Without the options override, the default list must include paypal, or pick fails when
        // indexOf returns -1.
        Activity aGame = TestSdk.startSdk(GOOGLE).get();
        MOPlatform aPlatform = MOPlatform.instance();
        List<String> aTrades = TestSdk.recordTrades();
        HashMap<String, String> aParams = new HashMap<>();
        aParams.put("server", "s1");
        aParams.put("role", "r1");
        aPlatform.buyProduct(aGame, GEM60, aParams);
        pick("paypal");
        Intent aIntent = shadowOf(aGame).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), aIntent.getComponent().getClassName());
        // The server and role params come back as the gameServer and gameRole extras, and the
        // picked style comes back as channel.
        assertEquals(Arrays.asList("10001", "en", "r1", "s1", "paypal"), Arrays.asList(aIntent.getStringExtra("moappid"),
                aIntent.getStringExtra("language"), aIntent.getStringExtra("gameRole"),
                aIntent.getStringExtra("gameServer"), aIntent.getStringExtra("channel")));

        // setup() runs the page's lifecycle so that it loads its address into the WebView.
        WebViewActivity aPage = Robolectric.buildActivity(WebViewActivity.class, aIntent).setup().get();
        WebView aView = aPage.findViewById(R.id.mosdk_webpay_id_webview);
        // The loaded address ends with the role, server and channel as lowercase query names, in
        // that order.
        assertTrue(shadowOf(aView).getLastLoadedUrl().endsWith("gamerole=r1&gameserver=s1&channel=paypal"));
        // The page's script reaches Java through the interface registered as androidwebview; the
        // test calls it directly, as the page would.
        WebViewActivity.JS_attached_class aBridge =
                (WebViewActivity.JS_attached_class) shadowOf(aView).getJavascriptInterface("androidwebview");
        // Reports the product chosen on the page; the 4500000 price is 4.50 in millionths.
        aBridge.selectedProduct("1001", "lzcen.mol.gem60", "9", "1", "60 Gems", "", "4.50", "MYR", "RM", "4500000");
        // A non-zero code such as 1 records no trade; code 0 ends the billing with the order id
        // from the last argument, here W1.
        aBridge.responseCallback(1, "cancelled", "lzcen.mol.gem60", "paypal", "");
        assertTrue(aTrades.isEmpty());
        aBridge.responseCallback(0, "ok", "lzcen.mol.gem60", "paypal", "W1");
        assertEquals(Collections.singletonList("event.platform.billing.end W1"), aTrades);
        aPage.findViewById(R.id.mosdk_webpay_id_btn_close).performClick();
        assertTrue(aPage.isFinishing());
    }

    @Test
    public void gpLeadsIntoTheStorePurchase() throws InterruptedException {
        StandInServer.start();
        Activity aGame = TestSdk.startSdk(GOOGLE).get();
        MOPlatform aPlatform = MOPlatform.instance();
        TestSdk.loginGuest();
        List<String> aTrades = TestSdk.recordTrades();
        aPlatform.buyProduct(aGame, GEM60, null);
        pick("gp");
        // The store path starts its billing and then reports failure code 300102, which the test
        // checks once both entries arrive.
        assertTrue(TestSdk.await(() -> aTrades.size() == 2));
        assertTrue(aTrades.get(0).startsWith("event.platform.billing.start "));
        assertEquals("buyProductFailure 300102", aTrades.get(1));
    }

    @Test
    public void gpextraAsksToInstallThePayAppThenPaysThroughItOnceInstalled() throws InterruptedException {
        StandInServer.start();
        Application aApp = RuntimeEnvironment.getApplication();
        Activity aGame = TestSdk.startSdk(GOOGLE).get();
        MOPlatform aPlatform = MOPlatform.instance();
        TestSdk.loginGuest();
        List<String> aTrades = TestSdk.recordTrades();
        aPlatform.buyProduct(aGame, GEM60, null);
        pick("gpextra");
        // The pay app is not installed yet, so picking gpextra shows a prompt whose positive
        // button opens the app's store page.
        AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(aDialog.isShowing());
        aDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posts before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + APP, shadowOf(aGame).getNextStartedActivity().getDataString());

        PackageInfo aInfo = new PackageInfo();
        aInfo.packageName = APP;
        // The package is both added to the package manager and announced with ACTION_PACKAGE_ADDED
        // before the pay app's start is awaited.
        shadowOf(aApp.getPackageManager()).installPackage(aInfo);
        aGame.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP)));
        Intent aPay = payApp(aGame);
        assertEquals("sdkvendor10001://sdkvendor.gp.extra.pay.example:9261/activity", aPay.getDataString());
        // The SkuSuffix extra matches the last dot-separated part of GEM60's identifier.
        assertEquals("gem60", aPay.getStringExtra("mosdk_gp_extral_pay_SkuSuffix"));
        String aOrder = aPay.getStringExtra("mosdk_gp_extral_pay_customOrderId");
        // The result echoes the custom order id, both as DeveloperPayload and as developerPayload
        // inside gp_json, along with an order and a signature.
        Intent aResult = new Intent().putExtra("DeveloperPayload", aOrder).putExtra("gp_order", "GPA.1")
                .putExtra("gp_json", "{\"developerPayload\":\"" + aOrder + "\"}").putExtra("gp_sign", "sig");
        // Delivered straight to the platform with request code 38484, the code this test uses for
        // the pay app's answer; success and a billing end carrying the same order id follow.
        aPlatform.onActivityResult(aGame, 38484, Activity.RESULT_OK, aResult);
        assertTrue(TestSdk.await(() -> aTrades.size() == 2));
        assertEquals("buyProductSuccess com.norretro.lzcen.gem60", aTrades.get(0));
        assertEquals("event.platform.billing.end " + aOrder, aTrades.get(1));

        // A second purchase must get a fresh order id.
        aPlatform.buyProduct(aGame, GEM60, null);
        pick("gpextra");
        assertNotEquals(aOrder, payApp(aGame).getStringExtra("mosdk_gp_extral_pay_customOrderId"));
    }

    @Test
    public void thePaymentListShowsTheWebPayButtonWhichBuysTheFirstProductOfItsType() throws InterruptedException {
        StandInServer.start();
        Activity aGame = TestSdk.startSdk(GOOGLE).get();
        MOPlatform aPlatform = MOPlatform.instance();
        TestSdk.recordTrades();
        List<String> aBought = new ArrayList<>();
        // Records the product of each webpay.start event; add returns true, so the && chain
        // records the product and then yields false.
        aPlatform.addListener(aEvent -> "event.platform.webpay.start".equals(aEvent.getName())
                && aBought.add(((MOProduct) aEvent.get("arg.product")).getIdentifier()) && false);
        aPlatform.showPaymentList(aGame, GEM60, new HashMap<String, String>());
        // Peeking waits for the start without taking it; getNextStartedActivity then takes it for
        // the build.
        assertTrue(TestSdk.await(() -> null != shadowOf(aGame).peekNextStartedActivity()));
        MOActivity aActivity = Robolectric.buildActivity(MOActivity.class, shadowOf(aGame).getNextStartedActivity()).setup().get();
        RelativeLayout aChannels = aActivity.getForm().findViewById(R.id.mosdk_id_payment_channel);
        // One channel button is expected. Clicking it buys a product other than GEM60, picked by
        // its type, and makes web pay the current billing.
        assertEquals(1, aChannels.getChildCount());
        aChannels.getChildAt(0).performClick();
        assertEquals(Collections.singletonList("lzcen.mol.gem60"), aBought);
        assertSame(aPlatform.getBilling(MOBillingType.webpay), aPlatform.getBilling());
        assertTrue(aActivity.isFinishing());
    }

    // Helpers.
    private static List<String> styles(Dialog aForm) {
        // Only rows the ListView has laid out are counted, so a style below its visible area would
        // be missing from the result.
        ListView aList = aForm.findViewById(R.id.mosdk_webpay_select_pay_style_form_content_listview);
        List<String> aStyles = new ArrayList<>();
        for (int i = 0; i < aList.getChildCount(); i++)
            aStyles.add((String) aList.getChildAt(i).findViewById(R.id.mosdk_webpay_select_pay_style_listview_cell_btn).getTag());
        return aStyles;
    }

    /** Taps the chooser's button of the style. */
    private static void pick(String aStyle) {
        // The first idle lets the chooser show; the second runs what the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog aForm = ShadowDialog.getLatestDialog();
        ListView aList = aForm.findViewById(R.id.mosdk_webpay_select_pay_style_form_content_listview);
        // A style absent from the list gives index -1; getChildAt then returns null and the lookup
        // throws NullPointerException.
        aList.getChildAt(styles(aForm).indexOf(aStyle)).findViewById(R.id.mosdk_webpay_select_pay_style_listview_cell_btn)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pay app's start, once the order is created on the server. */
    private static Intent payApp(Activity aGame) throws InterruptedException {
        // Peeks so the wait does not consume the intent that the next line returns.
        assertTrue(TestSdk.await(() -> null != shadowOf(aGame).peekNextStartedActivity()));
        return shadowOf(aGame).getNextStartedActivity();
    }
}
