package com.caltanix.mosdk;

/**
 * Where the user-center logo is placed on the screen.
 */
public enum MOLogoPlace {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight
}
