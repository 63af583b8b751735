package com.melvarex.utils;

/**
 * Receives the gestures recognised by FCGestureFilter; coordinates are in pixels of the view.
 */
public interface FCGestureListener {

    void onDoubleTap(float x, float y);

    /**
     * @param direction one of FCGestureFilter.SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT, SWIPE_RIGHT
     */
    void onSwipe(int direction, float x, float y, float velocityX, float velocityY);

    void onScale(float focusX, float focusY, float scaleFactor);

    void onScroll(float distanceX, float distanceY, float x, float y);

    void onSingleTap(float x, float y);

    void onTouchDown(float x, float y);

    void onTouchUp();
}
