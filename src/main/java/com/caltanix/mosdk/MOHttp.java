/*
 * Sends one form-style POST to a fixed host, port and path on a background thread, then hands the
 * outcome back through an Android Handler. init stores the target and builds the SlotHandler, so
 * it must run before request, on a thread that has a Looper, since the Handler's no-argument
 * constructor binds to the calling thread's Looper. request shows a loading view, runs _request
 * off that thread, and posts its status code and result map as a Message. SlotHandler then calls
 * onRequestFinish, which hides the loading view and either passes the data through onParseJson to
 * the listener or shows an error string chosen by the status code.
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

public class MOHttp {
    private String        mHost;
    private int           mPort;
    private String        mUri;
    private MOActivity    mActivity;
    private MOBaseHttpInterface mCallback;
    /**
     * Set to this in init; the worker thread in request calls _request through it, so it is null
     * until init runs.
     */
    private MOHttp        self;
    /**
     * Built in init; its Looper thread is where onRequestFinish, and so the listener, runs.
     */
    private SlotHandler   mSlotHandler;

    public SlotHandler getmSlotHandler() {
        return mSlotHandler;
    }

    public void setmSlotHandler(SlotHandler mSlotHandler) {
        this.mSlotHandler = mSlotHandler;
    }

    /**
     * Returns a new handler bound to this instance without storing it; only the one held in
     * mSlotHandler receives request results.
     */
    public SlotHandler createSlotHandler(){
        return new SlotHandler(this);
    }

    public void init(MOActivity aActivity,String aHost,int aPort,String aUri){
        mActivity = aActivity;
        mHost = aHost;
        mPort = aPort;
        mUri = aUri;
        self = this;
        mSlotHandler = new SlotHandler(self);
    }

    public void setEventLister(MOBaseHttpInterface aCallback){
        mCallback = aCallback;
    }

    public MOBaseHttpInterface getEventLister(){
        return mCallback;
    }

    /**
     * params may be null, which sends an empty body. Each call starts its own thread and shows the
     * loading view again.
     */
    public void request(final Map<String,String> params){
        mActivity.showLoading("");
        new Thread()
        {
            public void run()
            {
                // Filled by _request and passed as the message object so onRequestFinish can read
                // "data" from it.
                HashMap<String,Object> aMap = new HashMap<>();
                int aReturn = self._request(aMap ,params );
                Message aMsg = Message.obtain(mSlotHandler);
                // what carries the status code, which selects the case in onRequestFinish.
                aMsg.what = aReturn;
                aMsg.obj = aMap;
                aMsg.sendToTarget();
            }
        }
        .start();
    }

    /**
     * Returns 0 on success, 100100 when the response is null or empty, 100101 when it is not valid
     * JSON or lacks "state", and 500200 when "state" is nonzero; aRes gets "code", plus "message"
     * on failure and "data" on a success that carries it.
     */
    private int _request(Map<String,Object> aRes,Map<String, String> params){
        MOPlatform.instance();
        String aHost = mHost;
        int aPort = mPort;
        String aUri = mUri;
        StringBuilder aSb = new StringBuilder();
        if (params != null) {
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                // Each pair is prefixed with "&", so {a=1, b=2} becomes "&a=1&b=2", in the map's
                // iteration order.
                aSb.append("&" + key + "=").append(val);
            }
        }
        String aPost = aSb.toString();
        MOLog.info("http_request======================="+aHost+":"+aPort+":"+aUri+":"+aPost);
        String aData = MOUtil.http_request(
                "POST",
                false,
                aHost,
                aPort,
                aUri,
                "",
                aPost);
        if (aData == null || aData.isEmpty()) {
            return 100100;
        }

        try {
            MOLog.info("get ======================="+aData);
            JSONObject aJSON = new JSONObject(aData);
            // getInt throws when "state" is absent or not numeric, which lands in the catch below.
            int aInt = aJSON.getInt("state");
            aRes.put("code", aInt);
            if (aInt != 0) {
                // If "message" is missing, getString throws and the call returns 100101 instead of
                // 500200.
                String message = aJSON.getString("message");
                aRes.put("code", aInt);
                aRes.put("message", message);
                return 500200;
            }
            // getJSONObject throws when "data" is not an object, which turns the reply into
            // 100101.
            if (aJSON.has("data"))
                aRes.put("data", aJSON.getJSONObject("data"));

        } catch (JSONException aException) {
            MOLog.info("==JSONException=====================" + aException.toString());
            return 100101;
        }

        return 0;
    }

    public void onRequestFinish(int aRet,Object aObj){
        // Runs for every status, so the loading view shown in request is hidden on success and on
        // failure alike.
        MOActivity.hideLoading();
        switch (aRet) {
            case 0:
                // Only success goes to the listener; every failure case shows its message through
                // the activity instead.
                if(mCallback != null) {
                    // _request puts "data" only when the answer carries it; else onParseJson
                    // receives null.
                    HashMap<String, Object> aMap = (HashMap<String, Object>) aObj;
                    try {
                        if (aMap.containsKey("data"))
                            this.onParseJson(aRet, aMap.get("data"));
                        else
                            this.onParseJson(aRet, null);
                    } catch (JSONException aException) {
                        MOLog.info("getActivityData==JSONException=====================" + aException.toString());
                        // A JSONException thrown by an overriding onParseJson is reported the same
                        // way as malformed data.
                        MOUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error");
                        return;
                    }
                }
                break;
            case 100100:
                MOLog.info("requestActivityData failed - network.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_network_error");
                break;
            case 100101:
                MOLog.info("invalid requestActivityData data");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error");
                break;
            case 100103:
                MOLog.info("requestActivityData failed - args.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_args_error");
                break;
            case 500200:
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_internal_error");
                break;
            default:
                MOLog.info("requestActivityData failed - unknown.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_unknown_error");
                break;
        }
    }

    /**
     * Subclasses can override this to parse aObj before it reaches the listener; the base version
     * forwards it unchanged. It is called only when mCallback is set.
     */
    protected void onParseJson(int aRet,Object aObj) throws JSONException{
        mCallback.onRequestFinish(aRet,aObj);
    }


    /**
     * Static, so it reaches MOHttp only through mHttp; handleMessage forwards what and obj
     * unchanged.
     */
    private static class SlotHandler extends Handler{
        MOHttp mHttp;
        SlotHandler(MOHttp aHttp){
            mHttp = aHttp;
        }
        @Override
        public void handleMessage (Message aMsg) {
            mHttp.onRequestFinish(aMsg.what,aMsg.obj);
        }
    }


}
