package com.caltanix.mosdk.sc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The app's configuration (the string resources named mosdk_*) and the client of the ad service
 * at mosdk_aas_link.
 */
public class MOClient {
    private final Context mContext;

    public MOClient(Context aContext) {
        // Holds the application context so that the client does not keep an activity alive.
        mContext = aContext.getApplicationContext();
    }

    public String getValue(String aName) {
        return MOUtil.getLocalizedString(mContext, aName);
    }

    /**
     * The numeric app id, mosdk_app_name; 0 when it is missing or not a number.
     */
    public long getApp() {
        String aStr = getValue("mosdk_app_name");
        try {
            // Surrounding spaces are trimmed, so " 1001 " gives 1001 and "abc" gives 0.
            return aStr == null ? 0 : Long.parseLong(aStr.trim());
        } catch (NumberFormatException aError) {
            return 0;
        }
    }

    /**
     * Asks the ad service for the ad named aName at the given size; blocking. POSTs app, name, m,
     * w, h and locale; the reply is {"r":0,"d":"","ad":{"image","digest","link","desc","bg"}}.
     * Null when there is no ad or the service can't be reached.
     */
    public static MOAdInfo adInfo(Activity aActivity, String aName, int aModifiers, int aWidth, int aHeight) {
        String aLink = MOUtil.getLocalizedString(aActivity, "mosdk_aas_link");
        // With no configured link there is no ad and no request is made.
        if (aLink == null || aLink.isEmpty())
            return null;
        MOPlatform aPlatform = MOPlatform.instance();
        // app is the raw mosdk_app_name text, not the number from getApp.
        String aBody = "app=" + MOUtil.encodeURL(aPlatform.getValue("mosdk_app_name"))
                + "&name=" + MOUtil.encodeURL(aName)
                + "&m=" + aModifiers + "&w=" + aWidth + "&h=" + aHeight
                + "&locale=" + MOUtil.encodeURL(aPlatform.getLocale());
        try {
            URL aURL = new URL(aLink);
            // URL gives -1 when no port is written, so the scheme's default is used: 443 for
            // https, 80 for http.
            int aPort = aURL.getPort() < 0 ? aURL.getDefaultPort() : aURL.getPort();
            // Only "https" selects a secure connection. Just the path is passed, so a query
            // written in mosdk_aas_link is not sent.
            String aData = MOUtil.http_request("POST", "https".equals(aURL.getProtocol()), aURL.getHost(), aPort,
                    aURL.getPath(), "", aBody);
            if (aData == null || aData.isEmpty())
                return null;
            JSONObject aJSON = new JSONObject(aData);
            // A non-zero "r" or a missing "ad" is logged with the service's message "d" and gives
            // null.
            if (aJSON.getInt("r") != 0 || !aJSON.has("ad")) {
                MOLog.info("MOClient.adInfo: " + aName + " - " + aJSON.optString("d"));
                return null;
            }
            JSONObject aAd = aJSON.getJSONObject("ad");
            // An unknown "bg" colour makes parseColor throw IllegalArgumentException, which is
            // caught below. A missing "bg" means black.
            return new MOAdInfo(aAd.getString("image"), aAd.getString("digest"), aAd.getString("link"),
                    aAd.optString("desc"), Color.parseColor(aAd.optString("bg", "#000000")));
        } catch (MalformedURLException | JSONException | IllegalArgumentException aError) {
            MOLog.info("MOClient.adInfo: " + aName + " - " + aError);
            return null;
        }
    }
}
