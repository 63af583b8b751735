package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.RectF;
import android.os.Build;
import android.widget.ImageView;

import com.melvarex.viewer.model.PlacementZone;

import java.util.ArrayList;
import java.util.List;

/**
 * An image stretched over its zone and clipped to the zone's shape: a rectangle, an oval, or an
 * outline of curve points given as fractions of the view. INSIDE draws the image and the shape
 * colour inside the shape; OUTSIDE draws the image only outside it, which lets a copy of the page
 * cover the parts of an enrichment that lie outside its shape.
 */
public class ShapedImageView extends ImageView {

    public enum DrawDirection {
        INSIDE, OUTSIDE
    }

    private DrawDirection drawDirection = DrawDirection.INSIDE;
    private PlacementZone.ZoneShape zoneShape = PlacementZone.ZoneShape.RECTANGLE;
    private final List<CurvePoint> pointFactorsList = new ArrayList<>();
    private int shapeBackgroundColor = Color.TRANSPARENT;
    private final Path shapePath = new Path();

    public ShapedImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public void addPointFactorsList(List<CurvePoint> pointFactorsList) {
        this.pointFactorsList.addAll(pointFactorsList);
        invalidate();
    }

    public void drawShapeWithBackgroundColor(int color) {
        shapeBackgroundColor = color;
        invalidate();
    }

    public void setDrawShapeDirection(DrawDirection drawDirection) {
        this.drawDirection = drawDirection;
        invalidate();
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        invalidate();
    }

    /**
     * A custom shape without points, like a rectangle, covers the whole view.
     */
    private void buildShapePath(int width, int height) {
        shapePath.reset();
        if (zoneShape == PlacementZone.ZoneShape.OVAL) {
            shapePath.addOval(new RectF(0, 0, width, height), Path.Direction.CW);
        } else if (zoneShape == PlacementZone.ZoneShape.CUSTOM && !pointFactorsList.isEmpty()) {
            PointF first = pointFactorsList.get(0).getOriginPoint();
            shapePath.moveTo(first.x * width, first.y * height);
            for (int i = 1; i <= pointFactorsList.size(); i++) {
                // The last step goes back to the first point, using that point's controls.
                addCurveToPoint(pointFactorsList.get(i % pointFactorsList.size()), width, height);
            }
            shapePath.close();
        } else {
            shapePath.addRect(0, 0, width, height, Path.Direction.CW);
        }
    }

    private void addCurveToPoint(CurvePoint curvePoint, int width, int height) {
        PointF point = curvePoint.getOriginPoint();
        PointF firstControl = curvePoint.getFirstControlPoint();
        PointF secondControl = curvePoint.getSecondControlPoint();
        if (firstControl != null && secondControl != null) {
            shapePath.cubicTo(firstControl.x * width, firstControl.y * height,
                    secondControl.x * width, secondControl.y * height,
                    point.x * width, point.y * height);
        } else if (firstControl != null || secondControl != null) {
            PointF control = firstControl != null ? firstControl : secondControl;
            shapePath.quadTo(control.x * width, control.y * height, point.x * width, point.y * height);
        } else {
            shapePath.lineTo(point.x * width, point.y * height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        buildShapePath(getWidth(), getHeight());
        int saveCount = canvas.save();
        if (drawDirection == DrawDirection.INSIDE) {
            canvas.clipPath(shapePath);
            canvas.drawColor(shapeBackgroundColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(shapePath);
        } else {
            canvas.clipPath(shapePath, Region.Op.DIFFERENCE);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
