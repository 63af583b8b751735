/*
 * Builds a fullscreen image slideshow from the launching intent's extras and runs its automatic
 * sliding only while the activity is in the foreground. onCreate parses each slide entry and sets
 * repeat, page marks, auto-slide delay, starting page and background colour on a SlideshowView. It
 * then wraps the view in a FullScreenTemplateLayout that has a close bar. onResume and onPause
 * start and stop the sliding.
 */
package com.melvarex.viewer.view.fullscreen;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.SpecificProperties;
import com.melvarex.viewer.view.SlideshowView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fullscreen activity used to display a slideShow
 *
 */
public class FullScreenDiapoActivity extends AppCompatActivity {

    private SlideshowView slideshowView;
    private int backgroundColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This flag turn fullscreen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The extras are used without a null check, so the activity must be started with a bundle
        // that holds at least the slide list.
        Bundle bundle = getIntent().getExtras();

        slideshowView = new SlideshowView(this);
        slideshowView.setVisibility(View.VISIBLE);
        slideshowView.setupForFullscreen();

        // Create slideshow
        List<String> slidePathList = bundle.getStringArrayList("diapo_slide_list_key");

        List<SlideshowView.SlideshowPageAdapter> slideshowItemList = new ArrayList<>();
        for (String itemPath : slidePathList) {
            // Each entry is split on '#'. The first part is the image path, and the third part,
            // read only when there are exactly three parts, is the legend; the second part is not
            // read. For example "a.jpg#x#Sunset" gives path "a.jpg" and legend "Sunset", while a
            // plain "a.jpg" gives no legend.
            String[] parts = itemPath.split("#");

            SlideshowView.SlideshowPageAdapter slideshowItem = new SlideshowView.SlideshowPageAdapter();
            slideshowItem.resourcePath = parts[0];
            slideshowItem.childType = SlideshowProperties.ChildType.IMAGE;
            slideshowItem.scaleType = SpecificProperties.ScaleType.ASPECT_FIT;
            if (parts.length == 3) {
                slideshowItem.legend = parts[2];
            }
            slideshowItemList.add(slideshowItem);
        }
        boolean isRepeated = bundle.getBoolean("diapo_is_repeated_key");
        slideshowView.initSlideshowView(slideshowItemList, isRepeated);

        boolean showMarks = bundle.getBoolean("diapo_show_marks_key");
        slideshowView.setShowPageIndicator(showMarks);

        int autoSlideDelay = bundle.getInt("diapo_auto_slide_key");
        // A missing key reads as 0, so auto-sliding is switched on only for a positive delay.
        if (autoSlideDelay > 0) {
            slideshowView.setAutoSlideWithPeriod(autoSlideDelay);
        }

        // Checked with containsKey because 0 is a valid page and getInt would also return 0 for a
        // missing key; when the key is absent the view keeps its default page.
        if (bundle.containsKey("diapo_position_key")) {
            int current = bundle.getInt("diapo_position_key");
            slideshowView.setCurrentItem(current);
        }

        // A missing key reads as 0, which is a fully transparent colour.
        backgroundColor = bundle.getInt("background_color_key");
        slideshowView.setBackgroundColor(backgroundColor);

        FullScreenTemplateLayout templateLayout = new FullScreenTemplateLayout(this);
        templateLayout.setContentView(slideshowView);
        setContentView(templateLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts automatic sliding, on first showing and after each pause; without a delay
        // SlideshowView leaves it off.
        slideshowView.startAutomaticAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Automatic sliding is restarted in onResume.
        slideshowView.stopAutomaticAnimation();
    }
}
