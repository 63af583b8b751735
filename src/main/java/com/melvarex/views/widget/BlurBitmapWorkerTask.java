/*
 * Decodes an image file off the main thread, optionally downsampled toward a goal size, then blurs
 * it with RenderScript's intrinsic blur at radius 25 and sets it on an ImageView. The task is run
 * with the file path as its first parameter. The view and the context are both held weakly. If the
 * view is gone, nothing is set. If the context is gone, the view receives a blank bitmap of the
 * decoded size instead of a blurred one.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BlurBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        /**
         * A goal of 0 on either side means the file is decoded at full size.
         */
        private int goalWidth = 0;
        private int goalHeight = 0;
        private WeakReference<Context> contextWeakReference;

        public BlurBitmapWorkerTask(Context context, ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
                this.goalWidth = 0;
                this.goalHeight = 0;
                this.contextWeakReference = new WeakReference<>(context);
        }

        public BlurBitmapWorkerTask(Context context, ImageView imageView, int awidth, int aheight) {
                // Use a WeakReference to ensure the ImageView can be garbage collected
                imageViewReference = new WeakReference<>(imageView);
                this.goalWidth = awidth;
                this.goalHeight = aheight;
                this.contextWeakReference = new WeakReference<>(context);
        }

        /**
         * The factor comes from the shorter side, and the image is downsampled only when it
         * exceeds the goal on either side. For example, 4000 x 3000 against 1000 x 1000 gives
         * round(3000/1000) = 3, and 1000 x 2000 against 500 x 500 gives round(1000/500) = 2. A
         * result of 0 can occur: 4000 x 800 against 2000 x 2000 gives round(0.4). BitmapFactory
         * treats values below 1 as 1.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
                // Raw height and width of image
                final int height = options.outHeight;
                final int width = options.outWidth;
                int inSampleSize = 1;

                if (height > reqHeight || width > reqWidth) {
                        if (width > height) {
                                inSampleSize = Math.round((float) height / (float) reqHeight);
                        } else {

                                // Calculate ratios of height and width to requested height and width
                                inSampleSize = Math.round((float) width / (float) reqWidth);
                        }
                }

                return inSampleSize;
        }

        /**
         * The radius is capped at 25 because ScriptIntrinsicBlur accepts no larger value. The
         * output uses ARGB_8888 to match the U8_4 element. src is recycled after the copy, so the
         * caller must not use that bitmap again. The early return leaves src unrecycled.
         */
        private Bitmap createBlurredImageWithRenderScript(Bitmap src, float radius) {

                // Cap the radius at 25.0
                radius = (radius > 25.0f) ? 25.0f : radius;

                // Create a mutable bitmap.
                Bitmap blurredBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

                if (contextWeakReference.get() == null) { return blurredBitmap; }

                // Pass it to renderscript and blur it
                RenderScript renderScript = RenderScript.create(contextWeakReference.get());
                ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                Allocation inAllocation = Allocation.createFromBitmap(renderScript, src);
                Allocation outAllocation = Allocation.createFromBitmap(renderScript, blurredBitmap);
                scriptBlur.setRadius(radius);
                scriptBlur.setInput(inAllocation);
                scriptBlur.forEach(outAllocation);
                outAllocation.copyTo(blurredBitmap);
                src.recycle();

                // Cleanup
                renderScript.destroy();
                return blurredBitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
                final String path = params[0];

                try {

                        // If either goal is 0, the full-size decode is used.
                        if (goalHeight == 0 || goalWidth == 0) {

                                return BitmapFactory.decodeFile(path);
                        } else {

                                // First decode with inJustDecodeBounds=true to check dimensions
                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                // This bounds-only pass fills outWidth and outHeight without
                                // allocating pixels.
                                BitmapFactory.decodeFile(path, options);

                                // Calculate inSampleSize
                                options.inSampleSize = calculateInSampleSize(options, goalWidth, goalHeight);

                                // Decode bitmap with inSampleSize set
                                options.inJustDecodeBounds = false;
                                return BitmapFactory.decodeFile(path, options);
                        }

                } catch (OutOfMemoryError oome) {
                        oome.printStackTrace();
                        return null;
                }
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
                // This runs on the main thread, so the blur itself also runs there.
                if (imageViewReference.get() != null && bitmap != null) {
                        final ImageView imageView = imageViewReference.get();
                        if (imageView != null) {
                                Bitmap blurredBitmap = createBlurredImageWithRenderScript(bitmap, 25.0f);
                                imageView.setImageBitmap(blurredBitmap);
                        }
                }
        }
}
