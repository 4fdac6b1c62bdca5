/*
 * Turns the reply to the activity request into one FacebookActivityData per type key and hands the
 * whole map to the listener. The constructor and request parameters come from FacebookOnshareHttp;
 * only the path differs. onParseJson gets the result code and the reply's data object, and it
 * either delivers a complete map or throws.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.ui.MOActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the login host for the player's Facebook activities. The listener gets a
 * HashMap<String, FacebookActivityData> keyed by the activity's type id ("1" like, "2" share,
 * "3" invite): data is {"1":{"fblikeopen","num","max","reward":[{"title","content","num"}],"ureward":[ids]},...}.
 */
public class FacebookActivityHttp extends FacebookOnshareHttp {
    public FacebookActivityHttp(MOActivity aActivity) {
        super(aActivity, "/facebook/activity");
    }

    @Override
    protected void onParseJson(int aRet, Object aObj) throws JSONException {
        // Missing data throws the same JSONException as malformed data, so the listener never gets
        // an empty map for it.
        if (aObj == null)
            throw new JSONException("no activity data");
        JSONObject aData = (JSONObject) aObj;
        HashMap<String, FacebookActivityData> aMap = new HashMap<String, FacebookActivityData>();
        for (Iterator<String> aKeys = aData.keys(); aKeys.hasNext(); ) {
            String aKey = aKeys.next();
            // The getJSONObject, getJSONArray, getString and getInt calls throw on a missing
            // field. A single malformed activity therefore drops the whole map, and no entry
            // reaches the listener.
            JSONObject aAct = aData.getJSONObject(aKey);
            List<HashMap<String, String>> aReward = new ArrayList<HashMap<String, String>>();
            JSONArray aRows = aAct.getJSONArray("reward");
            for (int i = 0; i < aRows.length(); i++) {
                JSONObject aRow = aRows.getJSONObject(i);
                HashMap<String, String> aDetail = new HashMap<String, String>();
                aDetail.put("title", aRow.getString("title"));
                aDetail.put("content", aRow.getString("content"));
                aDetail.put("num", aRow.getString("num"));
                aReward.add(aDetail);
            }
            List<Integer> aUreward = new ArrayList<Integer>();
            JSONArray aIds = aAct.getJSONArray("ureward");
            for (int i = 0; i < aIds.length(); i++)
                aUreward.add(aIds.getInt(i));
            // The JSON key is kept unchanged as the map key, so the data under "3" is found with
            // get("3").
            aMap.put(aKey, new FacebookActivityData(aAct.getInt("fblikeopen"), aAct.getInt("num"), aAct.getInt("max"),
                    aReward, aUreward));
        }
        // A data object of {} reaches the listener as an empty map.
        getEventLister().onRequestFinish(aRet, aMap);
    }
}
