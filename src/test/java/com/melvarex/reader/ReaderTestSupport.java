/*
 * Builds the fixtures and gestures the reader tests share. writeIssue renders a four-page,
 * password-protected PDF into the app's files directory, and readIssueIntent pairs that folder
 * with the extras the reader needs, including the matching decryption key. downloadIssue instead
 * goes through the real download path and waits until the issue is stored. Drawing is checked by
 * rendering a view into a bitmap and reading one pixel. The wait helpers sleep in real time while
 * running the main looper, so work on other threads and on the main thread both get to run.
 * Gestures are synthetic MotionEvents dispatched straight to a view.
 */
package com.melvarex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the reader tests share: an issue folder as a download leaves it (its protected PDF, one
 * colour a page and one word in a corner), or a download from the replacement server; the
 * reader's extras; a view's pixels; swipes and taps.
 */
public final class ReaderTestSupport {

    /**
     * Index i of both arrays describes page i: its fill colour and the single word drawn on it.
     * writeIssue walks PAGE_COLORS and indexes PAGE_WORDS with the same i, so the two arrays must
     * keep the same length.
     */
    static final int[] PAGE_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    static final String[] PAGE_WORDS = {"couverture", "atome", "galaxie", "atome"};

    private ReaderTestSupport() {
    }

