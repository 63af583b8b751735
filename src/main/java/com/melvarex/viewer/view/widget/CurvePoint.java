package com.melvarex.viewer.view.widget;

import android.graphics.PointF;

/**
 * One point of a custom zone outline, as fractions of the zone. The control points, when present,
 * shape the curve that arrives at this point: two give a cubic curve, one a quadratic curve, none
 * a straight line.
 */
public class CurvePoint {
    private final PointF originPoint;
    private final PointF firstControlPoint;
    private final PointF secondControlPoint;

    public CurvePoint(PointF originPoint, PointF firstControlPoint, PointF secondControlPoint) {
        this.originPoint = originPoint;
        this.firstControlPoint = firstControlPoint;
        this.secondControlPoint = secondControlPoint;
    }

    public PointF getOriginPoint() {
        return originPoint;
    }

    public PointF getFirstControlPoint() {
        return firstControlPoint;
    }

    public PointF getSecondControlPoint() {
        return secondControlPoint;
    }
}
