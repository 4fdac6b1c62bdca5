package com.caltanix.mosdk;

import java.util.HashMap;

/**
 * A named bag of arguments sent through MOPlatform.trigger.
 */
public class MOEvent {
    private final String mName;
    /**
     * Keys are unique: putting a key again replaces its value, and get returns null for an absent
     * key.
     */
    private final HashMap<String, Object> mArgs = new HashMap<String, Object>();

    /**
     * The callers name the sender as aSource; nothing reads it.
     */
    public MOEvent(Object aSource, String aName) {
        mName = aName;
    }

    public String getName() {
        return mName;
    }

    public void put(String aKey, Object aValue) {
        mArgs.put(aKey, aValue);
    }

    public Object get(String aKey) {
        return mArgs.get(aKey);
    }
}
