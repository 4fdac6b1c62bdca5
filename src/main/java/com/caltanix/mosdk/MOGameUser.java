/*
 * Immutable value object; the ids and locale are stored as given, and nulls are neither checked
 * nor replaced.
 */
package com.caltanix.mosdk;

/**
 * The player's role in the game: its id, server and locale.
 */
public class MOGameUser {
    private final String mUserId;
    private final String mServerId;
    private final String mLocale;
    private final String mExtra;

    public MOGameUser(String aUserId, String aServerId, String aLocale) {
        mUserId = aUserId;
        mServerId = aServerId;
        mLocale = aLocale;
        // No constructor or setter takes an extra, so getExtra always returns the empty string.
        mExtra = "";
    }

    public String getUserId() {
        return mUserId;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getExtra() {
        return mExtra;
    }
}
