/*
 * Callback asking whether a back press was handled.
 */
package com.melvarex.pourlascience;

public interface BackButtonDelegate {
    boolean onBackButtonPressedEventHandled();
}
