/*
 * Wraps a native document engine: it opens a file, counts and sizes pages, renders pages or
 * patches of pages into bitmaps, and finds text hits and links. The native side holds a current
 * page. gotoPage moves it, refreshes pageWidth and pageHeight, and caches that size in
 * singlePageSizes, and later reads rely on those values. Most native calls run under the object's
 * own lock. With displayPagesCount at 2, indices name spreads: spread 0 holds page 0 alone and
 * spread n holds pages 2n-1 and 2n where they exist. drawPage, searchTextInPage and getPageLinks
 * lay each spread out in one coordinate space whose halves swap when readingInverted is set.
 */
package com.melvarex.viewer.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

public class PDFCore {
    static {
        // The viewer library is loaded unconditionally. The second library is tried only when the
        // native side reports gprf support, and a failed load just leaves gs_so_available false.
        System.loadLibrary("pdf_viewer");
        if (PDFCore.gprfSupportedInternal()) {
            try {
                System.loadLibrary("gs");
                gs_so_available = true;
            } catch (UnsatisfiedLinkError e) {
                gs_so_available = false;
            }
        }
    }

    /**
     * Sizes of single pages, filled only by gotoPage. getSinglePageSize falls back to (1,1) for a
     * page that has not been selected yet.
     */
    private final SparseArray<PointF> singlePageSizes;
    /**
     * Shared cookie that drawPage and updatePage pass to native rendering; extractZonePage uses
     * its own instead.
     */
    private Cookie cookie;
    /**
     * Native document handle from openFile. A value of 0 means no open document, and onDestroy
     * resets it to 0.
     */
    private long globals;
    /**
     * Stays -1 until getPageCount first asks the native side for the count; gotoPage clamps page
     * numbers against it.
     */
    private int numPages = -1;
    private int displayPagesCount = 1;
    /**
     * Last size built by getPageSize. It is cleared when the display mode changes because its
     * meaning depends on the mode.
     */
    private PointF pageSize;
    /**
     * Size of the page gotoPage last selected. Rendering code reads these right after gotoPage to
     * derive patch heights.
     */
    private float pageWidth;
    private float pageHeight;
    private String file_format;
    private static boolean gs_so_available;
    /**
     * When true, spreads are laid out right to left by drawPage, searchTextInPage and
     * getPageLinks.
     */
    private boolean readingInverted;

    /**
     * Opens the file natively and throws if no handle comes back. The cookie, format and size
     * cache are set up only after a successful open.
     */
    public PDFCore(String path) throws Exception {
        globals = openFile(path);
        if (globals == 0) {
            throw new Exception(String.format("Cannot open file: %s", path));
        }
        cookie = new Cookie();
        file_format = fileFormatInternal();
        singlePageSizes = new SparseArray<>();
    }

    /**
     * Reports true only if the native flag is set and the gs library also loaded in the static
     * block.
     */
    public static boolean gprfSupported() {
        if (!gs_so_available) return false;
        return gprfSupportedInternal();
    }

    /**
     * Destroys the cookie only while a document is open and then zeroes the handle, so a second
     * call does not destroy the cookie again; destroying() still runs on every call.
     */
    public void onDestroy() {
        synchronized (this) {
            if (globals != 0) cookie.destroy();
            destroying();
            globals = 0;
        }
    }

    /**
     * Owns one native cookie pointer, which the render natives receive as a long. A zero pointer
     * from createCookie is raised as OutOfMemoryError, so no Cookie is built around a zero
     * pointer.
     */
    public class Cookie {
        private final long cookiePtr;

        public Cookie() {
            cookiePtr = createCookie();
            if (cookiePtr == 0) {
                throw new OutOfMemoryError();
            }
        }

        public void abort() {
            abortCookie(cookiePtr);
        }

        public void destroy() {
            destroyCookie(cookiePtr);
        }
    }

    /**
     * Clamps pageNum into 0..numPages-1 (with 10 pages, 12 becomes 9 and -1 becomes 0). It then
     * makes that page the native current page and records its size in the fields and the cache.
     */
    private void gotoPage(int pageNum) {
        if (pageNum > numPages - 1) {
            pageNum = numPages - 1;
        } else if (pageNum < 0) {
            pageNum = 0;
        }

        gotoPageInternal(pageNum);
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();

        PointF pageSize = new PointF();
        pageSize.x = pageWidth;
        pageSize.y = pageHeight;
        singlePageSizes.put(pageNum, pageSize);
    }

