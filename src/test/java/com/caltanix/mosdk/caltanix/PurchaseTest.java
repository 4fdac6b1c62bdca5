/*
 * Starts the SDK with the Google Plugin against StandInServer. TestSdk.recordTrades collects each
 * trade callback as "<callback> <detail>", so a whole flow can be compared as one list. The first
 * test reads products from the server and checks the failure code while the server is down. The
 * second buys a product before sign-in, with a null product, and unpaid and paid, following the
 * order id through billing start, end and consume.
 */
package com.caltanix.mosdk.caltanix;

import android.app.Activity;

import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.TestSdk;
import com.caltanix.mosdk.google.Plugin;
import com.caltanix.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Products and purchases through MOPlatform, the account plugin and the Google Play stand-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @Test
    public void productsComeFromTheServerAndFailWhileItIsDown() throws InterruptedException {
        StandInServer.start();
        Activity aGame = TestSdk.startSdk(Plugin.class.getName()).get();
        MOPlatform aPlatform = MOPlatform.instance();
        List<String> aTrades = TestSdk.recordTrades();
        aPlatform.requestProducts(aGame);
        assertTrue(TestSdk.await(() -> aTrades.size() == 1));
        // The success entry lists the product ids from the server, separated by commas.
        assertEquals("requestProductsSuccess com.norretro.lzcen.gem60,com.norretro.lzcen.gem330", aTrades.get(0));

        StandInServer.stop();
        try {
            aPlatform.requestProducts(aGame);
            assertTrue(TestSdk.await(() -> aTrades.size() == 2));
        } finally {
            StandInServer.start();
        }
        // This is the failure code the test expects while the server is down.
        assertEquals("requestProductsFailure 300101", aTrades.get(1));
    }

    @Test
    public void aPurchaseIsUnpaidUntilTheStoreIsPaidThenTheOrderCompletesAndIsConsumed() throws InterruptedException {
        StandInServer.start();
        // Starts with "mosdk_gppackage_thirdpay_enable" set to "N" in the config.
        Activity aGame = TestSdk.startSdk(Plugin.class.getName(), "mosdk_gppackage_thirdpay_enable", "N").get();
        MOPlatform aPlatform = MOPlatform.instance();
        List<String> aTrades = TestSdk.recordTrades();
        MOProduct aProduct = new MOProduct("com.norretro.lzcen.gem60", "gp", "en", "60 Gems", "", "0.99", "USD", "$",
                990000L, "1001");
        // No one has signed in yet.
        aPlatform.buyProduct(aGame, aProduct, null);
        // The failure arrives synchronously, so it is checked without await.
        assertEquals(Arrays.asList("buyProductFailure 100102"), aTrades);
        aTrades.clear();
        TestSdk.loginGuest();
        aPlatform.buyProduct(aGame, null, null);
        aPlatform.buyProduct(aGame, aProduct, null);
        aPlatform.buyProduct(aGame, aProduct, null);
        // Three calls produce four entries, some from worker threads, so the test waits for all of
        // them and then compares them in order.
        assertTrue(TestSdk.await(() -> aTrades.size() == 4));
        // The order id is the second space-separated word of the billing-start entry.
        String aOrder = aTrades.get(2).split(" ")[1];
        assertEquals(Arrays.asList("buyProductFailure 300100", "buyProductFailure 300103",
                "event.platform.billing.start " + aOrder, "buyProductFailure 300102"), aTrades);

        aTrades.clear();
        // After payNextPurchase, one buy yields start, success, end and consume, each end and
        // consume carrying the same order id.
        Plugin.payNextPurchase();
        aPlatform.buyProduct(aGame, aProduct, null);
        assertTrue(TestSdk.await(() -> aTrades.size() == 4));
        aOrder = aTrades.get(0).split(" ")[1];
        assertEquals(Arrays.asList("event.platform.billing.start " + aOrder, "buyProductSuccess com.norretro.lzcen.gem60",
                "event.platform.billing.end " + aOrder, "consumeSuccess " + aOrder), aTrades);
    }
}
