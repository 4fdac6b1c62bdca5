/*
 * Lists the share channels; Facebook is the only one declared.
 */
package com.caltanix.mosdk;

public enum MOShareType {
    Facebook
}
