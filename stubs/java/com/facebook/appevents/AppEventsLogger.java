// Stands in for the Facebook Android SDK's com.facebook.appevents.AppEventsLogger.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Logs app events. The real SDK sends them to Facebook; the stand-in keeps them, oldest first, for
 * getLoggedEvents: "fb_mobile_activate_app", "fb_mobile_deactivate_app" and
 * "fb_mobile_purchase amount currency".
 */
public class AppEventsLogger {
    private static final List<String> gEvents = Collections.synchronizedList(new ArrayList<String>());

    public static void activateApp(Context aContext) {
        gEvents.add("fb_mobile_activate_app");
    }

    public static void deactivateApp(Context aContext) {
        gEvents.add("fb_mobile_deactivate_app");
    }

    public static AppEventsLogger newLogger(Context aContext) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal aAmount, Currency aCurrency) {
        gEvents.add("fb_mobile_purchase " + aAmount.toPlainString() + " " + aCurrency.getCurrencyCode());
    }

    /**
     * The SDK has no such method; this returns the live list itself.
     */
    public static List<String> getLoggedEvents() {
        return gEvents;
    }
}
