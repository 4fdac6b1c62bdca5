/*
 * Maps each billing channel to a lowercase type string returned by getMOBillingType.
 */
package com.caltanix.mosdk;

public enum MOBillingType {
    Paypal("paypal"),
    Mol("mol"),
    webpay("mol"),
    Mycard("mycard");

    private final String billingType;

    private MOBillingType(String type){
        this.billingType = type;
    }

    public String getMOBillingType(){
        return this.billingType;
    }
}
