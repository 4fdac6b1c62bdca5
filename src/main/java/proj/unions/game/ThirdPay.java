/*
 * Buys the game's products through the SDK. One shared instance sets itself as the trade listener
 * before each product-list or purchase request, and both requests run on the current activity's UI
 * thread. The list that comes back is kept in MOProducts, where run looks up the item C++ asks
 * for. A purchase's end, paid or failed, goes to C++ as the same sendRechargeResult call.
 */
package proj.unions.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOTradeListener;
import com.caltanix.mosdk.MOUtil;

import java.util.HashMap;
import java.util.Map;

import proj.unions.cppmanager.CPPManager;
import proj.unions.general.L;
import proj.unions.general.SuperTools;

/**
 * The game's store through the SDK: the products (MOProducts, once the SDK has listed them), the
 * recharges C++ asks for, whose end (paid or not) goes back to C++ (sendRechargeResult), and the
 * store pages C++ opens.
 */
public class ThirdPay implements MOTradeListener {
	/**
	 * Null until requestProductsSuccess stores the SDK's list; it is static, shared by every
	 * instance, and read by run.
	 */
	public static MOProduct[] MOProducts = null;
	private static ThirdPay gInstance = null;

	public static synchronized ThirdPay create() {
		if (gInstance == null) {
			gInstance = new ThirdPay();
		}
		return gInstance;
	}

	public void requestMOProducts() {
		final Activity aActivity = SuperTools.getInstance().getCurActivity();
		aActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener is set again before each request, so ThirdPay, not whichever
				// listener was set last, gets this answer.
				MOPlatform.instance().setTradeListener(ThirdPay.this);
				MOPlatform.instance().requestProducts(aActivity);
			}
		});
	}

	public void openUrl(String url) {
		try {
			MOUtil.openURL(SuperTools.getInstance().getCurActivity(), url);
		} catch (ActivityNotFoundException e) {
			L.d("openUrl " + url + ": " + e);
		}
	}

	/** Buys the listed product itemId for the role (uuid) on the server; the game's extras go with the order. */
	public void run(String serverId, String loginId, String uuid, String roleName, int roleLv, String itemId,
					String itemName, int itemPrice, int itemNum, String extraMsg, String paymentType, String unionId) {
		L.d("recharge " + itemId + " (" + itemName + ", " + itemPrice + " x " + itemNum + ", " + paymentType + ") for "
				+ roleName + " on " + serverId);
		// Stays null when the list has not arrived or no identifier matches. The loop does not
		// stop at a match, so with duplicate identifiers the last one wins.
		MOProduct aProduct = null;
		if (MOProducts != null) {
			for (MOProduct aItem : MOProducts) {
				if (aItem.getIdentifier().equals(itemId)) {
					aProduct = aItem;
				}
			}
		}
		final MOProduct aBought = aProduct;
		// The order's extras: the role's uuid, not its name, goes under role, and extraMsg and
		// unionId go along as extra1 and extra2.
		final HashMap<String, String> aParams = new HashMap<String, String>();
		aParams.put("server", serverId);
		aParams.put("role", uuid);
		aParams.put("extra1", extraMsg);
		aParams.put("extra2", unionId);
		final Activity aActivity = SuperTools.getInstance().getCurActivity();
		aActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MOPlatform.instance().setTradeListener(ThirdPay.this);
				MOPlatform.instance().buyProduct(aActivity, aBought, aParams);
			}
		});
	}

	// MOTradeListener impl.
	@Override
	public void requestProductsSuccess(MOProduct[] aProducts) {
		MOProducts = aProducts;
	}

	@Override
	public void requestProductsFailure(MOError aError) {
		L.d("products: " + aError.getMessage());
	}

	@Override
	public void buyProductSuccess(Map<String, Object> aArgs) {
		CPPManager.getInstance().sendRechargeResult();
	}

	@Override
	public void buyProductFailure(MOError aError) {
		L.d("recharge failed: " + aError.getCode() + " " + aError.getMessage());
		// For C++, a failure ends exactly like a success; the code and message reach only the log.
		CPPManager.getInstance().sendRechargeResult();
	}

	@Override
	public void consumeSuccess(Map<String, Object> aArgs) {
	}

	@Override
	public void consumeFailure(MOError aError) {
		L.d("consume failed: " + aError.getMessage());
	}
}
