/*
 * Holds one store product's details as fixed values, apart from the type, which setType can change
 * later. TYPE_web_pay has the same string as TYPE_MOL, so comparing getType() against either
 * constant matches both.
 */
package com.caltanix.mosdk;

public class MOProduct {
    private String mIdentifier;
    private String mType;
    private String mLocale;
    private String mName;
    private String mDescription;
    private String mPrice;
    private String mCurrencyCode;
    private String mCurrencySymbol;
    private long   mPriceAmountMicros;
    private String mInternalNumber;

    public static final String TYPE_GP = "gp";
    public static final String TYPE_IOS = "ios";
    public static final String TYPE_ONESTORE = "onestore";
    public static final String TYPE_PAYPAL = "paypal";
    public static final String TYPE_MOL = "mol";
    public static final String TYPE_MYCARD = "mycard";
    public static final String TYPE_TEST = "test";
    public static final String TYPE_web_pay = "mol";

    public static final float EX_MC_PT_USD = 0.0320f;

    /**
     * Always true; no condition makes a product report itself disabled.
     */
    public boolean isEnabled(){
        return true;
    }

    /**
     * aPriceAmountMicros is unboxed into a long, so it must not be null. A null or empty locale
     * becomes "zh-Hant"; every other argument is stored as given, nulls included.
     */
    public MOProduct(String aId, String aType,String aLocale, String aName, String aDesc, String aPrice,
                     String aCurCode, String aCurSym, Long aPriceAmountMicros, String aInternalNumber) {
        if (aLocale == null || aLocale.isEmpty())
            aLocale = "zh-Hant";

        mIdentifier = aId;
        mType = aType;
        mLocale = aLocale;
        mName = aName;
        mDescription = aDesc;
        mPrice = aPrice;
        mCurrencyCode = aCurCode;
        mCurrencySymbol = aCurSym;
        mPriceAmountMicros = aPriceAmountMicros;
        mInternalNumber = aInternalNumber;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    /**
     * Divides micros by one million in float arithmetic, so 1990000 gives 1.99f; float precision
     * can round very large amounts.
     */
    public float getFloatPrice(){
        return mPriceAmountMicros / 1000000.0f;
    }

    public String getInternalNumber() {
        return mInternalNumber;
    }
}
