/*
 * Decodes an image file on a background thread and puts it into an ImageView if that view still
 * exists. With a goal size set, it first reads only the image bounds, picks a power-free integer
 * sampling step from them, then decodes at that reduced resolution. Without a goal size it decodes
 * the full image.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private int goalWidth;
    private int goalHeight;

    public BitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
        // Zero goal sizes make doInBackground skip sampling and decode the full image.
        this.goalWidth = 0;
        this.goalHeight = 0;
    }

    public BitmapWorkerTask(ImageView imageView, int goalWidth, int goalHeight) {
        imageViewReference = new WeakReference<>(imageView);
        this.goalWidth = goalWidth;
        this.goalHeight = goalHeight;
    }

    /**
     * Compares the shorter side to its goal, e.g. a 2000x1000 image with goal 500x250 has width >
     * height, so round(1000 / 250) gives 4; images within both goals keep 1.
     */
    private int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        int inSampleSize = 1;

        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth){
            if(width > height){
                inSampleSize = Math.round((float)height / (float)reqHeight);
            }else{
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }

        }

        return inSampleSize;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        String imageFilePath = params[0];

        try{
            // Both goal sizes must be non-zero for the sampled path; if either is 0, the full-size
            // path is used.
            if(goalHeight != 0 && goalWidth != 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode fills only outWidth and outHeight without allocating pixels,
                // giving the sizes computeInSampleSize needs.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFilePath, options);
                options.inSampleSize = computeInSampleSize(options, goalWidth, goalHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(imageFilePath, options);
            }
            else{
                return BitmapFactory.decodeFile(imageFilePath);
            }
        }
        catch (OutOfMemoryError e){
            // An OutOfMemoryError yields null, which onPostExecute ignores, so the view keeps its
            // current image.
            e.printStackTrace();
            return null;
        }

    }

    @Override
    protected void onPostExecute(Bitmap result) {

        // Skips the update when the view has been collected or decoding failed.
        if (imageViewReference.get() != null && result != null){
            imageViewReference.get().setImageBitmap(result);
        }

    }
}
