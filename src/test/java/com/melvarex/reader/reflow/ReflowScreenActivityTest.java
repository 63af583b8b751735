/*
 * Builds an issue folder with a reflow index of two articles and their HTML and text bodies, opens
 * the reader with reflow on, and follows the reflow button into ReflowScreenActivity. That
 * screen's Intent is taken from the reader's shadow and built by hand. The web test checks which
 * article is shown and loaded, picks another article, closes the screen and feeds its result back
 * to the reader. The native test reads the shown article's title and text. The last test starts
 * the screen directly on a folder without reflow files and waits for it to finish.
 */
package com.melvarex.reader.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.pourlascience.R;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.reader.ReaderTestSupport;
import com.melvarex.viewer.controller.ReaderViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The reader's reflow button opens the articles of the page shown, in web or native mode, and
 * coming back from an article turns the reader to its first page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReflowScreenActivityTest {

    /**
     * Two articles: a1 on page 2, and a2 on pages 3 and 4, with pages counted from 1 as the
     * assertions below read them. Their ids name the files written under reflow/html and
     * reflow/txt.
     */
    private static final String REFLOW = "[{\"id\":\"a1\",\"date\":\"2026-12-01\",\"title\":\"Les atomes\",\"subtitle\":\"Tout petits\","
            + "\"author\":\"Claire Martin\",\"theme\":\"Physique\",\"pages\":[2],\"images\":[]},"
            + "{\"id\":\"a2\",\"date\":\"2026-12-01\",\"title\":\"Les galaxies\",\"subtitle\":\"Très grandes\","
            + "\"author\":\"Paul Durand\",\"theme\":\"Astronomie\",\"pages\":[3,4],\"images\":[]}]";

    private File issueDir;
    private Intent reflowIntent;

    /**
     * Parent folders are created first, because writeIssue leaves only the PDF in the issue
     * folder.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(issueDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An owned issue of four pages whose reflow folder holds two articles, as a download leaves it. */
    private Intent readerIntent(String reflowType, int startPage) throws Exception {
        issueDir = ReaderTestSupport.writeIssue("4270");
        write("reflow/reflow.json", REFLOW);
        write("reflow/html/a1.html", "<html><body>Les atomes</body></html>");
        write("reflow/html/a2.html", "<html><body>Les galaxies</body></html>");
        write("reflow/txt/a1.txt", "Les atomes sont faits de noyaux.");
        write("reflow/txt/a2.txt", "Les galaxies sont faites d'étoiles.");
        // HAS_REFLOW true overrides the false that readIssueIntent puts, and reflowType selects
        // web or native display.
        return ReaderTestSupport.readIssueIntent("4270", issueDir)
                .putExtra("START_PAGE", startPage).putExtra("HAS_REFLOW", true).putExtra("reflowType", reflowType);
    }

    /** Taps the reader's reflow button once it shows and returns the reflow screen it starts. */
    private ActivityController<ReflowScreenActivity> openReflow(ReaderActivity reader) throws Exception {
        View reflowButton = reader.findViewById(R.id.open_reflow_image_view);
        // The button is not visible right after setup, so it is polled with 100 ms of looper time
        // per round, for up to 200 rounds, before being clicked.
        for (int i = 0; i < 200 && reflowButton.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, reflowButton.getVisibility());
        reflowButton.performClick();
        // Robolectric records the screen the reader starts instead of launching it. The Intent is
        // kept in reflowIntent so the result can later be delivered back with it.
        reflowIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReflowScreenActivity.class.getName(), reflowIntent.getComponent().getClassName());
        return Robolectric.buildActivity(ReflowScreenActivity.class, reflowIntent).setup();
    }

    @Test
    public void webReflowShowsArticleOfThePageAndTurnsReaderToPickedArticle() throws Exception {
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent("web", 3)).setup();
        ReflowScreenActivity reflow = openReflow(reader.get()).get();

        ViewPager pager = reflow.findViewById(R.id.view_pager);
        // Start index 3 is page 4, which belongs to the second article, so the pager opens on item
        // 1.
        assertEquals(1, pager.getCurrentItem());
        String shownUrl = null;
        // The pager holds more than one page at a time, so each child's WebView is checked and the
        // one that last loaded a2.html is kept. Its URL must be a file URL inside the issue
        // folder.
        for (int i = 0; i < pager.getChildCount(); i++) {
            String url = shadowOf((WebView) pager.getChildAt(i).findViewById(R.id.web_view)).getLastLoadedUrl();
            shownUrl = url != null && url.endsWith("a2.html") ? url : shownUrl;
        }
        assertTrue(shownUrl, shownUrl != null && shownUrl.startsWith("file://" + issueDir.getPath() + "/"));
        ListView articles = reflow.findViewById(R.id.articles_list_view);
        assertEquals(2, articles.getAdapter().getCount());

        // Clicking row 0 of the articles list moves the pager to item 0 once the looper runs.
        articles.performItemClick(articles.getAdapter().getView(0, null, articles), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        // Back closes the screen with RESULT_OK and LAST_SELECTED_PAGE 1: article a1 starts on
        // page 2, which is index 1.
        reflow.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(reflow).getResultCode());
        Intent result = shadowOf(reflow).getResultIntent();
        assertEquals(1, result.getIntExtra("LAST_SELECTED_PAGE", -1));

        // Delivering the result with the same Intent lets the reader handle it as the answer to
        // its request, and the reader must turn to index 1.
        shadowOf(reader.get()).receiveResult(reflowIntent, Activity.RESULT_OK, result);
        ReaderViewController pages = (ReaderViewController) reader.get().getSupportFragmentManager()
                .findFragmentById(R.id.reader_fragment_layout);
        assertEquals(1, pages.getCurrentPageIndex());
    }

    @Test
    public void nativeReflowShowsArticleText() throws Exception {
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent("native", 1)).setup();
        ReflowScreenActivity reflow = openReflow(reader.get()).get();

        ViewPager pager = reflow.findViewById(R.id.view_pager);
        // Start index 1 is page 2, inside the first article, so item 0 is current.
        assertEquals(0, pager.getCurrentItem());
        View article = null;
        // The shown page is the child whose left edge equals the pager's scroll offset; with item
        // 0 current, both are 0.
        for (int i = 0; i < pager.getChildCount(); i++) {
            article = pager.getChildAt(i).getLeft() == pager.getScrollX() ? pager.getChildAt(i) : article;
        }
        assertEquals("Les atomes", ((TextView) article.findViewById(R.id.reflow_title)).getText().toString());
        assertEquals("Les atomes sont faits de noyaux.", ((TextView) article.findViewById(R.id.reflow_contenu)).getText().toString().trim());
    }

    @Test
    public void reflowWithoutArticleFileCloses() throws Exception {
        issueDir = ReaderTestSupport.writeIssue("4270");
        // Only the PDF exists here. The screen is started directly with its own extras rather than
        // through the reader.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReflowScreenActivity.class)
                .putExtra("contentId", "4270").putExtra("ISSUE_ROOT_DIR", issueDir.getPath())
                .putExtra("READING_DIRECTION", "LEFT_TO_RIGHT").putExtra("CURRENT_PAGE", 1);
        ReflowScreenActivity reflow = Robolectric.buildActivity(ReflowScreenActivity.class, intent).setup().get();

        // waitUntil allows the screen to finish on a later looper turn rather than only during
        // setup.
        KioskTestSupport.waitUntil("reflow closed", reflow::isFinishing);
    }
}
