package com.caltanix.mosdk;

/**
 * Counts the steps of the SDK's start and keeps the description of the current one; after a
 * failed start it names the step that failed.
 */
public class MOProgress {
    private int mMax;
    private int mProgress;
    private String mDesc = "";

    public void incrementMax(int aCount) {
        mMax += aCount;
    }

    public void incrementProgress(int aCount) {
        mProgress += aCount;
    }

    public void setDesc(String aDesc) {
        // Null or empty descriptions are ignored, so the failed step's name is not wiped by a
        // later blank one.
        if (aDesc != null && !aDesc.isEmpty())
            mDesc = aDesc;
    }

    public int getMax() {
        return mMax;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getDesc() {
        return mDesc;
    }
}
