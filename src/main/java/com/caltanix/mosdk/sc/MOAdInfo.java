package com.caltanix.mosdk.sc;

/**
 * One ad from the ad service: the image to show (and its MD5), the link it opens, its text and
 * the colour behind it.
 */
public class MOAdInfo {
    private final String mImage;
    private final String mDigest;
    private final String mLink;
    private final String mDesc;
    /**
     * A packed colour int as Color.parseColor gives it. It is black when the service sends no
     * "bg".
     */
    private final int mBackgroundColor;

    public MOAdInfo(String aImage, String aDigest, String aLink, String aDesc, int aBackgroundColor) {
        mImage = aImage;
        mDigest = aDigest;
        mLink = aLink;
        // It may be "", since MOClient reads "desc" with optString.
        mDesc = aDesc;
        mBackgroundColor = aBackgroundColor;
    }

    public String getImage() {
        return mImage;
    }

    public String getDigest() {
        return mDigest;
    }

    public String getLink() {
        return mLink;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }
}
