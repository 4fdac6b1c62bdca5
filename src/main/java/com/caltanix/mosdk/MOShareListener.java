package com.caltanix.mosdk;

/**
 * Kept by MOPlatform for the game; the shares report through their own listeners.
 */
public interface MOShareListener {
}
