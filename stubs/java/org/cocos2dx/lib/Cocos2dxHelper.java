// Stands in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxHelper (the game engine's Java side), which can't be had here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

/**
 * The engine's Java helper. init starts the engine for the activity; this stand-in has no native
 * engine to load and only records the activity it runs in.
 */
public class Cocos2dxHelper {
    private static Activity sActivity = null;

    public static void init(Activity activity) {
        sActivity = activity;
        Log.d("cocos2d-x", "engine stand-in started in " + activity.getClass().getName());
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
