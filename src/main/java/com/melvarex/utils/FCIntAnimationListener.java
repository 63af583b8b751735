/*
 * Receives integer animation steps, each with a mode and the current value.
 */
package com.melvarex.utils;

public interface FCIntAnimationListener {

    void updateAnimation(int mode, int value);
}
