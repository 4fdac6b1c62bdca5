package proj.unions.resource;

import android.app.Activity;

import proj.unions.general.OnMyCallBack;
import proj.unions.general.SuperTools;

/*
 * 检查网络: with a network the update goes on (code 1); without, the user is told and it stops.
 */
public class CheckNetworkState implements Runnable, RMConstDefine {
	private OnMyCallBack mOnMyCallBack = null;

	public CheckNetworkState(Activity activity, OnMyCallBack callback) {
		mOnMyCallBack = callback;
	}

	@Override
	public void run() {
		// Without a network no code is reported, so the updater does not go on; only the dialog is
		// shown.
		if (SuperTools.getInstance().getPhoneIsConnected()) {
			mOnMyCallBack.onReceive("yes", 1, null);
		} else {
			SuperTools.getInstance().showErrorDialog("Network", "No network connection. Please connect to the network and start the game again.");
		}
	}
}
