/*
 * Each test writes a two-page PDF protected by a user password, opens it through
 * ReaderDataHolder.newInstance with the folder, the file name and a password, and checks what its
 * PDFCore gives back. The expected pixels and rectangles follow from the page drawn in
 * writeIssuePdf, whose PDF coordinates start at the bottom left while the checks read from the top
 * left.
 */
package com.melvarex.viewer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.melvarex.viewer.controller.ReaderDataHolder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The reader opens an issue's password-protected PDF through the native pdf_viewer library.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFCoreTest {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so every test writes
     * its own issue.pdf.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two 300x400 pages; the first has a black 100x100 square in its bottom left corner and the
     * words "Bonjour lecteur" with their baseline 100 points from the top.
     */
    private void writeIssuePdf(File file, String password) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    if (i == 0) {
                        // PDF space starts at the bottom left, so this square covers rows 300 to
                        // 400 counted from the top of the 400-point page.
                        content.addRect(0, 0, 100, 100);
                        content.fill();
                    }
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // Baseline 300 up from the bottom, that is 400 - 300 = 100 from the top, which
                    // the search check relies on.
                    content.newLineAtOffset(50, 300);
                    content.showText(i == 0 ? "Bonjour lecteur" : "Page deux");
                    content.endText();
                }
            }
            // The given password is the user password needed to open the file; "owner" is only the
            // owner password.
            document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            document.save(file);
        }
    }

    @Test
    public void opensProtectedIssueRendersAndSearches() throws Exception {
        writeIssuePdf(new File(folder.getRoot(), "issue.pdf"), "secret");

        ReaderDataHolder holder = ReaderDataHolder.newInstance(folder.getRoot().getPath(), "issue.pdf", "secret");
        assertEquals(2, holder.getDocumentPagesCount());

        PDFCore core = holder.getMuPDFCore();
        // Expected to render the 100x100 patch at (0, 300) of page 0 shown at 300x400, the bottom
        // left corner where the square lies.
        Bitmap patch = core.drawPage(0, 300, 400, 0, 300, 100, 100);
        assertEquals(Color.BLACK, patch.getPixel(50, 50));
        Bitmap top = core.drawPage(0, 300, 400, 0, 0, 40, 40);
        assertEquals(Color.WHITE, top.getPixel(20, 20));

        RectF[] hits = core.searchTextInPage(0, "lecteur");
        assertEquals(1, hits.length);
        // "Bonjour " in 24-point Helvetica is about 89 points wide from x 50, so "lecteur" starts
        // past 100, and its box bottom sits near the baseline at 100.
        assertTrue(hits[0].left > 100 && hits[0].top < 100 && hits[0].bottom > 95 && hits[0].bottom < 110);
        assertEquals(0, core.searchTextInPage(1, "lecteur").length);
    }

    @Test
    public void zoomedPatchOfLonePageOnTheLeftShowsItsRegion() throws Exception {
        writeIssuePdf(new File(folder.getRoot(), "issue.pdf"), "secret");

        PDFCore core = ReaderDataHolder.newInstance(folder.getRoot().getPath(), "issue.pdf", "secret").getMuPDFCore();
        core.setDisplayPagesCount(2);
        // Read right to left, the first spread shows page 0 alone on its left half.
        core.setReadingInverted(true);
        // With page 0 on the left 300 of a 600-wide spread, this patch spans page x 50 to 150, so
        // its columns 0 to 50 show the square's x 50 to 100 and the rest is blank page.
        Bitmap patch = core.drawPage(0, 600, 400, 50, 300, 100, 100);
        assertEquals(Color.BLACK, patch.getPixel(25, 50));
        assertEquals(Color.WHITE, patch.getPixel(75, 50));
    }

    @Test
    public void wrongPasswordLeavesNoPages() throws Exception {
        writeIssuePdf(new File(folder.getRoot(), "issue.pdf"), "secret");

        // A password other than the user password is expected to give zero pages rather than an
        // exception.
        ReaderDataHolder holder = ReaderDataHolder.newInstance(folder.getRoot().getPath(), "issue.pdf", "other");
        assertEquals(0, holder.getDocumentPagesCount());
    }
}
