/*
 * Receives a billing channel's results: products, or argument maps for purchases and consumes, on
 * success, and an MOError on failure.
 */
package com.caltanix.mosdk;

import java.util.Map;

public interface MOTradeListener {
    void requestProductsSuccess(MOProduct[] aProducts);

    void requestProductsFailure(MOError aError);

    void buyProductSuccess(Map<String, Object> aArgs);

    void buyProductFailure(MOError aError);

    void consumeSuccess(Map<String, Object> aArgs);

    void consumeFailure(MOError aError);
}
