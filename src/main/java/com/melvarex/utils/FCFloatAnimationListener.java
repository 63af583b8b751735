/*
 * Receives float animation steps, each with a mode and the current value.
 */
package com.melvarex.utils;

public interface FCFloatAnimationListener {

    void updateAnimation(int mode, float value);
}
