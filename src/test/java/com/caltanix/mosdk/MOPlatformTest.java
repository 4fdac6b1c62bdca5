/*
 * Robolectric tests of MOPlatform's shared instance: how events pass from listener to listener,
 * how slot messages reach the main looper, which plugins load, how config values are read and how
 * locales fold. The instance is the same in every test, so tests that add listeners, slots or
 * plugins remove them again.
 */
package com.caltanix.mosdk;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MOPlatformTest {
    private final MOPlatform platform = MOPlatform.instance();

    @Test
    public void theFirstListenerThatConsumesStopsTheDispatchAndOneMayRemoveItself() {
        final List<String> calls = new ArrayList<String>();
        final MOEventListener[] once = new MOEventListener[1];
        // Removes itself while being dispatched. The add always returns true for an ArrayList, so
        // && false records the call but never consumes.
        once[0] = e -> {
            platform.removeListener(once[0]);
            return calls.add("once") && false;
        };
        MOEventListener a = e -> calls.add("a") && false;
        MOEventListener b = e -> calls.add("b") && "event.test.consume".equals(e.getName());
        MOEventListener c = e -> calls.add("c");
        platform.addListener(once[0]);
        platform.addListener(a);
        platform.addListener(b);
        platform.addListener(c);
        platform.trigger(new MOEvent(this, "event.test.consume"));
        platform.trigger(new MOEvent(this, "event.test.other"));
        platform.removeListener(a);
        platform.removeListener(b);
        platform.removeListener(c);
        // Trace: on the consume event, once, a and b run, and b's true stops c. On the other
        // event, once is gone and b returns false, so a, b and c run.
        assertEquals(Arrays.asList("once", "a", "b", "a", "b", "c"), calls);
    }

    @Test
    public void slotsDeliverOnTheMainLooperAndDropAfterUnregister() throws InterruptedException {
        final List<String> got = new ArrayList<String>();
        platform.slotRegister("slot.test", (id, args) ->
                got.add(id + ":" + args.get("v") + ":" + (Looper.myLooper() == Looper.getMainLooper())));
        // Posted from another thread, the message is delivered only when the main looper idles,
        // and the handler sees that it runs on the main looper.
        Thread aWorker = new Thread(() -> platform.slotMessage("slot.test", Collections.singletonMap("v", 1)));
        aWorker.start();
        aWorker.join();
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("slot.test:1:true"), got);

        platform.slotMessage("slot.test", Collections.singletonMap("v", 2));
        // Unregistering before the looper idles drops the already posted v=2 message, and
        // slotMessage then returns false for the unknown id.
        platform.slotUnregister("slot.test");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertFalse(platform.slotMessage("slot.test", null));
    }

    @Test
    public void pluginsLoadFromTheConfig() {
        TestSdk.removePlugins();
        MOProgress aProgress = new MOProgress();
        assertTrue(platform.loadPlugins("com.caltanix.mosdk.appsflyer.Plugin;com.caltanix.mosdk.caltanix.Plugin", aProgress));
        assertEquals(Arrays.asList("com.caltanix.mosdk.appsflyer.Plugin", "com.caltanix.mosdk.caltanix.Plugin"),
                sorted(platform.getPluginIds()));
        // With no plugins configured, the account plugin and the two fixed ones start.
        TestSdk.startSdk(null);
        assertEquals(Arrays.asList("com.caltanix.mosdk.bugly.Plugin", "com.caltanix.mosdk.caltanix.Plugin",
                "com.caltanix.mosdk.webpay.Plugin"), sorted(platform.getPluginIds()));
        TestSdk.removePlugins();
    }

    @Test
    public void getBooleanTakesSixSpellingsAndGetIntFallsBack() {
        // Key and value pairs replace the app's configuration; keys not given fall through to it,
        // as mosdk_app_name does.
        TestSdk.useConfig("k.yes", "yes", "k.one", "1", "k.empty", "", "k.n", "42", "k.bad", "4x2");
        assertTrue(platform.getBoolean("k.yes", false));
        // A non-empty value outside the accepted spellings reads as false even with a true
        // default. An empty or missing value gives the default, as an unparsable or missing int
        // does.
        assertFalse(platform.getBoolean("k.one", true));
        assertTrue(platform.getBoolean("k.empty", true));
        assertTrue(platform.getBoolean("k.missing", true));
        assertEquals(42, platform.getInt("k.n", 7));
        assertEquals(7, platform.getInt("k.bad", 7));
        assertEquals(7, platform.getInt("k.missing", 7));
        assertEquals("10001", platform.getValue("mosdk_app_name"));
    }

    @Test
    public void setLocaleFoldsAliases() {
        // Each alias folds to a script or region form and also sets the JVM's default Locale. An
        // unsupported one such as fr-FR falls back to en, which leaves the default English for
        // later tests.
        platform.setLocale("zh-TW");
        assertEquals("zh-Hant", platform.getLocale());
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        platform.setLocale("ja");
        assertEquals("ja-JP", platform.getLocale());
        platform.setLocale("zh-CN");
        assertEquals("zh-Hans", platform.getLocale());
        platform.setLocale("fr-FR");
        assertEquals("en", platform.getLocale());
        assertEquals(Locale.ENGLISH, Locale.getDefault());
    }

    private static List<String> sorted(String[] aIds) {
        List<String> aList = new ArrayList<String>(Arrays.asList(aIds));
        Collections.sort(aList);
        return aList;
    }
}
