/*
 * Declares a payment channel's contract: it is set up and torn down with parameter maps, is handed
 * activity results, lists products, buys an MOOrder and consumes. The state listener hears when
 * each step begins and ends, and the trade listener hears how it came out.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * A payment channel. It tells its StateListener around each step and its MOTradeListener of the
 * results.
 */
public interface MOBilling {
    /**
     * Start and end callbacks come in pairs, one pair each for the product request, the purchase
     * and the consume.
     */
    interface StateListener {
        void startRequestProducts(MOBilling aBilling);

        void endRequestingProducts(MOBilling aBilling);

        void startBuyProduct(MOBilling aBilling);

        void endBuyProduct(MOBilling aBilling);

        void startConsume(MOBilling aBilling);

        void endConsume(MOBilling aBilling);
    }

    String billingName();

    String billingChannel();

    boolean billingInit(Map<String, Object> aParams);

    void billingDestroy(Map<String, Object> aParams);

    boolean billingActivityResult(Context aContext, int aRequestCode, int aResultCode, Intent aData);

    void setStateListener(StateListener aListener);

    StateListener getStateListener();

    void setTradeListener(MOTradeListener aListener);

    MOTradeListener getTradeListener();

    /**
     * The products to look up are passed in; their outcome reaches the trade listener, not a
     * return value.
     */
    void requestProducts(Activity aActivity, MOProduct[] aProducts);

    boolean canProcessPayments();

    boolean isProcessPayments();

    /**
     * Takes an activity because a purchase may need to show the channel's own screens.
     */
    void purchase(Activity aActivity, MOOrder aOrder);

    void consume();
}
