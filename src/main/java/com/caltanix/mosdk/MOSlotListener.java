/*
 * Called when a slot with the given id is handled, with its arguments.
 */
package com.caltanix.mosdk;

import java.util.Map;

public interface MOSlotListener {
    void slotHandled(String aId, Map<String, Object> aArgs);
}
