/*
 * Stand-in for the Smart AdServer SDK (not available here): the loader shown while a banner
 * loads, a plain grey panel.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class SASRotatingImageLoader extends View {

    public SASRotatingImageLoader(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }
}
