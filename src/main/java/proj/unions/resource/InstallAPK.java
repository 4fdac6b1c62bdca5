/*
 * Opens the system's package installer on the APK at json's APKPath, then reports code 1.
 */
package proj.unions.resource;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;

import proj.unions.general.OnMyCallBack;

/*
 * 安装APK: hands the downloaded APK (json APKPath) to the system's installer, then code 1.
 */
public class InstallAPK implements Runnable, RMConstDefine {
	private Activity mActivity = null;
	private OnMyCallBack mOnMyCallBack = null;
	private String mAPKPath = null;

	public InstallAPK(Activity activity, OnMyCallBack callback, JSONObject json) {
		mActivity = activity;
		mOnMyCallBack = callback;
		// optString gives "" when APKPath is missing; json itself must not be null.
		mAPKPath = json.optString("APKPath");
	}

	@Override
	public void run() {
		// The callback runs on the UI thread right after startActivity returns, so code 1 means
		// the installer was opened, not that the install finished.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent aIntent = new Intent(Intent.ACTION_VIEW);
				aIntent.setDataAndType(Uri.fromFile(new File(mAPKPath)), "application/vnd.android.package-archive");
				aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(aIntent);
				mOnMyCallBack.onReceive("yes", 1, null);
			}
		});
	}
}
