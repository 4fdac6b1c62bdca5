/*
 * Asks the pay service for an activity's parameters and reports completion to the event listener.
 * The constructor reads the port from localized strings. request shows a loading indicator on the
 * activity before sending URL-encoded parameters through MOHttp. onParseJson reports only the
 * result code.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOHttp;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MOActivityRewardHttp extends MOHttp {


	MOActivityRewardHttp(MOActivity activity) {
		port = Integer.parseInt(MOUtil.getLocalizedString(activity, "mosdk_login_port"));
		this.activity = activity;
		// Field initializers run before this constructor body, so host and uri already hold their
		// values here, and port holds the localized value.
		super.init(activity, host, port, uri);

	}

	public void request(String moAppID , String activityId,String packagename, String userId,String gameRole,String gameserver) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("app", moAppID);
		params.put("activityId", MOUtil.encodeURL(activityId));
		params.put("package", MOUtil.encodeURL(packagename));
		// moAppID and userId are sent as given; the other values are URL-encoded.
		params.put("uid", userId);
		params.put("gamerole", MOUtil.encodeURL(gameRole));
		params.put("gameserver", MOUtil.encodeURL(gameserver));
		activity.showLoading("");
		super.request(params);
	}

	@Override
	protected void onParseJson(int aRet, Object aObj) throws JSONException {
        MOLog.info("protected void onParseJson(int aRet, Object aObj) throws JSONException {");
		JSONObject object = (JSONObject) aObj;

		// The listener always receives null as data, whatever the reply contains.
		getEventLister().onRequestFinish(aRet, null);
	}


	private String host = "pay.service.example";
	private String uri = "/lzc/activity/getParam.do";
	/**
	 * The constructor overwrites this with the localized port before init uses it.
	 */
	private int port = 80;
	private MOActivity activity = null;


}
