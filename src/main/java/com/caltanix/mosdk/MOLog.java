/*
 * Static helpers over android.util.Log at info or error level.
 */
package com.caltanix.mosdk;

import android.util.Log;

/**
 * The SDK's logger: printf-style messages under the tag "mosdk".
 */
public class MOLog {
    public static final String TAG = "mosdk";

    public static void info(String aMessage) {
        // String.valueOf logs a null message as "null" instead of failing.
        Log.i(TAG, String.valueOf(aMessage));
    }

    public static void info(String aFormat, Object... aArgs) {
        // The format is applied eagerly, even when info logging is filtered out.
        Log.i(TAG, String.format(aFormat, aArgs));
    }

    public static void error(String aMessage) {
        Log.e(TAG, String.valueOf(aMessage));
    }
}
