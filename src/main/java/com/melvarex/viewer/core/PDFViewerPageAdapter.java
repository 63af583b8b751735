/*
 * Supplies one ReaderPageLayout view per display entry counted by PDFCore. Each view takes its
 * size from mPageSizes. On a miss, the view is blanked while an AsyncTask fetches the size through
 * PDFCore.getPageSize off the UI thread, stores it, and fills the view if it still shows that
 * entry. Views built for the same parent size share one full-screen bitmap. invalidateAdapter
 * drops the cached sizes, and releaseBitmaps frees the shared bitmap.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.util.List;

public class PDFViewerPageAdapter extends BaseAdapter {
    private final Context mContext;
    private final PDFCore mCore;
    /**
     * Display-entry sizes keyed by position. getView's background task fills them and
     * invalidateAdapter clears them.
     */
    private final SparseArray<PointF> mPageSizes;
    /**
     * One bitmap the size of the parent, handed to each new ReaderPageLayout and rebuilt when the
     * parent size changes.
     */
    private Bitmap mSharedHqBm;
    private ReaderDataHolder readerDataHolder;

    public PDFViewerPageAdapter(Context c, PDFCore core) {
        super();

        mContext = c;
        mCore = core;

        mPageSizes = new SparseArray<PointF>();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    private PointF getPageSizeAtIndex(int index) {
        return mCore.getSinglePageSize(index);
    }

    /**
     * For a view covering two pages, sets each half's height-to-width ratio from the core's cached
     * single-page sizes, e.g. 800/600 ≈ 1.33. A page not yet selected by gotoPage gives the
     * default ratio 1.
     */
    private void setReaderPagesSizesForIndex(int index, ReaderPageLayout currentReaderPageLayout) {
        List<Integer> currentPageIndex = readerDataHolder.convertViewIndexToPageIndex(index);

        if (currentPageIndex.size() == 2) {
            int leftPageIndex = currentPageIndex.get(0);
            int rightPageIndex = currentPageIndex.get(1);

            if (getPageSizeAtIndex(leftPageIndex) != null) {
                currentReaderPageLayout.setLeftEnrichmentLayoutSideRatio(getPageSizeAtIndex(leftPageIndex).y / getPageSizeAtIndex(leftPageIndex).x);
            }

            if (getPageSizeAtIndex(rightPageIndex) != null) {
                currentReaderPageLayout.setRightEnrichmentLayoutSideRatio(getPageSizeAtIndex(rightPageIndex).y / getPageSizeAtIndex(rightPageIndex).x);
            }
        }
    }

    @Override
    public int getCount() {
        return mCore == null ? 0 : mCore.getPageCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // Right to left mirrors the index: with 5 entries, index 0 shows position 4 and index 4
        // shows position 0.
        final int position = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT
                ? mCore.getPageCount() - index - 1
                : index;

        final ReaderPageLayout currentReaderPageLayout;
        if (convertView == null) {
            // While the parent has no size yet, no bitmap is made and the previous one, possibly
            // null, is passed on.
            if (mSharedHqBm == null || mSharedHqBm.getWidth() != parent.getWidth() || mSharedHqBm.getHeight() != parent.getHeight()) {
                int pageWidth = parent.getWidth() >= 0 ? parent.getWidth() : 0;
                int pageHeight = parent.getHeight() >= 0 ? parent.getHeight() : 0;
                if (pageWidth > 0 && pageHeight > 0) {
                    mSharedHqBm = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                }
            }
            currentReaderPageLayout = new ReaderPageLayout(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()), mSharedHqBm);
        } else {
            currentReaderPageLayout = (ReaderPageLayout) convertView;
        }

        final int pos = position;
        PointF pageSize = mPageSizes.get(pos);
        if (pageSize != null) {
            currentReaderPageLayout.getPageView().setPage(pos, pageSize);
            currentReaderPageLayout.getPageView().showThumbnailAtIndex(pos);
            setReaderPagesSizesForIndex(pos, currentReaderPageLayout);

        } else {
            currentReaderPageLayout.getPageView().blank(pos);
            // Sizing runs native work, so it happens off the UI thread; onPostExecute then runs
            // back on the UI thread.
            new AsyncTask<Void, Void, PointF>() {
                @Override
                protected PointF doInBackground(Void... params) {
                    if (mCore == null) {
                        return new PointF(1, 1);
                    } else {
                        return mCore.getPageSize(pos);
                    }
                }

                @Override
                protected void onPostExecute(PointF result) {
                    super.onPostExecute(result);

                    mPageSizes.put(pos, result);
                    // The layout may have been recycled for another position while the task ran,
                    // so it is filled only if it still shows this one.
                    if (currentReaderPageLayout.getPageView().getPage() == pos) {
                        currentReaderPageLayout.getPageView().setPage(pos, result);
                        currentReaderPageLayout.getPageView().showThumbnailAtIndex(pos);
                        setReaderPagesSizesForIndex(pos, currentReaderPageLayout);
                    }
                }
            }.execute();
        }

        return currentReaderPageLayout;
    }

    public void invalidateAdapter() {
        mPageSizes.clear();
    }

    /**
     * Recycles the shared bitmap and drops the reference so that the next getView builds a fresh
     * one.
     */
    public void releaseBitmaps() {
        if (mSharedHqBm != null && !mSharedHqBm.isRecycled())
            mSharedHqBm.recycle();
        mSharedHqBm = null;
    }
}
