/*
 * Checks that the AppsFlyer plugin starts tracking from the test config, and that a billing-end
 * event sent through MOPlatform ends up as an af_purchase request carrying the product id. The SDK
 * keeps requests it cannot send as files, so awaitCachedRequest polls that cache directory until
 * one holds the text. A second test removes the key from the config and expects init to fail.
 */
package com.caltanix.mosdk.appsflyer;

import com.appsflyer.AppsFlyerProperties;
import com.caltanix.mosdk.MOEvent;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void startsTrackingWhenConfiguredAndSendsAfPurchaseOnBillingEnd() throws Exception {
        // Called with no arguments, the config carries the key that the next assertion expects to
        // find in AppsFlyerProperties.
        TestSdk.useConfig();
        Plugin aPlugin = new Plugin();
        assertTrue(aPlugin.pluginInit(RuntimeEnvironment.getApplication()));
        assertEquals("Lz4QeR8tVw2nXc6Y", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

        MOEvent aEvent = new MOEvent(this, "event.platform.billing.end");
        aEvent.put("arg.channel", "gp");
        // The product id "gem_60" is the value the cached request must show as af_content_id.
        aEvent.put("arg.product", new MOProduct("gem_60", "gp", "en", "60 gems", "", "$0.99", "USD", "$", 990000L, "1"));
        aEvent.put("arg.context", RuntimeEnvironment.getApplication());
        MOPlatform.instance().trigger(aEvent);
        // The cache holds the JSON body inside a string, so the expected text has
        // backslash-escaped quotes. The check runs after pluginDestory, so the event must already
        // have reached the SDK.
        aPlugin.pluginDestory();
        // The SDK can't reach its servers here, so it keeps the event in its request cache.
        assertTrue(awaitCachedRequest("af_purchase").contains("\\\"af_content_id\\\":\\\"gem_60\\\""));
    }

    @Test
    public void anAppIdWithoutAKeyFailsInit() {
        // Only the key is removed, so the app id stays configured.
        TestSdk.useConfig("mosdk_appsflyer_app_key", null);
        assertFalse(new Plugin().pluginInit(RuntimeEnvironment.getApplication()));
    }

    /**
     * Polls the files under AFRequestCache and returns the content of a file that contains aText.
     * If several match, the last one read wins. If none match before TestSdk.await gives up, its
     * result is ignored and "" comes back, which makes the caller's contains check fail.
     */
    private static String awaitCachedRequest(String aText) throws InterruptedException {
        final File aDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AFRequestCache");
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        final String[] aFound = {""};
        TestSdk.await(() -> {
            File[] aFiles = aDir.listFiles();
            // listFiles returns null while the directory does not exist yet, which counts as no
            // files.
            for (File aFile : aFiles == null ? new File[0] : aFiles) {
                try {
                    String aData = new String(Files.readAllBytes(aFile.toPath()), "UTF-8");
                    if (aData.contains(aText))
                        aFound[0] = aData;
                } catch (IOException aError) {
                    // the SDK is still writing it
                }
            }
            return !aFound[0].isEmpty();
        }, 10000);
        return aFound[0];
    }
}
