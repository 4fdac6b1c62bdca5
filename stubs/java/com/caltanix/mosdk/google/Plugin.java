// Stands in for the Google Play billing plugin (an app store that can't be had here): it answers
// "unpaid" unless a test's own call to payNextPurchase() has set it paid.
package com.caltanix.mosdk.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caltanix.mosdk.MOBilling;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOOrder;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOPlugin;
import com.caltanix.mosdk.MOProduct;
import com.caltanix.mosdk.MOTradeListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's billing for channel "gp". Each step tells its StateListener at start and end and
 * answers its MOTradeListener at once. A paid purchase answers the order's data and a store receipt
 * (gp_order, gp_json; unsigned), which the account plugin sends on to the service.
 */
public class Plugin implements MOPlugin, MOBilling, MOConstants {
    private static boolean gPaid;

    private StateListener mStateListener;
    private MOTradeListener mTradeListener;
    private Map<String, Object> mPurchase;

    /** The next purchase (one only) is paid. */
    public static synchronized void payNextPurchase() {
        gPaid = true;
    }

    private static synchronized boolean takePaid() {
        boolean aPaid = gPaid;
        gPaid = false;
        return aPaid;
    }

    // MOPlugin impl.
    public String pluginId() {
        return PLUGIN_ID_GOOGLE;
    }

    public String pluginName() {
        return "Google Play Billing (stand-in)";
    }

    public String pluginVersion() {
        return "1.0";
    }

    public String pluginInVersion() {
        return "1.0";
    }

    /**
     * Registers as the platform's billing. Plugins start in no fixed order, so when the account
     * plugin has started first (and found no billing), its listeners are taken from it here. A paid
     * purchase left over from before (one that never reached the store) is dropped.
     */
    public boolean pluginInit(Context aContext) {
        takePaid();
        MOPlatform aPlatform = MOPlatform.instance();
        aPlatform.setBilling(this);
        MOPlugin aBase = aPlatform.getPlugin(PLUGIN_ID_CALTANIX);
        if (aBase instanceof StateListener && aBase instanceof MOTradeListener) {
            mStateListener = (StateListener) aBase;
            mTradeListener = (MOTradeListener) aBase;
        }
        return true;
    }

    public void pluginOnDestroy(Context aContext) {
    }

    public void pluginDestory() {
    }

    public boolean pluginActived(Context aContext) {
        return false;
    }

    public boolean pluginInactived(Context aContext) {
        return false;
    }

    public boolean pluginActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }

    public boolean pluginNewIntent(Activity aActivity, Intent aIntent) {
        return false;
    }

    // MOBilling impl.
    public String billingName() {
        return "Google Play";
    }

    public String billingChannel() {
        return MOProduct.TYPE_GP;
    }

    public boolean billingInit(Map<String, Object> aParams) {
        return true;
    }

    public void billingDestroy(Map<String, Object> aParams) {
    }

    public boolean billingActivityResult(Context aContext, int aRequestCode, int aResultCode, Intent aData) {
        return false;
    }

    public void setStateListener(StateListener aListener) {
        mStateListener = aListener;
    }

    public StateListener getStateListener() {
        return mStateListener;
    }

    public void setTradeListener(MOTradeListener aListener) {
        mTradeListener = aListener;
    }

    public MOTradeListener getTradeListener() {
        return mTradeListener;
    }

    public boolean canProcessPayments() {
        return true;
    }

    public boolean isProcessPayments() {
        return false;
    }

    /** The store sells the products that the service lists for its channel. */
    public void requestProducts(Activity aActivity, MOProduct[] aProducts) {
        mStateListener.startRequestProducts(this);
        mTradeListener.requestProductsSuccess(aProducts);
        mStateListener.endRequestingProducts(this);
    }

    public void purchase(Activity aActivity, MOOrder aOrder) {
        mStateListener.startBuyProduct(this);
        if (!takePaid()) {
            MOLog.info("google: unpaid - " + aOrder.getID());
            mTradeListener.buyProductFailure(new MOError(300102, "Unpaid"));
        } else {
            String aProductId = aOrder.getProduct().getIdentifier();
            String aStoreOrder = "GPA." + aOrder.getID();
            HashMap<String, Object> aArgs = new HashMap<>();
            aArgs.put("arg.order", aOrder.getID());
            aArgs.put("arg.channel", billingChannel());
            aArgs.put("arg.product", aOrder.getProduct());
            aArgs.put("gp_order", aStoreOrder);
            aArgs.put("gp_json", "{\"orderId\":\"" + aStoreOrder + "\",\"productId\":\"" + aProductId
                    + "\",\"developerPayload\":\"" + aOrder.getID() + "\",\"purchaseState\":0}");
            mPurchase = aArgs;
            MOLog.info("google: paid - " + aOrder.getID());
            mTradeListener.buyProductSuccess(aArgs);
        }
        mStateListener.endBuyProduct(this);
    }

    /** Consumes the last paid purchase. */
    public void consume() {
        mStateListener.startConsume(this);
        Map<String, Object> aPurchase = null == mPurchase ? new HashMap<String, Object>() : mPurchase;
        mPurchase = null;
        mTradeListener.consumeSuccess(aPurchase);
        mStateListener.endConsume(this);
    }
}