    /**
     * The folder is issues/<contentId> under the app's files directory, so tests that reuse a
     * content id write into the same place.
     */
    public static File writeIssue(String contentId) throws Exception {
        File issueDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/" + contentId);
        issueDir.mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < PAGE_COLORS.length; i++) {
                int color = PAGE_COLORS[i];
                // Each page is 300 by 400 points, and the rectangle below covers all of it, so any
                // sampled pixel away from the word shows the page colour.
                PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDFBox takes colour components from 0 to 1, so each 0–255 channel is divided
                    // by 255; Color.GREEN gives 0, 1, 0.
                    content.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
                    content.addRect(0, 0, 300, 400);
                    content.fill();
                    content.setNonStrokingColor(0f, 0f, 0f);
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                    // The PDF origin is at the bottom left, so y 385 on a 400-high page puts the
                    // word near the top-left corner, away from the centre points the tests sample.
                    content.newLineAtOffset(10, 385);
                    content.showText(PAGE_WORDS[i]);
                    content.endText();
                }
            }
            // The user password here must match PDF_DECRYPTION_KEY in readIssueIntent, or the
            // reader cannot open the file. A default AccessPermission grants every permission.
            document.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
            // The file name, contentId plus .pdf, must equal DOCUMENT_NAME in readIssueIntent.
            document.save(new File(issueDir, contentId + ".pdf"));
        }
        return issueDir;
    }

    /** The extras ReadIssueAction.startReaderForIssue puts for an owned issue. */
    public static Intent readIssueIntent(String contentId, File issueDir) {
        Bundle extras = new Bundle();
        extras.putString("contentId", contentId);
        extras.putInt("PREVIEW_PERIOD", 0);
        extras.putBoolean("SEARCH_ENABLED", true);
        extras.putString("PLAY_MODE", ReadIssueAction.IssuePlayMode.STANDARD.toString());
        extras.putString("ID_FOR_PUBLISHER", "PLS-" + contentId);
        extras.putBoolean("HAS_REFLOW", false);
        // ISSUE_DIR and DOCUMENT_NAME together locate the file writeIssue saved. HAS_REFLOW is
        // false here, and tests that need reflow override it with putExtra on the returned Intent.
        extras.putString("PDF_DECRYPTION_KEY", "secret");
        extras.putString("ISSUE_DIR", issueDir.getPath());
        extras.putString("DOCUMENT_NAME", contentId + ".pdf");
        // The extras go into a new Intent aimed at ReaderActivity, so callers can chain putExtra
        // calls to add or override values.
        return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtras(extras);
    }

    /** Downloads the issue from the replacement server as the app does; destroy the activity after. */
    static ActivityController<FragmentActivity> downloadIssue(String contentId) throws Exception {
        // The activity from startDataChain hosts the DownloadManager fragment. commitNow attaches
        // it at once, so the manager exists before the download starts.
        ActivityController<FragmentActivity> activityController = KioskTestSupport.startDataChain();
        DownloadManager downloadManager = new DownloadManager();
        activityController.get().getSupportFragmentManager().beginTransaction()
                .add(downloadManager, "download_manager").commitNow();
        // The manager reads its saved queue in the background, as at the app's start.
        Field savedQueue = DownloadManager.class.getDeclaredField("dataDumpJSONObject");
        savedQueue.setAccessible(true);
        // Waiting until the field is non-null keeps the download from being queued while that
        // background read is still pending.
        KioskTestSupport.waitUntil("saved download queue", () -> savedQueue.get(downloadManager) != null);
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        // ALL asks for every part of the issue to be fetched.
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(activityController.get(), issue);
        // The issue counts as installed only when all three conditions hold: the download list is
        // empty, the issue's json file exists under its storage path, and the storage manager
        // reports it on storage.
        KioskTestSupport.waitUntil("installed issue", () -> downloadManager.getDownloadsList().isEmpty()
                && new File(issue.getLocalStoragePath(), contentId + ".json").exists()
                && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        return activityController;
    }

    static int colorAt(View view, float xFraction, float yFraction) {
        // The view is drawn again into an ARGB_8888 bitmap of its own size, so the pixel reflects
        // its current drawing. On a 1080-wide view, xFraction 0.5 reads column 540. A view that
        // has not been laid out has zero size, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (view.getWidth() * xFraction), (int) (view.getHeight() * yFraction));
    }

    /** Runs the main looper until the colour shows (4 s at most). */
    static int waitForColor(View view, float xFraction, float yFraction, int expectedColor) throws InterruptedException {
        // Starting at 0 makes the loop run at least once. The last colour read is returned instead
        // of failing here, so the caller's assertEquals reports what was actually drawn.
        int color = 0;
        for (int i = 0; i < 200 && color != expectedColor; i++) {
            // The real-time sleep gives background rendering time to progress, and idle() then
            // runs whatever the main looper has queued before the next sample.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            color = colorAt(view, xFraction, yFraction);
        }
        return color;
    }

    static void idleFor(long milliseconds) throws InterruptedException {
        // Works in 20 ms steps: 500 runs 25 rounds, and a value that is not a multiple of 20
        // rounds up, so 30 runs two rounds (40 ms).
        for (long waited = 0; waited < milliseconds; waited += 20) {
            Thread.sleep(20);
            // Unlike idle(), idleFor also moves the looper clock forward, so delayed messages such
            // as animation frames become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A swipe across most of the view's width, leftwards or rightwards. */
    static void swipe(View view, boolean leftwards) {
        // Every event shares downTime as the start of the gesture, and event times step 40 ms
        // apart, so the gesture has a velocity.
        long downTime = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float direction = leftwards ? -1 : 1;
        // A leftward swipe starts at 90% of the width and moves 8% per step for ten steps, ending
        // at 10%. On a 1000-wide view that is 900 down to 100, and the final UP at startX minus
        // 800 is the same point.
        float startX = leftwards ? view.getWidth() * 0.9f : view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int step = 1; step <= 10; step++) {
            float x = startX + direction * step * view.getWidth() * 0.08f;
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + step * 40, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP comes 40 ms after the last MOVE at the same position, so the release adds no
        // movement.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 440, MotionEvent.ACTION_UP,
                startX + direction * view.getWidth() * 0.8f, y, 0));
    }

    /** A tap, or a double tap, at a point of the view. */
    static void tap(View view, float x, float y, boolean doubleTap) {
        // Each tap gets its own down time and 100 ms of looper time before the next, inside
        // Android's default 300 ms double-tap timeout. The closing 400 ms passes that timeout, so
        // a single tap is confirmed.
        for (int i = 0; i < (doubleTap ? 2 : 1); i++) {
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
