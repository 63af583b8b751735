/*
 * Describes where an enrichment sits on the page: a shape, an origin and size given as factors, a
 * fill color and a list of curve points with optional control points. The constructor sets a
 * transparent rectangle with an empty point list, and parsing overwrites only what the JSON
 * supplies. A JSONException stops parsing at the failing key, and points already added are kept.
 */
package com.melvarex.viewer.model;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import com.melvarex.viewer.view.widget.CurvePoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementZone {

    // PUBLIC PROPERTIES
    public ZoneShape zoneShape;
    public float originXFactor;
    public float originYFactor;
    public float widthFactor;
    public float heightFactor;
    public int color;
    public List<CurvePoint> pointsList;

    public PlacementZone() {
        this.zoneShape = ZoneShape.RECTANGLE;
        this.pointsList = new ArrayList<>();
        this.color = Color.TRANSPARENT;
    }

    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            if (jsonObject.has("Type")) {
                // Matching is case-sensitive and lowercase: "oval" gives OVAL, but "Oval" gives
                // RECTANGLE.
                this.zoneShape = getZoneShapeFromName(jsonObject.getString("Type"));
            }
            // optDouble yields NaN for an absent or non-numeric key, so a missing "X" leaves
            // originXFactor as NaN, not 0.
            this.originXFactor = (float) jsonObject.optDouble("X");
            this.originYFactor = (float) jsonObject.optDouble("Y");
            this.widthFactor = (float) jsonObject.optDouble("Width");
            this.heightFactor = (float) jsonObject.optDouble("Height");

            if (jsonObject.has("Color")) {
                JSONObject colorObject = jsonObject.getJSONObject("Color");
                // All four channels are required, and a missing one throws and skips the points.
                // Arguments go in ARGB order, so A=255, R=255, G=0, B=0 gives opaque red.
                this.color = Color.argb(colorObject.getInt("A"),
                        colorObject.getInt("R"),
                        colorObject.getInt("G"),
                        colorObject.getInt("B"));
            }
            if (jsonObject.has("Points")) {
                JSONArray pointsArray = jsonObject.getJSONArray("Points");
                for (int i = 0; i < pointsArray.length(); i++) {
                    JSONObject object = pointsArray.getJSONObject(i);
                    // Each point needs numeric X and Y; otherwise parsing stops and the earlier
                    // points are kept.
                    PointF originPoint = new PointF((float) object.getDouble("X"), (float) object.getDouble("Y"));
                    PointF controlPoint0 = null;
                    PointF controlPoint1 = null;
                    // The key is read as spelled, "ControlsPoints". The first entry becomes
                    // controlPoint0 and the second controlPoint1, extra entries are ignored, and
                    // missing ones are passed as null.
                    if (object.has("ControlsPoints")) {
                        JSONArray controlPointsArray = object.getJSONArray("ControlsPoints");
                        if (controlPointsArray.length() >= 1) {
                            JSONObject controlObject = controlPointsArray.getJSONObject(0);
                            if (controlObject != null) {
                                controlPoint0 = new PointF((float) controlObject.getDouble("X"), (float) controlObject.getDouble("Y"));
                            }
                        }
                        if (controlPointsArray.length() >= 2) {
                            JSONObject controlObject = controlPointsArray.getJSONObject(1);
                            if (controlObject != null) {
                                controlPoint1 = new PointF((float) controlObject.getDouble("X"), (float) controlObject.getDouble("Y"));
                            }
                        }
                    }
                    CurvePoint curvePoint = new CurvePoint(originPoint, controlPoint0, controlPoint1);
                    // Points are appended, so a second call adds to the points from the first.
                    this.pointsList.add(curvePoint);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ZoneShape getZoneShapeFromName(String key) {
        if (TextUtils.equals(key, "oval")) {
            return ZoneShape.OVAL;
        } else if (TextUtils.equals(key, "custom")) {
            return ZoneShape.CUSTOM;
        } else {
            return ZoneShape.RECTANGLE;
        }
    }

    public enum ZoneShape {
        RECTANGLE, OVAL, CUSTOM
    }
}
