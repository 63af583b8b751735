/*
 * Loads the image for a placement zone of a document page in two steps on a background thread. It
 * first crops the matching area from the page's stored thumbnail and publishes it as a quick
 * preview. It then renders the same area from the PDF page at full page size and delivers it as
 * the final result. Both bitmaps go to the same ImageView, so the sharper render replaces the
 * preview.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.model.PlacementZone;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapExtractor extends AsyncTask<Void, Bitmap, Bitmap> {

    /**
     * Weak, so a running task does not keep a discarded ImageView alive; a collected view simply
     * gets no image.
     */
    private final WeakReference<ImageView> imageViewReference;
    private PlacementZone placementZone = null;
    private int pageNumber = 0;
    private PDFCore core = null;

    public BitmapExtractor(ImageView imageView, PlacementZone placementZone, int pageNumber) {
        this.placementZone = placementZone;
        this.imageViewReference = new WeakReference<>(imageView);
        this.pageNumber = pageNumber;
        // The core is read once here, so the task renders with whichever core the data holder held
        // when the task was created.
        this.core = ReaderDataHolder.getReaderDataHolder().getMuPDFCore();
    }

    /**
     * Returns null when the thumbnail file is missing, unreadable or cannot be decoded, so the
     * preview step can yield nothing.
     */
    private Bitmap extractEquivalentZoneFromThumbnail(){
        String thumbnailFilePath = ReaderDataHolder.getReaderDataHolder().getThumbnailPathAtIndex(this.pageNumber);
        File thumbFile = new File(thumbnailFilePath);
        if (thumbFile.exists() && thumbFile.canRead()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            Bitmap originalBitmap = BitmapFactory.decodeFile(thumbnailFilePath, options);
            if (originalBitmap == null)
                return null;
            // The zone factors are fractions of the page, e.g. a 200x300 thumbnail with
            // originXFactor 0.25 and widthFactor 0.5 crops from x 50 with width 100.
            Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap,
                    Math.round(originalBitmap.getWidth()*this.placementZone.originXFactor),
                    Math.round(originalBitmap.getHeight()*placementZone.originYFactor),
                    Math.round(originalBitmap.getWidth()*placementZone.widthFactor),
                    Math.round(originalBitmap.getHeight()*placementZone.heightFactor));
            return croppedBitmap;
        }
        return null;
    }

    private void setImageViewWithResultBitmap(Bitmap resultBitmap){
        if (resultBitmap != null && this.imageViewReference != null){
            ImageView imageView = this.imageViewReference.get();
            if (imageView != null)
                imageView.setImageBitmap(resultBitmap);
        }
    }

    /**
     * Publishes the thumbnail crop first, even when it is null, then computes the full-size
     * render, which becomes the result passed to onPostExecute.
     */
    @Override
    protected Bitmap doInBackground(Void... params) {
        // Creating a first smaller version by using the thumbnails cropped with related placement zone
        publishProgress(extractEquivalentZoneFromThumbnail());

        // Creating a second version rendered from the PDF page itself
        PointF singlePageSize = this.core.getSinglePageSize(this.pageNumber);
        // Page size is truncated to whole pixels before the zone is scaled to it.
        int pageZoomedWidth = (int) singlePageSize.x;
        int pageZoomedHeight = (int) singlePageSize.y;
        int xOrigin = Math.round(pageZoomedWidth* this.placementZone.originXFactor);
        // The vertical values scale the untruncated float height, so they can differ by one pixel
        // from scaling pageZoomedHeight.
        int yOrigin = Math.round( singlePageSize.y* this.placementZone.originYFactor);
        int patchWidth = Math.round(pageZoomedWidth* this.placementZone.widthFactor);
        int patchHeight = Math.round(singlePageSize.y* this.placementZone.heightFactor);
        // Very small zones can round to 0; both sides are raised to at least 1 pixel before the
        // zone is passed to extractZonePage.
        if (patchWidth == 0)
            patchWidth = 1;
        if (patchHeight == 0)
            patchHeight = 1;
        return this.core.extractZonePage(this.pageNumber, pageZoomedWidth, pageZoomedHeight,
                xOrigin,
                yOrigin,
                patchWidth,
                patchHeight);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null render leaves the preview from the thumbnail in place.
        setImageViewWithResultBitmap(result);
    }

    @Override
    protected void onProgressUpdate(Bitmap... values) {
        // Only the first published bitmap is used; a null preview is ignored by
        // setImageViewWithResultBitmap.
        if (values != null)
            setImageViewWithResultBitmap(values[0]);
    }
}
