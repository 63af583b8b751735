/*
 * Uses the base class's issue and helpers with native graphics, so the colours read back are real
 * drawn pixels. The first test reads the mask and slideshow colours on page 0, double taps the
 * slideshow and builds the full-screen activity from the resulting intent. The second builds the
 * full-screen slideshow directly with three slides and auto slide. The third, on page 3, taps one
 * button to reveal a hidden enrichment and another to turn to page 1.
 */
package com.melvarex.reader;

import static com.melvarex.reader.ReaderTestSupport.PAGE_COLORS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picture enrichments show over their page: a mask, a slideshow that opens full screen on a double
 * tap, and buttons that show a hidden enrichment and turn to a page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnrichmentsTest extends EnrichedIssueTest {

    @Test
    public void maskAndSlideshowShowOnTheirPageAndSlideshowOpensFullScreen() throws Exception {
        openAtPage(0);
        // The mask draws magenta.png and the slideshow cyan.png, so each view's centre shows that
        // file's colour.
        assertEquals(Color.MAGENTA, colorAtCentreOf(enrichment("masque")));
        assertEquals(Color.CYAN, colorAtCentreOf(enrichment("diapo")));

        Intent intent = doubleTap(enrichment("diapo"), FullScreenDiapoActivity.class);
        // Each slide entry is a path followed by #-separated fields; only the path and the first #
        // are checked.
        assertTrue(intent.getStringArrayListExtra("diapo_slide_list_key").get(0).startsWith(issueDir.getPath() + "/enrichment/cyan.png#"));
        Activity diapo = Robolectric.buildActivity(FullScreenDiapoActivity.class, intent).setup().get();
        ReaderTestSupport.idleFor(500);
        View content = diapo.findViewById(android.R.id.content);
        // The full-screen view shows the first slide, so its centre is cyan.
        assertEquals(Color.CYAN, ReaderTestSupport.colorAt(content, 0.5f, 0.5f));
    }

    @Test
    public void fullScreenSlideshowSlidesOnToItsLastPictureAfterAPause() throws Exception {
        String folder = issueDir.getPath() + "/enrichment/";
        // Three slides in the same path#...# form the reader sends, the last at index 2.
        ArrayList<String> slides = new ArrayList<>(Arrays.asList(folder + "cyan.png#0#", folder + "magenta.png#0#", folder + "cyan.png#0#"));
        Intent intent = new Intent().putStringArrayListExtra("diapo_slide_list_key", slides).putExtra("diapo_auto_slide_key", 1);
        ActivityController<FullScreenDiapoActivity> diapo = Robolectric.buildActivity(FullScreenDiapoActivity.class, intent).setup();
        ViewPager pager = find(diapo.get().findViewById(android.R.id.content), ViewPager.class);

        // The pause and resume come before the wait, so auto slide must still run after a resume.
        diapo.pause().resume();
        ReaderTestSupport.idleFor(3000);
        // After three seconds the pager must be at index 2, the last slide.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void buttonsShowAHiddenEnrichmentAndGoToAPage() throws Exception {
        openAtPage(3);
        View hidden = enrichment("cache");
        // Hidden means anything but VISIBLE, so both INVISIBLE and GONE pass.
        assertTrue(hidden.getVisibility() != View.VISIBLE);
        assertEquals(Color.CYAN, colorAtCentreOf(enrichment("montrer")));

        float[] centre = centreOf(enrichment("montrer"));
        // false makes this a single tap; a double tap would open a full-screen activity instead.
        ReaderTestSupport.tap(pagesView, centre[0], centre[1], false);
        ReaderTestSupport.idleFor(1000);
        // Once shown, the hidden enrichment draws magenta at its centre.
        assertEquals(Color.MAGENTA, colorAtCentreOf(hidden));

        centre = centreOf(enrichment("aller"));
        ReaderTestSupport.tap(pagesView, centre[0], centre[1], false);
        // The second button turns to page 1, waited for by its PAGE_COLORS colour at the right
        // edge.
        assertEquals(PAGE_COLORS[1], ReaderTestSupport.waitForColor(pagesView, 0.95f, 0.5f, PAGE_COLORS[1]));
    }
}
