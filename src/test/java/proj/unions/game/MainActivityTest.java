/*
 * Starts the game through TestSdk.startGame(true) and checks the SDK's start from the main
 * activity. With the normal configuration, no alert shows, the sorted plugin ids list seven
 * plugins and the log holds SDK started. The BrokenConfig application replaces the plugins string
 * with a class that does not exist; an alert titled SDK then gives the reason, and the start is
 * not logged.
 */
package proj.unions.game;

import android.content.res.Resources;

import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.R;
import com.caltanix.mosdk.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import proj.unions.general.L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's start from the game's main activity: MOPlatformALC, MOClient, the plugins, the game's init listener. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The game's Application with a configuration that names a plugin class that does not exist. */
    public static class BrokenConfig extends GameApplication {
        /**
         * Built on first use and returned on every later call.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            final Resources aRes = super.getResources();
            if (mResources == null)
                mResources = new Resources(aRes.getAssets(), aRes.getDisplayMetrics(), aRes.getConfiguration()) {
                    @Override
                    public String getString(int aId) {
                        return aId == R.string.mosdk_plugins ? "com.example.NoSuchPlugin" : super.getString(aId);
                    }
                };
            return mResources;
        }
    }

    @Test
    public void theSdkStartsWithEveryConfiguredPluginWhenTheMainActivityIsCreated() throws InterruptedException {
        TestSdk.startGame(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        String[] aIds = MOPlatform.instance().getPluginIds();
        // Sorted so the check does not depend on the order getPluginIds returns.
        Arrays.sort(aIds);
        assertEquals(Arrays.asList("com.caltanix.mosdk.appsflyer.Plugin", "com.caltanix.mosdk.bugly.Plugin",
                "com.caltanix.mosdk.caltanix.Plugin", "com.caltanix.mosdk.facebook.Plugin",
                "com.caltanix.mosdk.google.Plugin", "com.caltanix.mosdk.helpshft.Plugin",
                "com.caltanix.mosdk.webpay.Plugin"), Arrays.asList(aIds));
        assertTrue(ShadowLog.getLogsForTag(L.TAG).stream().anyMatch(aItem -> "SDK started".equals(aItem.msg)));
    }

    @Test
    @Config(application = BrokenConfig.class)
    public void aBrokenConfigurationIsShownWithItsReason() throws InterruptedException {
        TestSdk.startGame(true);
        ShadowAlertDialog aDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("SDK", aDialog.getTitle());
        assertEquals("Invalid plugin: com.example.NoSuchPlugin", aDialog.getMessage());
        assertFalse(ShadowLog.getLogsForTag(L.TAG).stream().anyMatch(aItem -> "SDK started".equals(aItem.msg)));
    }
}
