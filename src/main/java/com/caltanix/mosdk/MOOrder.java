/*
 * Value object handed to MOBilling.purchase; every field except the id is final, so setID is the
 * only way an order changes after construction.
 */
package com.caltanix.mosdk;

/**
 * One purchase; its id is empty until the account service has created the order.
 */
public class MOOrder {
    private String mID;
    private final String mUserID;
    private final String mDevice;
    private final String mAppName;
    private final String mServer;
    private final String mRole;
    /**
     * The product is held by reference, so later changes to that MOProduct show through
     * getProduct.
     */
    private final MOProduct mProduct;
    private final String mExtra1;
    private final String mExtra2;
    private final String mLast;

    /**
     * Arguments are stored as given, with no null check or trimming, so any getter can return
     * null.
     */
    public MOOrder(String aID, String aUserID, String aDevice, String aAppName, String aServer, String aRole,
                   MOProduct aProduct, String aExtra1, String aExtra2, String aLast) {
        mID = aID;
        mUserID = aUserID;
        mDevice = aDevice;
        mAppName = aAppName;
        mServer = aServer;
        mRole = aRole;
        mProduct = aProduct;
        mExtra1 = aExtra1;
        mExtra2 = aExtra2;
        mLast = aLast;
    }

    public String getID() {
        return mID;
    }

    /**
     * Overwrites the id without any check; null or empty is accepted.
     */
    public void setID(String aID) {
        mID = aID;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getDevice() {
        return mDevice;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getServer() {
        return mServer;
    }

    public String getRole() {
        return mRole;
    }

    public MOProduct getProduct() {
        return mProduct;
    }

    public String getExtra1() {
        return mExtra1;
    }

    public String getExtra2() {
        return mExtra2;
    }

    public String getLast() {
        return mLast;
    }
}
