package com.melvarex.viewer.core;

import android.graphics.RectF;

/**
 * A link area on a page, in page units with the origin at the top left. The native side builds
 * the subclasses; PDFCore shifts the rectangle of right-hand pages of a spread in place.
 */
public abstract class LinkInfo {
    public final RectF rect;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }
}
