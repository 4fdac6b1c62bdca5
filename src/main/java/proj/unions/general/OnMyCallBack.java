package proj.unions.general;

import org.json.JSONObject;

/**
 * How the updater's steps report: code 1 done (json the payload), 2 a progress text (value),
 * -1 end, 0 error.
 */
public interface OnMyCallBack {
	/**
	 * value and json may be null when the code carries none, such as code 1 from
	 * CheckNetworkState.
	 */
	void onReceive(String value, int code, JSONObject json);
}
