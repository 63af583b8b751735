/*
 * Base class for the enrichment tests. Before each test it writes issue 4260 through
 * ReaderTestSupport, copies the published_v1.json resource into its enrichment folder and writes
 * the media files. It also makes every shadowed MediaPlayer report ten seconds. Subclasses call
 * openAtPage first, since it sets activity and pagesView, which the other helpers read. Positions
 * are measured relative to the pages view, in pixels for taps and as fractions of its size for
 * colour reads.
 */
package com.melvarex.reader;

import static com.melvarex.reader.ReaderTestSupport.PAGE_COLORS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderViewController;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What the enrichment tests share: an owned issue whose enrichment folder holds the test
 * published_v1.json (slideshow and mask on page 1, video and audio on page 2, a local web page and
 * an embedded web media on page 3, buttons on page 4) and its media, opened at a page; finding an
 * enrichment's view, its colour on screen, and double tapping it.
 */
public abstract class EnrichedIssueTest {

    protected File issueDir;
    protected ReaderActivity activity;
    protected View pagesView;

    @Before
    public void writeIssue() throws Exception {
        // writeIssue returns the issue folder; every file below is written relative to it.
        issueDir = ReaderTestSupport.writeIssue("4260");
        new File(issueDir, "enrichment").mkdirs();
        // getClass() is the running subclass, so the resource is looked up in that subclass's
        // package.
        Files.copy(getClass().getResourceAsStream("published_v1.json"), new File(issueDir, "enrichment/published_v1.json").toPath());
        writeFile("enrichment/encadre.html", "<html><body>Encadré</body></html>");
        // The media files hold only short text, since the shadowed players take their length from
        // the provider set below.
        writeFile("enrichment/film.mp4", "film");
        writeFile("enrichment/son.mp3", "son");
        writePng("cyan.png", Color.CYAN);
        writePng("magenta.png", Color.MAGENTA);
        // Every data source gets a 10000 ms length and no preparation delay, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private void writeFile(String path, String text) throws Exception {
        Files.write(new File(issueDir, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void writePng(String name, int color) throws Exception {
        // A solid 40 by 40 square, so any pixel of the drawn picture, including its centre, has
        // exactly this colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream output = new FileOutputStream(new File(issueDir, "enrichment/" + name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    protected void openAtPage(int page) throws Exception {
        // START_PAGE sets the page the reader opens at.
        activity = Robolectric.buildActivity(ReaderActivity.class,
                ReaderTestSupport.readIssueIntent("4260", issueDir).putExtra("START_PAGE", page)).setup().get();
        ReaderViewController pages = (ReaderViewController) activity.getSupportFragmentManager()
                .findFragmentById(R.id.reader_fragment_layout);
        pagesView = pages.getView();
        // Waits until the pixel at 95% of the width and half the height has this page's colour
        // from PAGE_COLORS, showing the page is drawn; the one second idle after it lets the
        // enrichments load.
        assertEquals(PAGE_COLORS[page], ReaderTestSupport.waitForColor(pagesView, 0.95f, 0.5f, PAGE_COLORS[page]));
        ReaderTestSupport.idleFor(1000);
    }

    protected View enrichment(String id) {
        // Enrichment views carry their id as a tag; the assertion message names the missing id.
        View view = pagesView.findViewWithTag(id);
        assertNotNull(id, view);
        return view;
    }

    protected float[] centreOf(View view) {
        int[] location = new int[2];
        int[] pagesLocation = new int[2];
        view.getLocationInWindow(location);
        pagesView.getLocationInWindow(pagesLocation);
        // Window positions minus the pages view's, plus half the size: a 200 by 80 view at (120,
        // 300) with the pages view at (0, 100) gives (220, 140).
        return new float[]{location[0] - pagesLocation[0] + view.getWidth() / 2f, location[1] - pagesLocation[1] + view.getHeight() / 2f};
    }

    protected int colorAtCentreOf(View view) {
        float[] centre = centreOf(view);
        // colorAt takes fractions of the pages view's size, so the pixel centre is divided by its
        // width and height.
        return ReaderTestSupport.colorAt(pagesView, centre[0] / pagesView.getWidth(), centre[1] / pagesView.getHeight());
    }

    protected Intent doubleTap(View view, Class<? extends Activity> expectedActivity) {
        float[] centre = centreOf(view);
        // The last argument true makes this a double tap; the subclasses pass false for a single
        // tap.
        ReaderTestSupport.tap(pagesView, centre[0], centre[1], true);
        // getNextStartedActivity removes the intent it returns, so a later call sees the next
        // started activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expectedActivity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
