/*
 * Sends a Facebook invite report to the login host and turns the server's reply into a list of
 * reward ids. The constructor reads the host and port from localized strings and fixes the path.
 * request builds URL-encoded parameters for the user, the game user and the invited ids, then
 * hands them to MOBaseHttp. onParseJson reads the list array from the reply and passes it to the
 * event listener.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOBaseHttp;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOninviteHttp extends MOBaseHttp{
	public FacebookOninviteHttp(MOActivity aActivity) {
        String aHost = MOUtil.getLocalizedString(aActivity, "mosdk_login_host");
        // The port string must parse as an int; otherwise the constructor throws
        // NumberFormatException.
        int aPort = Integer.parseInt(MOUtil.getLocalizedString(aActivity, "mosdk_login_port"));
        String aUri = "/facebook/oninvite";
        super.init(aActivity, aHost, aPort, aUri);
    }
    
    public void request(String aUserId,String aUsername,MOGameUser aGameUser,List<String> to) {

        Map<String, String> params = new HashMap<String, String>();
        // userid is passed as given, while the other values are URL-encoded.
        params.put("userid", aUserId);
        params.put("username", MOUtil.encodeURL(aUsername));
        
        params.put("gameUserid", MOUtil.encodeURL(aGameUser.getUserId()));
        params.put("serverid", MOUtil.encodeURL(aGameUser.getServerId()));
        params.put("locale", MOUtil.encodeURL(aGameUser.getLocale()));
        params.put("extra", MOUtil.encodeURL(aGameUser.getExtra()));      
        
        // comma-separated list of invited ids
        String inviteto = "";
        // For invited ids a and b the string becomes a, then a,b. A comma goes only between
        // entries, and an empty list sends an empty string.
        for(int i=0;i<to.size();i++){
        	if(inviteto!=""){
        		inviteto = inviteto + ",";
        	}
        	inviteto =inviteto +MOUtil.encodeURL(to.get(i));
        }
        
        params.put("inviteto", inviteto);
        super.request(params);
    }

    @Override
    protected void onParseJson(int aRet, Object aObj) throws JSONException {
    	
    	JSONObject actData = (JSONObject) aObj;
    	// A missing list key or a non-integer element throws JSONException to the caller, and the
    	// listener is not notified.
    	JSONArray urewardList = (JSONArray) actData.get("list");
    	List<Integer> ureward = new ArrayList<Integer>();
    	for(int i=0;i<urewardList.length();i++){
    		int rewardId = urewardList.getInt(i);
    		ureward.add(rewardId);
    	}
        getEventLister().onRequestFinish(aRet, ureward);
    }
}
