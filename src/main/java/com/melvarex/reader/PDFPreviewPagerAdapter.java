/*
 * Feeds page thumbnails to a RecyclerView, one PDFPreviewView per page, optionally in reversed
 * order. Each bind maps the adapter position to a page index, sets the page label and selection
 * mark, then starts a ThumbWorkerTask that reads the thumbnail off the main thread. The task is
 * stored inside the AsyncDrawable placed on the item's ImageView, so the view itself records which
 * load it is waiting for. cancelPotentialWork and onPostExecute both read that record back through
 * getThumbWorkerTask to drop stale loads when a holder is recycled. When a bitmap arrives, the
 * task also sets the thumbnail's left, right or centred alignment.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;
import com.melvarex.viewer.utils.ThumbnailManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PDFPreviewPagerAdapter extends RecyclerView.Adapter<PDFPreviewView.PDFPreviewViewHolder> {

    /**
     * Blank 10×10 placeholder shared by every pending AsyncDrawable.
     */
    private Bitmap mLoadingBitmap;
    private Context mContext;
    private List<String> thumbsPaths;
    private boolean readingInverted;
    private boolean isDoublePageAvailable;
    /**
     * Set once from the list size in the constructor, so getItemCount does not follow later
     * changes to thumbsPaths.
     */
    private int thumbsCount;
    /**
     * Holds page indexes, not adapter positions; onBindViewHolder converts a position to a page
     * index before checking.
     */
    private List<Integer> selectedThumbs;

    PDFPreviewPagerAdapter(@NonNull Context context, List<String> thumbsPaths, boolean readingInverted,
                           boolean isDoublePageAvailable) {
        this.mContext = context;
        mLoadingBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        this.thumbsPaths = thumbsPaths;
        this.readingInverted = readingInverted;
        this.isDoublePageAvailable = isDoublePageAvailable;
        this.thumbsCount = thumbsPaths.size();
        selectedThumbs = new ArrayList<>();
    }

    /**
     * Returns false when the holder is already loading this same page, so the running task is kept
     * and no new one starts. A task for a different page is cancelled and true is returned. True
     * is also returned when the holder has no pending task, which includes the case where a loaded
     * bitmap has already replaced the AsyncDrawable.
     */
    private static boolean cancelPotentialWork(PDFPreviewView.PDFPreviewViewHolder viewHolder, int position) {
        PDFPreviewPagerAdapter.ThumbWorkerTask bitmapWorkerTask = viewHolder.getPDFPreviewView().getThumbWorkerTask();
        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.position != position) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private void drawPageImageView(PDFPreviewView.PDFPreviewViewHolder viewHolder, int position) {
        if (cancelPotentialWork(viewHolder, position)) {
            ThumbWorkerTask thumbWorkerTask = new ThumbWorkerTask(viewHolder, thumbsPaths.get(position), position,
                    isDoublePageAvailable, readingInverted, thumbsCount);

            // The drawable is installed before execute so that getThumbWorkerTask already returns
            // this task by the time onPostExecute compares against it.
            AsyncDrawable asyncDrawable
                    = new AsyncDrawable(mContext.getResources(), mLoadingBitmap, thumbWorkerTask);
            viewHolder.getPDFPreviewView().getImageView().setImageDrawable(asyncDrawable);
            // The thread-pool executor lets several thumbnails load in parallel rather than one
            // after another.
            thumbWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public int getItemCount() {
        return thumbsCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull PDFPreviewView.PDFPreviewViewHolder holder, int position) {
        // Inverted example: with 20 pages, position 0 shows label 20 and loads page index 19,
        // while position 19 shows label 1 and loads page index 0.
        if (readingInverted) {
            // when reading direction was inverted, mean numbering pages
            // from last page to first one. Adjust thumbs and page numbers.
            holder.getPDFPreviewView().setPositionText(thumbsCount - position);
            if (selectedThumbs.contains(thumbsCount - position - 1)) {
                holder.getPDFPreviewView().setPreviewSelected(true);
            } else {
                holder.getPDFPreviewView().setPreviewSelected(false);
            }
            drawPageImageView(holder, thumbsCount - position - 1);
        } else {
            holder.getPDFPreviewView().setPositionText(position + 1);
            if (selectedThumbs.contains(position)) {
                holder.getPDFPreviewView().setPreviewSelected(true);
            } else {
                holder.getPDFPreviewView().setPreviewSelected(false);
            }
            drawPageImageView(holder, position);
        }
    }

    @NonNull
    @Override
    public PDFPreviewView.PDFPreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PDFPreviewView pdfPreviewView = (PDFPreviewView) LayoutInflater
                .from(mContext)
                .inflate(R.layout.reader_preview_pager_item_layout, parent, false);
        // PDFPreviewView sizes itself from its minimum height, so each item takes the parent's
        // height at creation time and a width derived from it.
        pdfPreviewView.setMinimumHeight(parent.getHeight());
        return new PDFPreviewView.PDFPreviewViewHolder(pdfPreviewView);
    }

    void setSelectedThumbAtIndexes(List<Integer> selectedIndexes) {
        // An empty list leaves the current selection and skips the refresh; otherwise the list is
        // kept by reference and every item is rebound.
        if (selectedIndexes.isEmpty()) return;
        this.selectedThumbs = selectedIndexes;
        notifyDataSetChanged();
    }

    static class ThumbWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Weak, so a pending load does not keep a recycled holder reachable.
         */
        private final WeakReference<PDFPreviewView.PDFPreviewViewHolder> viewHolderReference;
        private String thumbPath;
        /**
         * Page index, already mapped for inverted reading; cancelPotentialWork compares against it
         * and the alignment rule uses it.
         */
        private int position;
        private boolean isDoublePageAvailable;
        private boolean readingInverted;
        private int thumbsCount;

        ThumbWorkerTask(PDFPreviewView.PDFPreviewViewHolder viewHolder, String thumbPath, int position,
                        boolean isDoublePageAvailable, boolean readingInverted, int thumbsCount) {
            viewHolderReference = new WeakReference<>(viewHolder);
            this.thumbPath = thumbPath;
            this.position = position;
            this.isDoublePageAvailable = isDoublePageAvailable;
            this.readingInverted = readingInverted;
            this.thumbsCount = thumbsCount;
        }

        @Override
        protected Bitmap doInBackground(Integer... ints) {
            File thumbFile = new File(thumbPath);
            return ThumbnailManager.getInstance().loadThumbBitmap(thumbFile.getPath());
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            // A cancelled task discards its bitmap.
            if (value != null) {
                if (isCancelled()) {
                    value = null;
                }
            }
            if (viewHolderReference.get() != null) {
                if (value != null && !value.isRecycled()) {
                    PDFPreviewView.PDFPreviewViewHolder viewHolder = viewHolderReference.get();
                    if (viewHolder != null) {
                        PDFPreviewPagerAdapter.ThumbWorkerTask workerTask = viewHolder.getPDFPreviewView().getThumbWorkerTask();
                        // The result is applied only if the view still holds this task's drawable,
                        // so a holder rebound to another page carries a different task and is left
                        // alone. setImageBitmap then replaces the AsyncDrawable, so
                        // getThumbWorkerTask returns null for this view afterwards.
                        if (this == workerTask) {
                            viewHolder.getPDFPreviewView().getImageView().setImageBitmap(value);
                            viewHolder.getPDFPreviewView().hideLoader();
                            // lastPage is true only for the final page of an even page count, for
                            // example index 9 of 10.
                            boolean lastPage = position == (thumbsCount - 1) && thumbsCount % 2 == 0;
                            PDFPreviewView.ThumbnailAlignment alignment;
                            // Without double-page mode, inner pages alternate sides. With 10 pages
                            // and normal reading, index 3 goes right and index 4 goes left, while
                            // index 0 and index 9 stay centred; inverted reading swaps the sides.
                            // In double-page mode every thumbnail is centred.
                            if (!isDoublePageAvailable && position != 0 && !lastPage) {
                                if ((position % 2) == 1) {  // left/right page alignment
                                    alignment = readingInverted ? PDFPreviewView.ThumbnailAlignment.TO_LEFT : PDFPreviewView.ThumbnailAlignment.TO_RIGHT;
                                } else {
                                    alignment = readingInverted ? PDFPreviewView.ThumbnailAlignment.TO_RIGHT : PDFPreviewView.ThumbnailAlignment.TO_LEFT;
                                }
                            } else {
                                alignment = PDFPreviewView.ThumbnailAlignment.CENTER;
                            }
                            viewHolder.getPDFPreviewView().setThumbnailAlignment(alignment);
                        }
                    }
                }
            }
        }
    }
}
