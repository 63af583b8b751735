package com.melvarex.views.widget;

/**
 * Told when the navigation (back) button of a toolbar is pressed.
 */
public interface BackPressedCallback {
    void onBackButtonPressed();
}
