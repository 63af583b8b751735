/*
 * Parses slideshow settings: slide-mark visibility, a navigation block (mode, auto-advance time,
 * orientation, looping), a list of children parsed by SlideshowChild, a frame image name and the
 * id of a slideshow to keep in sync with. Navigation fields keep their defaults when "Navigation"
 * is absent. A JSONException stops parsing where it occurs, so fields read later keep their
 * previous values.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowProperties implements SpecificProperties {

    /**
     * Stays -1 when "Navigation" or its "AutomaticSlideTime" is missing.
     */
    public int durationBeforeAutomaticSlide = -1;
    public boolean slideMarksShown;
    public SlideActionType slideType;
    public Orientation orientation;
    public boolean loop;
    public List<SlideshowChild> slideshowChildrenList;
    public String imageFrameName;
    public String idOfSynchronisedSlideShow;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        try {
            // Only a value read as 1 shows the marks; absent gives false.
            this.slideMarksShown = jsonObject.optInt("ShowSlideMarks") == 1;
            if (jsonObject.has("Navigation")) {
                JSONObject navigationObject = jsonObject.getJSONObject("Navigation");
                // Without "Navigation", slideType stays null. Any type other than exactly
                // "Continue", including a missing one, gives SLIDE_BY_SLIDE.
                this.slideType = TextUtils.equals(navigationObject.optString("Type"),
                        "Continue") ? SlideActionType.CONTINUE : SlideActionType.SLIDE_BY_SLIDE;
                if (navigationObject.has("AutomaticSlideTime")) {
                    // A present but non-numeric time reads as 0 and replaces the -1 default.
                    this.durationBeforeAutomaticSlide = navigationObject.optInt("AutomaticSlideTime");
                }
                // Slideshows are always laid out horizontally, whatever the orientation value says
                this.orientation = TextUtils.equals(navigationObject.optString("Orientation"),
                        "Horizontal") ? Orientation.HORIZONTAL : Orientation.HORIZONTAL;
                this.loop = navigationObject.optInt("Loop") == 1;
            }
            if (jsonObject.has("Container")) {
                JSONArray slideshowChildrenArray = jsonObject.getJSONArray("Container");
                // Stays null, not empty, when "Container" is absent.
                this.slideshowChildrenList = new ArrayList<>();
                for (int i = 0; i < slideshowChildrenArray.length(); i++) {
                    SlideshowChild slideshowChild = new SlideshowChild();
                    // An element that is not an object throws here, which ends the loop and leaves
                    // the frame name and sync id below unread.
                    slideshowChild.fillObjectFromJSON(slideshowChildrenArray.getJSONObject(i));
                    slideshowChildrenList.add(slideshowChild);
                }
            }
            // The frame name and sync id both read as "" when absent.
            this.imageFrameName = jsonObject.optString("ImageFrame");
            this.idOfSynchronisedSlideShow = jsonObject.optString("SynchronisedWith");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public enum SlideActionType {
        CONTINUE, SLIDE_BY_SLIDE
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public static class SlideshowChild {
        public ChildType childType;
        public String resource;
        public ScaleType scaleType;
        public String legend;

        public void fillObjectFromJSON(JSONObject jsonObject) {
            try {
                if (jsonObject.has("Type")) {
                    this.childType = getChildTypeFromJson(jsonObject.getString("Type"));
                }
                this.resource = jsonObject.optString("Resource");
                // A missing "ScaleType" gives ASPECT_FILL here, whereas MaskProperties leaves it
                // null.
                this.scaleType = TextUtils.equals(jsonObject.optString("ScaleType"),
                        "AspectFit") ? ScaleType.ASPECT_FIT : ScaleType.ASPECT_FILL;
                this.legend = jsonObject.optString("Legend");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Unmatched or empty types give IMAGE, so a lowercase "video" is treated as an image.
         */
        private ChildType getChildTypeFromJson(String key) {
            if (TextUtils.equals(key, "Video")) {
                return ChildType.VIDEO;
            } else if (TextUtils.equals(key, "WebView")) {
                return ChildType.WEB_VIEW;
            } else {
                return ChildType.IMAGE;
            }
        }
    }

    public enum ChildType {
        IMAGE, WEB_VIEW, VIDEO
    }
}
