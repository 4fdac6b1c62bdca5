package com.caltanix.mosdk.caltanix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the account plugin keeps on the device, in one preferences file ("mosdk_caltanix"): the stored
 * users (lines separated by "\n", fields by "\t", as Plugin.saveUsers writes them), the id of the last
 * user, the app's info and whether the terms were agreed. A null context reads as empty and writes nothing.
 */
public class Defaults {
    private static final String PREFS = "mosdk_caltanix";

    private static final String KEY_USERS = "users";
    private static final String KEY_LAST = "user.last";
    private static final String KEY_APP_NAME = "app.name";
    private static final String KEY_APP_KEY = "app.key";
    private static final String KEY_KEY = "key";
    private static final String KEY_URL = "url";
    private static final String KEY_FLAGS = "flags";
    private static final String KEY_TERMS = "terms.agreed";

    private static SharedPreferences prefs(Context aContext) {
        // A null context gives null, which every reader turns into its default and every writer
        // skips.
        return null == aContext ? null : aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Plugin.loadUsers calls it before reading the stored users; there is no older storage format to convert.
     */
    public static void convert(Context aContext) {
    }

    public static String getUserList(Context aContext) {
        SharedPreferences aPrefs = prefs(aContext);
        // Returned as stored; the caller splits the lines and fields.
        return null == aPrefs ? "" : aPrefs.getString(KEY_USERS, "");
    }

    public static void setUserList(Context aContext, String aList) {
        SharedPreferences aPrefs = prefs(aContext);
        if (null != aPrefs) {
            // null is stored as "", so no reader gets null back. commit writes before returning,
            // so a read right after sees the value.
            aPrefs.edit().putString(KEY_USERS, null == aList ? "" : aList).commit();
        }
    }

    /**
     * The id of the last user, "" when none.
     */
    public static String getLastUser(Context aContext) {
        SharedPreferences aPrefs = prefs(aContext);
        return null == aPrefs ? "" : aPrefs.getString(KEY_LAST, "");
    }

    public static void setLastUser(Context aContext, String aUID) {
        SharedPreferences aPrefs = prefs(aContext);
        if (null != aPrefs) {
            aPrefs.edit().putString(KEY_LAST, null == aUID ? "" : aUID).commit();
        }
    }

    /**
     * Forgets the stored users and the last user.
     */
    public static void clearUserList(Context aContext) {
        SharedPreferences aPrefs = prefs(aContext);
        if (null != aPrefs) {
            // One commit, so the users and the last user are removed together.
            aPrefs.edit().remove(KEY_USERS).remove(KEY_LAST).commit();
        }
    }

    public static void setAppInfo(Context aContext, String aAppName, String aAppKey, String aKey, String aURL,
                                  int aFlags) {
        SharedPreferences aPrefs = prefs(aContext);
        if (null != aPrefs) {
            // All five fields go in one commit; null strings are stored as "".
            aPrefs.edit().
                    putString(KEY_APP_NAME, null == aAppName ? "" : aAppName).
                    putString(KEY_APP_KEY, null == aAppKey ? "" : aAppKey).
                    putString(KEY_KEY, null == aKey ? "" : aKey).
                    putString(KEY_URL, null == aURL ? "" : aURL).
                    putInt(KEY_FLAGS, aFlags).
                    commit();
        }
    }

    public static boolean getTermsAgreed(Context aContext) {
        SharedPreferences aPrefs = prefs(aContext);
        // False until setTermsAgreed has been called, and always false with a null context.
        return null != aPrefs && aPrefs.getBoolean(KEY_TERMS, false);
    }

    public static void setTermsAgreed(Context aContext, boolean aAgreed) {
        SharedPreferences aPrefs = prefs(aContext);
        if (null != aPrefs) {
            aPrefs.edit().putBoolean(KEY_TERMS, aAgreed).commit();
        }
    }
}
