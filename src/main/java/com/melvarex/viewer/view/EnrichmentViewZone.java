/*
 * Holds a child's placement as four fractions of the parent's size: origin x, origin y, width and
 * height. EnrichmentLayout multiplies each by the parent's width or height and rounds; all start
 * at zero, so a child whose width and height factors are left unset is skipped.
 */
package com.melvarex.viewer.view;

public class EnrichmentViewZone {
    private float heightFactor;
    private float originXFactor;
    private float originYFactor;
    private float widthFactor;

    public float getHeightFactor() {
        return heightFactor;
    }

    public float getOriginXFactor() {
        return originXFactor;
    }

    public float getOriginYFactor() {
        return originYFactor;
    }

    public float getWidthFactor() {
        return widthFactor;
    }

    public void setHeightFactor(float heightFactor) {
        this.heightFactor = heightFactor;
    }

    public void setOriginXFactor(float originXFactor) {
        this.originXFactor = originXFactor;
    }

    public void setOriginYFactor(float originYFactor) {
        this.originYFactor = originYFactor;
    }

    public void setWidthFactor(float widthFactor) {
        this.widthFactor = widthFactor;
    }
}
