package proj.unions.resource;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import proj.unions.general.L;
import proj.unions.general.OnMyCallBack;
import proj.unions.general.PropertiesData;
import proj.unions.general.SuperTools;

/*
 * 检查资源版本: compares the server's newestVersion_lib and newestVersion_res with the stored
 * clientVersion_lib and clientVersion_res (when none is stored, the versions the APK ships with,
 * which are stored then); code 1 with the version information plus needUpdate_lib and
 * needUpdate_res, or -1 when the server can't be read.
 */
public class CheckGameResVersion implements Runnable, RMConstDefine {
	private OnMyCallBack mOnMyCallBack = null;

	public CheckGameResVersion(Activity activity, OnMyCallBack callback, JSONObject json) {
		mOnMyCallBack = callback;
	}

	@Override
	public void run() {
		try {
			JSONObject aInfo = CheckAPKVersion.readVersionInfo();
			if (aInfo != null) {
				// Each part updates only when the server's version is strictly above the local
				// one; a missing newestVersion key throws and ends in code -1.
				aInfo.put("needUpdate_lib", aInfo.getInt("newestVersion_lib") > localVersion("clientVersion_lib", "LIB_VERSION"));
				aInfo.put("needUpdate_res", aInfo.getInt("newestVersion_res") > localVersion("clientVersion_res", "RES_VERSION"));
				mOnMyCallBack.onReceive("yes", 1, aInfo);
				return;
			}
		} catch (JSONException e) {
			L.d("CheckGameResVersion: " + e);
		}
		mOnMyCallBack.onReceive("error", -1, null);
	}

	private int localVersion(String key, String shipped) {
		String aValue = SuperTools.getInstance().readLocalFile(key);
		// Empty means nothing is stored yet; the shipped version is stored, so later runs read it
		// from the store.
		if (aValue.isEmpty()) {
			aValue = PropertiesData.getInstance().getString(shipped);
			SuperTools.getInstance().writeLocalFile(key, aValue);
		}
		try {
			return Integer.parseInt(aValue.trim());
		} catch (NumberFormatException e) {
			// A non-number, including "" when the properties lack the key, counts as version 0, so
			// any server version above 0 asks for an update.
			return 0;
		}
	}
}
