package proj.unions.resource;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.PropertiesData;
import proj.unions.general.SuperTools;

/*
 * 检查APK版本: reads the update server's version information; when its newestVersion is above
 * the installed APK's version code, code 1 with {newestVersion, isUpdate, apkUrl}, else code 0.
 */
public class CheckAPKVersion implements Runnable, RMConstDefine {
	/**
	 * This is set again on every run and is -1 until the first run.
	 */
	public static int appVersion = -1;//当前APK版本号

	private OnMyCallBack mOnMyCallBack = null;

	public CheckAPKVersion(Activity activity, OnMyCallBack callback) {
		mOnMyCallBack = callback;
	}

	@Override
	public void run() {
		try {
			appVersion = SuperTools.getInstance().getVersionCode();
			JSONObject aInfo = readVersionInfo();
			// No server answer, or no newestVersion in it, ends in code 0. For example, installed
			// 12 and server 13 give code 1, while 13 and 13 give code 0.
			if (aInfo != null && aInfo.getInt("newestVersion") > appVersion) {
				aInfo.put("isUpdate", true);
				mOnMyCallBack.onReceive("yes", 1, aInfo);
				return;
			}
		} catch (JSONException e) {
			L.d("CheckAPKVersion: " + e);
		}
		mOnMyCallBack.onReceive("no", 0, null);
	}

	/** The update server's version information, null if it can't be had. */
	static JSONObject readVersionInfo() throws JSONException {
		// The names are joined as they are, so UPDATE_SERVER_URL must end with a slash.
		String aUrl = PropertiesData.getInstance().getString(UPDATE_SERVER_URL) + VERSION_INFO;
		String aText = SuperTools.getInstance().readURL(aUrl);
		// A body that is not a JSON object throws JSONException to the caller.
		return aText == null ? null : new JSONObject(aText);
	}
}
