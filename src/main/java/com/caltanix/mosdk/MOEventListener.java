package com.caltanix.mosdk;

public interface MOEventListener {
    /**
     * Returning true consumes the event: later listeners are not called.
     */
    boolean eventTriggered(MOEvent aEvent);
}
