/*
 * Reports a Facebook like count to the login host and forwards any reward ids in the reply. Host
 * and port come from localized strings. request sends URL-encoded user and game user fields plus
 * likenum through MOBaseHttp, which passes the reply to onParseJson. Unlike the invite request,
 * parsing here catches every exception and only logs it.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOBaseHttp;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOnlikeHttp extends MOBaseHttp {
	public FacebookOnlikeHttp(MOActivity aActivity) {
        String aHost = MOUtil.getLocalizedString(aActivity, "mosdk_login_host");
        int aPort = Integer.parseInt(MOUtil.getLocalizedString(aActivity, "mosdk_login_port"));
        String aUri = "/facebook/onlike";
        super.init(aActivity, aHost, aPort, aUri);
    }
    
    public void request(String aUserId,String aUsername,MOGameUser aGameUser,int likenum) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", aUserId);
        params.put("username", MOUtil.encodeURL(aUsername));
        
        // The key here is gameuserid in lower case, unlike gameUserid in the invite request.
        params.put("gameuserid", MOUtil.encodeURL(aGameUser.getUserId()));
        params.put("serverid", MOUtil.encodeURL(aGameUser.getServerId()));
        params.put("locale", MOUtil.encodeURL(aGameUser.getLocale()));
        params.put("extra", MOUtil.encodeURL(aGameUser.getExtra()));      
        // The count is sent as its decimal string; for example, 3 becomes "3".
        params.put("likenum", likenum+"");
        super.request(params);
    }

    @Override
    protected void onParseJson(int aRet, Object aObj) throws JSONException {
    	try {
			JSONObject actData = (JSONObject) aObj;
			Object list = null;
			// A missing list key is caught here and left as null, which leads to the log line
			// below.
			try {
				list = actData.get("list");
			} catch (Exception e) {
			}
			if(list == null){
				MOLog.info("FacebookOnlikeHttp  onParseJson list == null");
			}else {
				JSONArray urewardList = (JSONArray) list;
				// The listener is called only when list holds at least one element. An empty or
				// missing list, or any parse error, ends without a callback.
				if(urewardList!=null && urewardList.length()!=0){
					 List<Integer> ureward = new ArrayList<Integer>();
				    	for(int i=0;i<urewardList.length();i++){
				    		int rewardId = urewardList.getInt(i);
				    		ureward.add(rewardId);
				    	}
				        getEventLister().onRequestFinish(aRet, ureward);
				}
			}
		} catch (Exception e) {
			// Errors such as a list that is not an array, or a non-integer element, end here and
			// are only logged.
			MOLog.info(" FacebookOnlikeHttp  onParseJson "+e);
		}
    }
}
