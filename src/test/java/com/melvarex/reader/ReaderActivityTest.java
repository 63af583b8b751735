package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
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

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.pourlascience.R;
import com.melvarex.viewer.controller.ReaderViewController;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * An owned issue, stored as its password-protected PDF in its issue folder, opens in the reader at
 * the start page ReadIssueAction hands on, shows that page, and a swipe turns to the next page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    /** Each page of the test issue is filled with one colour, so the page shown can be told. */
    private static final int[] PAGE_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};

    private File writeIssue(String contentId, String password) throws Exception {
        File issueDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/" + contentId);
        issueDir.mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int color : PAGE_COLORS) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
                    content.addRect(0, 0, 300, 400);
                    content.fill();
                }
            }
            document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            document.save(new File(issueDir, contentId + ".pdf"));
        }
        return issueDir;
    }

    /** The extras ReadIssueAction.startReaderForIssue puts for an owned issue opened at a page. */
    private Intent readIssueIntent(String contentId, File issueDir, int startPage) {
        Bundle extras = new Bundle();
        extras.putString("contentId", contentId);
        extras.putInt("PREVIEW_PERIOD", 0);
        extras.putInt("START_PAGE", startPage);
        extras.putBoolean("SEARCH_ENABLED", true);
        extras.putString("PLAY_MODE", ReadIssueAction.IssuePlayMode.STANDARD.toString());
        extras.putString("ID_FOR_PUBLISHER", "PLS-" + contentId);
        extras.putString("CONTENT_DATE", "2026-12-01");
        extras.putBoolean("HAS_REFLOW", false);
        extras.putString("PDF_DECRYPTION_KEY", "secret");
        extras.putString("ISSUE_DIR", issueDir.getPath());
        extras.putString("DOCUMENT_NAME", contentId + ".pdf");
        return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtras(extras);
    }

    /** Runs the main looper, giving the reader's background renders time, until the colour shows. */
    private int waitForCentreColor(View view, int expectedColor) throws InterruptedException {
        int color = 0;
        for (int i = 0; i < 200 && color != expectedColor; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            color = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        }
        return color;
    }

    private void swipeLeft(View view) {
        long downTime = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float startX = view.getWidth() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int step = 1; step <= 10; step++) {
            float x = startX - step * view.getWidth() * 0.08f;
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + step * 40, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 440, MotionEvent.ACTION_UP, startX - view.getWidth() * 0.8f, y, 0));
    }

    @Test
    public void opensOwnedIssueAtStartPageAndSwipesToNextPage() throws Exception {
        File issueDir = writeIssue("4242", "secret");

        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, readIssueIntent("4242", issueDir, 1)).setup().get();
        ReaderViewController readerViewController = (ReaderViewController) activity.getSupportFragmentManager()
                .findFragmentById(R.id.reader_fragment_layout);
        View pagesView = readerViewController.getView();

        assertEquals(Color.GREEN, waitForCentreColor(pagesView, Color.GREEN));
        assertEquals(1, readerViewController.getCurrentPageIndex());

        swipeLeft(pagesView);

        assertEquals(Color.BLUE, waitForCentreColor(pagesView, Color.BLUE));
        assertEquals(2, readerViewController.getCurrentPageIndex());
    }
}
