/*
 * Holds a fixed error code and message; toString joins them with a bar.
 */
package com.caltanix.mosdk;

public class MOError {
    private final int mCode;
    private final String mMessage;

    public MOError(int aCode, String aMessage) {
        mCode = aCode;
        mMessage = aMessage;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // For example, code 3 with message "timeout" prints as 3|timeout.
        return mCode + "|" + mMessage;
    }
}
