/*
 * Posts a request to a fixed host, port and path on a worker thread and hands the outcome back to
 * the thread that called init. request shows a loading indicator and starts a thread that runs
 * _request. _request builds the form body, posts it through MOUtil.http_request and turns the JSON
 * reply into a result code plus a map. It sends both to SlotHandler, whose onRequestFinish hides
 * the indicator and then either shows an error message or passes the data through onParseJson to
 * the listener. init must run before request, because request uses the activity and handler that
 * init sets.
 */
package com.caltanix.mosdk;

import android.os.Handler;
import android.os.Message;

import com.caltanix.mosdk.ui.MOActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MOBaseHttp {
    /**
     * Set to this by init so the anonymous worker thread in request can reach _request; null until
     * init runs.
     */
    private MOBaseHttp self;

    private MOActivity mActivity;
    private String mHost;
    private int mPort;
    private String mUri;
    private SlotHandler mSlotHandler;
    private MOBaseHttpInterface mCallback;

    /**
     * SlotHandler uses Handler's no-argument constructor, so it binds to the Looper of the calling
     * thread; on a thread without a Looper that constructor throws, and every result is handled on
     * this thread.
     */
    public void init(MOActivity aActivity, String aHost, int aPort, String aUri)
    {
        self = this;
        mActivity = aActivity;
        mHost = aHost;
        mPort = aPort;
        mUri = aUri;
        mSlotHandler = new SlotHandler(self);
    }

    public void setEventLister(MOBaseHttpInterface aCallback) {
        mCallback = aCallback;
    }

    public MOBaseHttpInterface getEventLister() {
        return mCallback;
    }

    /**
     * Codes come from _request: 0 success, 100100 empty reply, 100101 unparseable reply, 500200
     * nonzero ret; any other value falls to default, and the indicator is hidden first for every
     * code.
     */
    private void onRequestFinish(int aRet, Object aObj) {
        mActivity.hideLoading();
        switch (aRet) {
            case 0:
                // success
                if (mCallback != null) {
                    // On success _request always puts a data key holding a JSONObject or null, so
                    // onParseJson receives that object or null.
                    HashMap<String, Object> aMap = (HashMap<String, Object>)aObj;
                    try {
                        if (aMap.containsKey("data")) {
                            onParseJson(aRet, aMap.get("data"));
                        } else {
                            onParseJson(aRet, null);
                        }
                    } catch (JSONException e) {
                        MOLog.info("getActivityData==JSONException====================="+e.toString());
                        MOUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error");
                    }
                }
                break;
            // error
            case 100101:
                // invalid data
                MOLog.info("invalid requestActivityData data");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error");
                break;
            case 100103:
                // invalid args
                MOLog.info("requestActivityData failed - args.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_args_error");
                break;
            case 100100:
                // invalid network
                MOLog.info("requestActivityData failed - network.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_network_error");
                break;
            case 500200:
                // invalid internal
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_internal_error");
                break;
            default:
                // unknown
                MOLog.info("requestActivityData failed - unknown.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_unknown_error");
                break;
        }
    }

    protected void onParseJson(int aRet, Object aObj) throws JSONException {
        mCallback.onRequestFinish(aRet, aObj);

    }

    public void request(final Map<String, String> params) {
        mActivity.showLoading("");
        Thread aThread = new Thread() {
            @Override
            public void run() {
                HashMap<String, Object> aMap = new HashMap<>();
                // Message.obtain targets mSlotHandler, so sendToTarget runs onRequestFinish on the
                // init thread with the code as what and the filled map as obj.
                int aReturn = self._request(aMap, params);
                Message aMsg = Message.obtain(mSlotHandler);
                aMsg.what = aReturn;
                aMsg.obj = aMap;
                aMsg.sendToTarget();
            }
        };
        aThread.start();
    }

    private int _request(Map<String, Object> aRes, Map<String, String> params) {
        MOPlatform platform = MOPlatform.instance();
        String aHost = mHost;
        int aPort = mPort;
        String aUri = mUri;
        String aAppName = platform.getValue(MOConstants.APP_NAME);
        StringBuilder aSb = new StringBuilder();
        // Params follow as &key=value in the map's iteration order, appended as given; app name
        // demo with params {role=r1} gives &appid=demo&role=r1.
        aSb.append("&appid="+aAppName);
        if(params!=null) {
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                aSb.append("&" + key + "=" + val);
            }
        }

        String aPost = aSb.toString();
        MOLog.info("http_request======================="+aHost+":"+aPort+":"+aUri+":"+aPost);
        String aData = MOUtil.http_request("POST", false, aHost, aPort, aUri, "", aPost);
        if(aData == null || aData.isEmpty()) {
            // error: unknown or network error
            return 100100;
        }
        try {
            // response: "ret" (0 on success), "error", optional "data" object
            MOLog.info("getActivityData======================="+aData);
            JSONObject aJSON = new JSONObject(aData);
            // getInt and getString throw when ret or error is missing, so a reply without error
            // ends as 100101 even when ret is 0.
            int aInt = aJSON.getInt("ret");
            String aDesc = aJSON.getString("error");
            if(aInt != 0) {
                // error: internal error
                aRes.put("code", aInt);
                aRes.put("message", aDesc);
                return 500200;
            } else {
                // success
                JSONObject aDataJSON = null;
                if(aJSON.has("data")) {
                    // If data exists but is not a JSON object, getJSONObject throws and the
                    // request ends as 100101.
                    aDataJSON = aJSON.getJSONObject("data");
                }
                aRes.put("data", aDataJSON);
                return 0;
            }
        }catch (JSONException e) {
            // error: invalid data
            MOLog.info("getActivityData==JSONException====================="+e.toString());
            return 100101;
        }
    }

    private static class SlotHandler extends Handler {
        MOBaseHttp mHttp;

        SlotHandler(MOBaseHttp aHttp) {
            mHttp = aHttp;
        }

        @Override
        public void handleMessage(Message aMsg) {
            mHttp.onRequestFinish(aMsg.what, aMsg.obj);
        }
    }
}
