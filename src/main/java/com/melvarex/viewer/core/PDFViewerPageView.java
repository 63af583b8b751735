package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.melvarex.viewer.utils.ThumbnailManager;

/**
 * Shows one view index rendered by PDFCore. The whole page is rendered at the size the view has
 * at zoom 1; once zoomed and settled (becomeActive), the visible part is rendered again at full
 * resolution and drawn over it. Until the page is rendered, the page thumbnail stands in for it.
 * Page sizes, links and search boxes are in page units (spread units in two-page mode).
 */
public class PDFViewerPageView extends PageView {

    private static final int SEARCH_HIGHLIGHT_COLOR = Color.argb(0x66, 0xFF, 0xC8, 0x00);
    /**
     * Inverts the red, green and blue channels and keeps alpha.
     */
    private static final ColorMatrixColorFilter NIGHT_MODE_FILTER = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0}));

    private final PDFCore core;
    private final Point maxSize;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint highlightPaint = new Paint();
    private final Paint linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int page = -1;
    private PointF pageSize;
    private float scale = 1f;

    private Bitmap pageBitmap;
    private int renderedWidth;
    private int renderedHeight;
    private Bitmap thumbnailBitmap;
    private Bitmap patchBitmap;
    private Rect patchArea;
    private int patchViewWidth;
    private LinkInfo[] links;

    private RenderTask renderTask;
    private RenderTask patchTask;
    private LinksTask linksTask;
    private ThumbnailTask thumbnailTask;

    /**
     * @param maxSize         the size of the reader view, used until the page size is known
     * @param sharedHqBitmap  the reader-wide full-screen bitmap; PDFCore renders each patch into
     *                        a bitmap of its own, so it is not drawn into here
     */
    public PDFViewerPageView(Context context, PDFCore core, Point maxSize, Bitmap sharedHqBitmap) {
        super(context);
        this.core = core;
        this.maxSize = maxSize;
        highlightPaint.setColor(SEARCH_HIGHLIGHT_COLOR);
        linkPaint.setStyle(Paint.Style.STROKE);
        linkPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public int getPage() {
        return page;
    }

    /**
     * Shows nothing for the index until its size is set.
     */
    public void blank(int page) {
        cancelTasks();
        dropBitmaps();
        this.page = page;
        this.pageSize = null;
        this.links = null;
        requestLayout();
        invalidate();
    }

    public void setPage(int page, PointF size) {
        cancelTasks();
        if (page != this.page || pageSize == null || !pageSize.equals(size.x, size.y)) {
            dropBitmaps();
        }
        this.page = page;
        this.pageSize = size;
        this.links = null;
        linksTask = new LinksTask(page);
        linksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestLayout();
        invalidate();
    }

    /**
     * Shows the thumbnail of the index while the page itself is not rendered yet.
     */
    public void showThumbnailAtIndex(int index) {
        if (pageBitmap != null) {
            return;
        }
        if (thumbnailTask != null) {
            thumbnailTask.cancel(false);
        }
        thumbnailTask = new ThumbnailTask(index);
        thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The zoom of the reader view; the view itself is resized by its parent.
     */
    public void setScale(Float scale) {
        this.scale = scale;
        invalidate();
    }

    /**
     * Called when this view is the displayed one and stops moving: renders the visible part at
     * full resolution when zoomed in.
     */
    public void becomeActive() {
        if (patchTask != null) {
            patchTask.cancel(false);
            patchTask = null;
        }
        Rect visibleArea = new Rect();
        if (pageSize == null || scale <= 1f || !getLocalVisibleRect(visibleArea) || visibleArea.isEmpty()) {
            recycle(patchBitmap);
            patchBitmap = null;
            invalidate();
            return;
        }
        patchTask = new RenderTask(page, getWidth(), getHeight(), visibleArea, true);
        patchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void releaseBitmaps() {
        cancelTasks();
        dropBitmaps();
        invalidate();
    }

    /**
     * The event carries screen coordinates. A tap inside a link hands the link to the callback.
     */
    public boolean triggerSingleTapEvent(MotionEvent e) {
        if (links == null || pageSize == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        float x = (e.getX() - location[0]) * pageSize.x / getWidth();
        float y = (e.getY() - location[1]) * pageSize.y / getHeight();
        for (LinkInfo link : links) {
            if (link.rect.contains(x, y)) {
                if (pageViewCallback != null) {
                    pageViewCallback.onLinkClicked(link);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unconstrained, the view asks for the page size in page units (the reader view scales it to
     * fit); otherwise it takes the size it is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int naturalWidth = pageSize != null ? Math.round(pageSize.x) : maxSize.x;
        int naturalHeight = pageSize != null ? Math.round(pageSize.y) : maxSize.y;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? naturalWidth : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? naturalHeight : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(Math.max(1, width), Math.max(1, height));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        renderPageIfNeeded();
    }

    /**
     * Renders the whole page at the view's zoom-1 size, unless that is already done or under way.
     */
    private void renderPageIfNeeded() {
        if (pageSize == null || core == null) {
            return;
        }
        int width = Math.round(getWidth() / scale);
        int height = Math.round(getHeight() / scale);
        if (width <= 0 || height <= 0) {
            return;
        }
        // A pixel or two of rounding from the zoom does not call for a new render.
        if (pageBitmap != null && Math.abs(renderedWidth - width) <= 2 && Math.abs(renderedHeight - height) <= 2) {
            return;
        }
        if (renderTask != null && Math.abs(renderTask.viewWidth - width) <= 2 && Math.abs(renderTask.viewHeight - height) <= 2) {
            return;
        }
        if (renderTask != null) {
            renderTask.cancel(false);
        }
        renderTask = new RenderTask(page, width, height, new Rect(0, 0, width, height), false);
        renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Rect destination = new Rect(0, 0, width, height);
        bitmapPaint.setColorFilter(nightModeActivated ? NIGHT_MODE_FILTER : null);

        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            canvas.drawBitmap(pageBitmap, null, destination, bitmapPaint);
        } else if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
            canvas.drawBitmap(thumbnailBitmap, null, destination, bitmapPaint);
        } else {
            canvas.drawColor(nightModeActivated ? Color.BLACK : Color.WHITE);
        }

        // A patch rendered at another zoom no longer matches the view.
        if (patchBitmap != null && !patchBitmap.isRecycled() && patchViewWidth == width) {
            canvas.drawBitmap(patchBitmap, null, patchArea, bitmapPaint);
        }

        if (pageSize == null) {
            return;
        }
        float pageToViewX = width / pageSize.x;
        float pageToViewY = height / pageSize.y;

        if (highlightShown && searchResult != null && searchResult.getPageNumber() == page && searchResult.getSearchBoxes() != null) {
            for (RectF box : searchResult.getSearchBoxes()) {
                canvas.drawRect(box.left * pageToViewX, box.top * pageToViewY, box.right * pageToViewX, box.bottom * pageToViewY, highlightPaint);
            }
        }

        if (linksShown && links != null) {
            linkPaint.setColor(linksColor);
            for (LinkInfo link : links) {
                canvas.drawRect(link.rect.left * pageToViewX, link.rect.top * pageToViewY, link.rect.right * pageToViewX, link.rect.bottom * pageToViewY, linkPaint);
            }
        }
    }

    private void cancelTasks() {
        if (renderTask != null) {
            renderTask.cancel(false);
            renderTask = null;
        }
        if (patchTask != null) {
            patchTask.cancel(false);
            patchTask = null;
        }
        if (linksTask != null) {
            linksTask.cancel(false);
            linksTask = null;
        }
        if (thumbnailTask != null) {
            thumbnailTask.cancel(false);
            thumbnailTask = null;
        }
    }

    /**
     * The thumbnail belongs to the thumbnail cache, so it is only let go, not recycled.
     */
    private void dropBitmaps() {
        recycle(pageBitmap);
        pageBitmap = null;
        recycle(patchBitmap);
        patchBitmap = null;
        thumbnailBitmap = null;
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Renders an area of the page drawn at viewWidth x viewHeight: the whole page, or the visible
     * patch of a zoomed page.
     */
    private class RenderTask extends AsyncTask<Void, Void, Bitmap> {
        private final int taskPage;
        private final int viewWidth;
        private final int viewHeight;
        private final Rect area;
        private final boolean patch;

        RenderTask(int taskPage, int viewWidth, int viewHeight, Rect area, boolean patch) {
            this.taskPage = taskPage;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.area = area;
            this.patch = patch;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            return core.drawPage(taskPage, viewWidth, viewHeight, area.left, area.top, area.width(), area.height());
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            recycle(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            if (taskPage != page) {
                recycle(bitmap);
                return;
            }
            if (patch) {
                recycle(patchBitmap);
                patchBitmap = bitmap;
                patchArea = area;
                patchViewWidth = viewWidth;
                patchTask = null;
            } else {
                recycle(pageBitmap);
                pageBitmap = bitmap;
                renderedWidth = viewWidth;
                renderedHeight = viewHeight;
                thumbnailBitmap = null;
                renderTask = null;
            }
            invalidate();
        }
    }

    private class LinksTask extends AsyncTask<Void, Void, LinkInfo[]> {
        private final int taskPage;

        LinksTask(int taskPage) {
            this.taskPage = taskPage;
        }

        @Override
        protected LinkInfo[] doInBackground(Void... voids) {
            return core == null ? null : core.getPageLinks(taskPage);
        }

        @Override
        protected void onPostExecute(LinkInfo[] result) {
            if (taskPage == page) {
                links = result;
                linksTask = null;
                invalidate();
            }
        }
    }

    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final int taskPage;

        ThumbnailTask(int taskPage) {
            this.taskPage = taskPage;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return ThumbnailManager.getInstance().getConstructedThumbForPage(taskPage);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (taskPage == page && pageBitmap == null && result != null) {
                thumbnailBitmap = result;
                invalidate();
            }
            if (thumbnailTask == this) {
                thumbnailTask = null;
            }
        }
    }
}
