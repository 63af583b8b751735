/*
 * Asks the view whether it is drawn with hardware acceleration.
 */
package com.melvarex.utils;

import android.view.View;

public class FCHardwareAcc {

    public static boolean isHardwareAccelerated(View view) {
        return view.isHardwareAccelerated();
    }
}