    private Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Renders one patch of a view into a new patchWidth by patchHeight bitmap. In single-page mode
     * the patch comes straight from pageNumber. In two-page mode pageNumber is a spread and
     * viewWidth spans both halves; each half is rendered into its own temporary bitmap and painted
     * at its x position. On OutOfMemoryError the bitmap is cleared if a canvas exists, and the
     * result is null if the bitmap itself could not be allocated.
     */
    public Bitmap drawPage(int pageNumber,
                           int viewWidth, int viewHeight,
                           int patchX, int patchY,
                           int patchWidth, int patchHeight) {
        synchronized (this) {
            // Bitmap.createBitmap rejects a zero dimension, so an empty patch is rendered as 1
            // pixel wide or high.
            if (patchWidth == 0) {
                patchWidth = 1;
            }
            if (patchHeight == 0) {
                patchHeight = 1;
            }

            Bitmap bm = null;
            Canvas c = null; // used to paint the bitmap
            try {
                bm = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);
                c = new Canvas(bm);
                c.drawColor(Color.TRANSPARENT);
                if (displayPagesCount == 1) {
                    gotoPage(pageNumber);
                    // The native drawPage renders the current page, so gotoPage must run first.
                    drawPage(bm, viewWidth, viewHeight, patchX, patchY, patchWidth, patchHeight, cookie.cookiePtr);
                } else {
                    // First page index of the spread: spread 0 gives page 0, and spread 3 gives 5,
                    // for pages 5 and 6.
                    int offset = pageNumber == 0 ? 0 : pageNumber * 2 - 1;

                    // The left half gets the floor of half the width and the right half gets the
                    // rest, so viewWidth 1001 gives 500 and 501. With patchX 400 and patchWidth
                    // 300, leftPatchWidth is 100 and rightPatchWidth is 200. With patchX 600,
                    // leftPatchWidth is -100, clamped to 0, so all 300 columns fall on the right.
                    int realRightWidth = viewWidth / 2;
                    int rightWidth = viewWidth - realRightWidth;
                    int leftPatchWidth = Math.min(realRightWidth, realRightWidth - patchX);
                    leftPatchWidth = leftPatchWidth < 0 ? 0 : leftPatchWidth;
                    int rightPatchWidth = patchWidth - leftPatchWidth;
                    // In normal order the first spread shows only page 0, on the right. Read right
                    // to left, that slot goes to the last page.
                    if (!readingInverted && offset == 0 || readingInverted && offset == numPages - 1) {
                        // Single page shown on the right half of a white spread
                        c.drawColor(Color.WHITE);
                        if (rightPatchWidth > 0) {
                            Bitmap rightPatch = Bitmap.createBitmap(rightPatchWidth, patchHeight, getBitmapConfig());
                            gotoPage(offset);
                            // The height keeps the page's aspect ratio at half the width, e.g.
                            // 800/600 × 501 = 668. pageWidth and pageHeight are current only
                            // because gotoPage ran on the line before.
                            int realRightHeight = (int) (pageHeight / pageWidth * rightWidth);
                            // If the patch starts inside the left half, the right page is rendered
                            // from its own x 0. Otherwise the patch x is moved into right-page
                            // coordinates, e.g. 600 - 500 = 100.
                            int rpx = leftPatchWidth == 0 ? patchX - realRightWidth : 0;
                            drawPage(rightPatch, rightWidth, realRightHeight, rpx, patchY, rightPatchWidth, patchHeight, cookie.cookiePtr);
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            c.drawBitmap(rightPatch, leftPatchWidth, 0, paint);
                            // The patch is already painted into bm, so the temporary bitmap is
                            // freed at once.
                            recycleBitmap(rightPatch);
                        }
                    } else if (!readingInverted && offset == numPages - 1 || readingInverted && offset == 0) {
                        // Single page shown on the left half of a white spread
                        c.drawColor(Color.WHITE);

                        if (leftPatchWidth > 0) {
                            Bitmap leftPatch = Bitmap.createBitmap(leftPatchWidth, patchHeight, getBitmapConfig());
                            gotoPage(offset);
                            int realLeftHeight = (int) (pageHeight / pageWidth * realRightWidth);

                            // The left half starts at x 0 of the spread, so patchX is already in
                            // left-page coordinates.
                            int lpx = patchX;
                            drawPage(leftPatch, realRightWidth, realLeftHeight, lpx, patchY, leftPatchWidth, patchHeight, cookie.cookiePtr);
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            c.drawBitmap(leftPatch, 0, 0, paint);
                            recycleBitmap(leftPatch);
                        }
                    } else {
                        // Full spread: normal order puts offset on the left and offset+1 on the
                        // right, and reading right to left swaps them.
                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        if (leftPatchWidth > 0) {
                            Bitmap leftPatch = Bitmap.createBitmap(leftPatchWidth, patchHeight, getBitmapConfig());
                            if (readingInverted) {
                                gotoPage(offset + 1);
                            } else {
                                gotoPage(offset);
                            }
                            int realLeftHeight = (int) (pageHeight / pageWidth * realRightWidth);
                            drawPage(leftPatch, realRightWidth, realLeftHeight, patchX, patchY, leftPatchWidth, patchHeight, cookie.cookiePtr);
                            c.drawBitmap(leftPatch, 0, 0, paint);
                            recycleBitmap(leftPatch);
                        }

                        if (rightPatchWidth > 0) {
                            Bitmap rightPatch = Bitmap.createBitmap(rightPatchWidth, patchHeight, getBitmapConfig());
                            if (readingInverted) {
                                gotoPage(offset);
                            } else {
                                gotoPage(offset + 1);
                            }
                            int realRightHeight = (int) (pageHeight / pageWidth * rightWidth);
                            int rpx = leftPatchWidth == 0 ? patchX - realRightWidth : 0;
                            drawPage(rightPatch, rightWidth, realRightHeight, rpx, patchY, rightPatchWidth, patchHeight, cookie.cookiePtr);
                            c.drawBitmap(rightPatch, leftPatchWidth, 0, paint);
                            recycleBitmap(rightPatch);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                if (c != null) {
                    c.drawColor(Color.TRANSPARENT);
                }
            }
            return bm;
        }
    }

    /**
     * Guarded so that a bitmap already recycled elsewhere is skipped.
     */
    private void recycleBitmap(Bitmap bmp) {
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Redraws a patch on a copy of the holder's bitmap and returns null when the holder has no
     * live bitmap. In two-page mode each half is a subset bitmap cut from the copy with
     * Bitmap.createBitmap. That subset is passed with its page to updatePageInternal and then
     * painted back at its x position.
     */
    public Bitmap updatePage(BitmapHolder h, int pageNumber,
                             int viewWidth, int viewHeight,
                             int patchX, int patchY,
                             int patchWidth, int patchHeight) {
        synchronized (this) {
            Bitmap oldbm = h.getBm();
            if (oldbm == null || oldbm.isRecycled()) {
                return null;
            }
            // The copy is mutable so that the canvas and the native update can write into it; the
            // holder's own bitmap is not drawn on.
            Bitmap bm = oldbm.copy(getBitmapConfig(), true);
            Canvas c = null; // used to paint the bitmap
            try {
                c = new Canvas(bm);
                c.drawColor(Color.TRANSPARENT);
                if (displayPagesCount == 1) {
                    updatePageInternal(bm, pageNumber, viewWidth, viewHeight, patchX, patchY, patchWidth, patchHeight,
                            cookie.cookiePtr);
                } else {
                    int offset = pageNumber == 0 ? 0 : pageNumber * 2 - 1;

                    int realRightWidth = viewWidth / 2;
                    int rightWidth = viewWidth - realRightWidth;
                    // This is the same split as in drawPage, except that leftPatchWidth is also
                    // capped by patchWidth. For example, with a 500 half, patchX 0 and patchWidth
                    // 300 give 300 on the left and 0 on the right.
                    int leftPatchWidth = Math.min(Math.min(realRightWidth, patchWidth), realRightWidth - patchX);
                    leftPatchWidth = leftPatchWidth < 0 ? 0 : leftPatchWidth;
                    int rightPatchWidth = patchWidth - leftPatchWidth;
                    if (offset == numPages - 1) {
                        if (leftPatchWidth > 0) {
                            Bitmap leftPatch = Bitmap.createBitmap(bm, 0, 0, leftPatchWidth, patchHeight);

                            int lpx = leftPatchWidth == 0 ? patchX - realRightWidth : 0;
                            updatePageInternal(leftPatch, offset, realRightWidth, viewHeight, lpx, patchY, leftPatchWidth, patchHeight
                                    , cookie.cookiePtr);
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            c.drawBitmap(leftPatch, 0, 0, paint);
                            recycleBitmap(leftPatch);
                        }
                    } else if (offset == 0) {
                        if (rightPatchWidth > 0) {
                            Bitmap rightPatch = Bitmap.createBitmap(bm, leftPatchWidth, 0, rightPatchWidth, patchHeight);
                            gotoPage(offset);
                            int lpx = leftPatchWidth == 0 ? patchX - realRightWidth : 0;
                            updatePageInternal(rightPatch, offset, rightWidth, viewHeight, lpx, patchY, rightPatchWidth, patchHeight,
                                    cookie.cookiePtr);
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            c.drawBitmap(rightPatch, leftPatchWidth, 0, paint);
                            recycleBitmap(rightPatch);
                        }
                    } else {
                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        if (leftPatchWidth > 0) {
                            // The width is capped by bm's width so the subset stays inside the
                            // copied bitmap.
                            Bitmap leftPatch = Bitmap.createBitmap(bm, 0, 0, leftPatchWidth < bm.getWidth() ? leftPatchWidth : bm.getWidth(), patchHeight);
                            updatePageInternal(leftPatch, offset, realRightWidth, viewHeight, patchX, patchY, leftPatchWidth, patchHeight,
                                    cookie.cookiePtr);
                            c.drawBitmap(leftPatch, 0, 0, paint);
                            recycleBitmap(leftPatch);
                        }

                        if (rightPatchWidth > 0) {
                            Bitmap rightPatch = Bitmap.createBitmap(bm, leftPatchWidth, 0, rightPatchWidth, patchHeight);
                            int lpx = leftPatchWidth == 0 ? patchX - realRightWidth : 0;
                            updatePageInternal(rightPatch, offset, rightWidth, viewHeight, lpx, patchY, rightPatchWidth, patchHeight,
                                    cookie.cookiePtr);
                            c.drawBitmap(rightPatch, leftPatchWidth, 0, paint);
                            recycleBitmap(rightPatch);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                if (c != null) {
                    c.drawColor(Color.TRANSPARENT);
                }
            }
            return bm;
        }
    }

    /**
     * Single-page render with a caller-supplied cookie, so the caller controls the cookie's
     * lifetime.
     */
    public void drawPage(Bitmap bm,
                         int page,
                         int pageW, int pageH,
                         int patchX, int patchY,
                         int patchW, int patchH,
                         Cookie cookie) {
        synchronized (this) {
            gotoPage(page);
            drawPage(bm, pageW, pageH,
                    patchX, patchY, patchW, patchH, cookie.cookiePtr);
        }
    }

    /**
     * The page goes straight to the native call, so no gotoPage is needed here.
     */
    public void updatePage(Bitmap bm,
                           int page,
                           int pageW, int pageH,
                           int patchX, int patchY,
                           int patchW, int patchH,
                           Cookie cookie) {
        synchronized (this) {
            updatePageInternal(bm, page, pageW, pageH,
                    patchX, patchY, patchW, patchH, cookie.cookiePtr);
        }
    }

    /**
     * In two-page mode the argument is a spread index. Hits on the right page are shifted right by
     * the left page's width so that all rectangles are in spread coordinates, with left-page hits
     * listed first. Read right to left, the lower page is the right one, as drawPage shows it.
     */
    public RectF[] searchTextInPage(int offset, String text) {
        RectF[] res;
        synchronized (this) {
            if (displayPagesCount == 1) {
                gotoPage(offset);
                res = searchPage(text);
            } else {
                // Converts the spread to its first page index. Spread 0 gives -1, meaning no left
                // page, and offset is then reset to 0 so the size lookup below reads page 0.
                offset = offset * 2 - 1;
                int rightOffset = offset + 1;
                RectF[] rightPart = new RectF[0];
                RectF[] leftPart = new RectF[0];
                if (offset > -1) {
                    gotoPage(offset);
                    leftPart = searchPage(text);
                } else {
                    offset = 0;
                }

                if (rightOffset < numPages) {
                    gotoPage(rightOffset);
                    rightPart = searchPage(text);
                }

                // Read right to left, drawPage shows the lower page on the right half.
                if (readingInverted) {
                    RectF[] lowerPagePart = leftPart;
                    leftPart = rightPart;
                    rightPart = lowerPagePart;
                }

                // The shift is the width of the page on the left half, read from the cache that
                // the gotoPage calls above just filled. For example, a left width of 600 moves a
                // right hit from 10..50 to 610..650. For spread 0 in normal order this is page 0's
                // own width, which matches drawPage placing page 0 on the right half.
                PointF pageSize = getSinglePageSize(readingInverted && rightOffset < numPages ? rightOffset : offset);
                for (RectF rect : rightPart) {
                    rect.left = rect.left + pageSize.x;
                    rect.right = rect.right + pageSize.x;
                }

                res = new RectF[rightPart.length + leftPart.length];
                System.arraycopy(leftPart, 0, res, 0, leftPart.length);
                System.arraycopy(rightPart, 0, res, leftPart.length, rightPart.length);
            }
        }
        return res;
    }

    /**
     * Format string read once at construction.
     */
    public String fileFormat() {
        return file_format;
    }

    public boolean needsPassword() {
        synchronized (this) {
            return needsPasswordInternal();
        }
    }

    public boolean authenticatePassword(String password) {
        synchronized (this) {
            return authenticatePasswordInternal(password);
        }
    }

    public int getDisplayedPagesCount() {
        return displayPagesCount;
    }

    public int countPagesSynchronized() {
        synchronized (this) {
            return countPagesInternal();
        }
    }

    public int getPageCount() {
        // The count is fetched from the native side once and kept in numPages.
        if (numPages < 0) {
            numPages = countPagesSynchronized();
        }

        if (displayPagesCount == 1) {
            return numPages;
        } else {
            // Page 0 stands alone and the rest pair up, so n pages give n/2 + 1 spreads. For
            // example, 7 pages give 4 spreads (0 | 1,2 | 3,4 | 5,6), and 8 pages give 5, with page
            // 7 alone.
            return numPages % 2 == 0 ? numPages / 2 + 1 : numPages / 2 + 1;
        }
    }

    // Bridge methods for double page manipulation

    public PointF getPageSize(int page) {
        // Returns the size of one display entry. In single-page mode that is one page. In two-page
        // mode it is both pages' widths added together with the taller height. A spread showing
        // one page reports twice that page's width, since the page covers only one half.
        synchronized (this) {
            if (displayPagesCount == 1) {
                gotoPage(page);
                pageSize = new PointF(pageWidth, pageHeight);
            } else {
                // Spread 0 gives leftPage -1, which gotoPage clamps up to page 0 once the page
                // count is loaded. The lone last page of an even-count document also takes the
                // doubled-width path.
                int leftPage = page * 2 - 1;
                int rightPage = leftPage + 1;
                gotoPage(leftPage);
                float totalWidth = pageWidth;
                float height = pageHeight;
                if (rightPage == 0 || numPages % 2 == 0 && leftPage == numPages - 1) {
                    // This return skips the pageSize field, which keeps its earlier value.
                    return new PointF(totalWidth * 2, height);
                } else {
                    gotoPage(rightPage);
                    totalWidth += pageWidth;
                    height = Math.max(height, pageHeight);
                    pageSize = new PointF(totalWidth, height);
                }
            }

            return pageSize;
        }
    }

    public PointF getSinglePageSize(int page) {
        synchronized (this) {
            // Only pages selected by gotoPage are cached. Any other page reports (1,1) until it
            // has been selected once.
            PointF pageSize = singlePageSizes.get(page);
            if (pageSize != null) return pageSize;
            return new PointF(1, 1);
        }
    }

    public LinkInfo[] getPageLinks(int page) {
        // Merges a spread's links the way searchTextInPage merges hits, shifting each right-half
        // LinkInfo.rect in place. It calls no gotoPage, so the shift width comes only from sizes
        // cached by earlier rendering or sizing, and is 1 for a page never selected.
        synchronized (this) {
            if (displayPagesCount == 1) {
                return getPageLinksInternal(page);
            } else {
                int leftPage = page * 2 - 1;
                int rightPage = leftPage + 1;
                LinkInfo[] rightLinks = new LinkInfo[0];
                LinkInfo[] leftLinks = new LinkInfo[0];
                if (leftPage > -1) {
                    leftLinks = getPageLinksInternal(leftPage);
                } else {
                    leftPage = 0;
                }
                if (rightPage < numPages) {
                    rightLinks = getPageLinksInternal(rightPage);
                }

                // Read right to left, drawPage shows the lower page on the right half.
                if (readingInverted) {
                    LinkInfo[] lowerPageLinks = leftLinks;
                    leftLinks = rightLinks;
                    rightLinks = lowerPageLinks;
                }

                PointF pageSize = getSinglePageSize(readingInverted && rightPage < numPages ? rightPage : leftPage);
                for (LinkInfo link : rightLinks) {
                    link.rect.left = link.rect.left + pageSize.x;
                    link.rect.right = link.rect.right + pageSize.x;
                }

                LinkInfo[] resLinks = new LinkInfo[leftLinks.length + rightLinks.length];
                System.arraycopy(leftLinks, 0, resLinks, 0, leftLinks.length);
                System.arraycopy(rightLinks, 0, resLinks, leftLinks.length, rightLinks.length);

                return resLinks;
            }
        }
    }

    /**
     * Renders a whole page scaled to width by height, with the patch covering the full bitmap.
     */
    public void drawSinglePage(int page, Bitmap bm, int width, int height) {
        synchronized (this) {
            drawPageSynchronized(page, bm, width, height, 0, 0, width, height);
        }
    }

    public void drawPageSynchronized(int page, Bitmap bm, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        synchronized (this) {
            gotoPage(page);
            drawPage(bm, pageW, pageH, patchX, patchY, patchW, patchH, cookie.cookiePtr);
        }
    }

    /**
     * Fits a thumbnail of width thumbW to the page's shape: a 600×800 page at thumbW 150 gives 150
     * / 0.75 = 200 high. In two-page mode the spread width is halved to get one page's shape.
     */
    public Bitmap thumbOfPageAtPosition(int page, int thumbW) {
        PointF pageSize = getPageSize(page);
        if (displayPagesCount == 2) pageSize.x /= 2f;
        int thumbH = (int) (thumbW / (pageSize.x / pageSize.y));
        return extractZonePage(page, thumbW, thumbH, 0, 0, thumbW, thumbH);
    }

    /**
     * Renders into a new bitmap with a private cookie. That cookie is destroyed in the finally
     * block even if drawing throws, and the shared cookie is never involved.
     */
    public Bitmap extractZonePage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Bitmap bmp = Bitmap.createBitmap(patchW, patchH, getBitmapConfig());
        Cookie zoneCookie = new Cookie();
        try {
            drawPage(bmp, page, pageW, pageH, patchX, patchY, patchW, patchH, zoneCookie);
        } finally {
            zoneCookie.destroy();
        }
        return bmp;
    }

    /**
     * Only 1 and 2 are accepted. The cached pageSize is dropped because its meaning depends on the
     * mode.
     */
    public void setDisplayPagesCount(int count) throws IllegalStateException {
        if (count <= 0 || count > 2) {
            throw new IllegalStateException("PDFCore can only handle 1 or 2 pages per screen!");
        }

        this.displayPagesCount = count;
        pageSize = null;
    }

    /**
     * The spread layout in drawPage(int, int, ...), and the halves of the search hits and links,
     * follow this flag.
     */
    public void setReadingInverted(boolean readingInverted) {
        this.readingInverted = readingInverted;
    }

    private native long openFile(String filename);

    private native long openBuffer(String magic);

    private native int countPagesInternal();

    private native void gotoPageInternal(int localActionPageNum);

    private native float getPageWidth();

    private native float getPageHeight();

    /**
     * Takes no page argument and draws the native current page, which is why each Java caller runs
     * gotoPage first.
     */
    private native void drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, long cookiePtr);

    /**
     * Takes the page explicitly, so its callers do not need gotoPage.
     */
    private native void updatePageInternal(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, long cookiePtr);

    private native RectF[] searchPage(String text);

    private native LinkInfo[] getPageLinksInternal(int page);

    private native void destroying();

    private native boolean needsPasswordInternal();

    private native boolean authenticatePasswordInternal(String password);

    private native boolean hasChangesInternal();

    private native void saveInternal();

    private native boolean isUnencryptedPDFInternal();

    private native void startAlertsInternal();

    private native void stopAlertsInternal();

    public native boolean javascriptSupported();

    private native String fileFormatInternal();

    private static native boolean gprfSupportedInternal();

    /**
     * Returns 0 on failure, which Cookie turns into OutOfMemoryError.
     */
    private native long createCookie();

    private native void destroyCookie(long cookie);

    private native void abortCookie(long cookie);

    private native String startProofInternal(int mask);

    private native int controlSepOnPageInternal(int page, int sepid, boolean enable);

    private native int getNumSepsOnPageInternal(int page);

    private native void endProofInternal(String directory);
}
