package com.caltanix.mosdk.bugly;

import com.caltanix.mosdk.TestSdk;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void startsTheCrashReportWhenConfigured() {
        TestSdk.useConfig();
        assertTrue(new Plugin().pluginInit(RuntimeEnvironment.getApplication()));
        // CrashReport exposes the app id it was started with through getAppID.
        assertEquals("5e1a9b27c4", CrashReport.getAppID());
    }

    @Test
    public void initSucceedsWithoutAnAppIdAndFailsWithoutAKey() {
        TestSdk.useConfig("mosdk_bugly_app_id", null);
        assertTrue(new Plugin().pluginInit(RuntimeEnvironment.getApplication()));
        TestSdk.useConfig("mosdk_bugly_app_key", null);
        assertFalse(new Plugin().pluginInit(RuntimeEnvironment.getApplication()));
    }
}
