package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Scroll view of a native reflow article. The first child of its content (the header) moves at
 * half the scroll speed, so the header image slides away more slowly than the text above it.
 */
public class ParallaxScrollView extends ScrollView {

    private static final float PARALLAX_FACTOR = 0.5f;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // reflow_article_layout holds the content in one layout whose first child is the header.
        View header = ((ViewGroup) getChildAt(0)).getChildAt(0);
        // Pulled-down scrolls (negative) leave the header in place.
        header.setTranslationY(Math.max(0, t) * PARALLAX_FACTOR);
    }
}
