package com.caltanix.mosdk.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Bit masks kept in the app's preferences: SnsViewForm marks there which of its tabs were seen
 * (1 like, 2 share, 4 invite).
 */
public class MOFacebookCache {
    private static SharedPreferences preferences(Context aContext) {
        return aContext.getSharedPreferences("mosdk_facebook", Context.MODE_PRIVATE);
    }

    /**
     * True only when every bit of aFlag is set. For example, aCurrent 5 (1|4) with aFlag 4 gives
     * true, and with aFlag 2 gives false.
     */
    public static boolean checkRed(Context aContext, int aCurrent, int aFlag) {
        return (aCurrent & aFlag) == aFlag;
    }

    /**
     * Adds the bits of aValue to the mask kept under aKey.
     */
    public static void setCache(Context aContext, String aKey, int aValue) {
        // A mask only ever gains bits: setting 1 and then 4 leaves 5.
        preferences(aContext).edit().putInt(aKey, getCache(aContext, aKey) | aValue).apply();
    }

    public static int getCache(Context aContext, String aKey) {
        // 0 when nothing has been stored under aKey.
        return preferences(aContext).getInt(aKey, 0);
    }
}
