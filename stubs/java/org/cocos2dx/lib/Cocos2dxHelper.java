// Stands in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxHelper (the game engine's Java side, with the
// game's C++ bridge calls), which can't be had here. There is no C++: the stand-in plays the engine.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import proj.unions.cppmanager.CPPManager;

/**
 * The engine's Java helper. init starts the engine for the activity: with no native engine to
 * load, it records the activity, and the engine's bridge announces itself to Java as the C++ one
 * does once started (Third_ThirdPlatformManager_Has_Created_C2J). The entry points of C++ are
 * sendMsgToJava (a message, to CPPManager.recv) and getResultFromJava (a query, to
 * CPPManager.returnResultToCPP); what Java sends to C++ is logged and kept in order (getSent).
 */
public class Cocos2dxHelper {
    private static final String TAG = "cocos2d-x";
    private static final List<String[]> sSent = new CopyOnWriteArrayList<String[]>();
    private static Activity sActivity = null;

    /**
     * Only records the activity. Cocos2d-x's init also sets up the asset manager, music and sound
     * effects.
     */
    public static void init(Activity activity) {
        sActivity = activity;
        Log.d(TAG, "engine stand-in started in " + activity.getClass().getName());
        sendMsgToJava("Third_ThirdPlatformManager_Has_Created_C2J", "", "");
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /** C++ sends a message to Java: type, text parameter and JSON text ("" for none). */
    public static void sendMsgToJava(String eventType, String eventParam, String eventJson) {
        Log.d(TAG, "C++ -> Java: " + eventType + " " + eventParam + " " + eventJson);
        try {
            CPPManager.getInstance().recv(eventType, eventParam, new JSONObject(eventJson.isEmpty() ? "{}" : eventJson));
        } catch (JSONException e) {
            Log.d(TAG, "not JSON: " + eventJson);
        }
    }

    /** C++ asks Java for a value. */
    public static String getResultFromJava(String eventType, String eventParam, String eventJson) {
        return CPPManager.getInstance().returnResultToCPP(eventType, eventParam, eventJson);
    }

    public static void sendMsgToCPlusPlus(String eventType, String eventParam, String eventJson) {
        Log.d(TAG, "Java -> C++: " + eventType + " " + eventParam + " " + eventJson);
        sSent.add(new String[]{eventType, eventParam, eventJson});
    }

    /** Java asks C++ for a value: the engine here has none to give. */
    public static String getResultFromCPP(String eventType, String eventParam, String eventJson) {
        return "";
    }

    /** The messages sent to C++ so far: type, parameter, JSON text. */
    public static List<String[]> getSent() {
        return sSent;
    }
}
