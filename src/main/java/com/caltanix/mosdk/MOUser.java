/*
 * Describes a signed-in user, built either by parsing an account string or directly from its
 * parts. The parsing decides which fields are set, and the boolean queries then read those fields,
 * treating a Facebook or Google ID as bound when it is non-empty.
 */
package com.caltanix.mosdk;

public class MOUser {

    private String mID = "";
    private String mName = "";
    private String mToken = "";
    private String mDevice = "";
    private boolean mIsGuest;
    private String mFacebook = "";
    private String mGoogle = "";
    private int    mModifiers;
    private String mAccount = "";

    public MOUser(String aID, String aAccount,String aToken) {
        if (aID != null && aAccount != null &&
                aToken != null) {
            mID = aID;
            mToken = aToken;
            mAccount = aAccount;
            mIsGuest = aAccount.endsWith("@yk");
            if (mIsGuest) {
                mDevice = aAccount.substring(0, aAccount.length() - 3);
            } else {
                if (aAccount.endsWith("@google")) {
                    mGoogle = aAccount.substring(0, aAccount.length() - 7);
                } else {
                    int i = aAccount.indexOf('@');
                    if (i > -1) {
                        mDevice = aAccount.substring(0, i);
                        mFacebook = aAccount.substring(i+1);
                    } else {
                        mName = aAccount;
                    }
                }
            }
        }
    }

    /**
     * Stores the values as given and leaves the account empty; isQuickAccount and the bound checks
     * call isEmpty on these strings, so null arguments make them throw.
     */
    public MOUser(String aID, String aName, String aToken,
                  String aDevice, boolean aIsGuest,
                  String aFacebook, String aGoogle,
                  int aModifiers) {
        mID = aID;
        mName = aName;
        mToken = aToken;
        mDevice = aDevice;
        mIsGuest = aIsGuest;
        mFacebook = aFacebook;
        mGoogle = aGoogle;
        mModifiers = aModifiers;
    }

    public String getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getToken() {
        return mToken;
    }

    public String getDevice() {
        return mDevice;
    }

    public boolean isGuestAccount() {
        return mIsGuest;
    }

    /**
     * True for a non-guest with an empty name and a Facebook or Google ID, such as a user parsed
     * from "d1@f9".
     */
    public boolean isQuickAccount() {
        return !mIsGuest &&
                mName.isEmpty() &&
                (!mFacebook.isEmpty() || !mGoogle.isEmpty());
    }

    public boolean isFacebookBound() {
        return !mFacebook.isEmpty();
    }

    public String getFacebookID() {
        return mFacebook;
    }

    public boolean isGoogleBound() {
        return !mGoogle.isEmpty();
    }

    public String getGoogleID() {
        return mGoogle;
    }

    private String getAccount() {
        return mAccount;
    }

    public void setModifiers(int aModifiers) {
        mModifiers = aModifiers;
    }

    public int getModifiers() {
        return mModifiers;
    }
}
