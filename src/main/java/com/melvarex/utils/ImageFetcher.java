/*
 * Downloads an image URL through Glide as a bitmap and stores it under
 * AppParameters.IMG_FILES_PATH, in a file named after the URL with an extension chosen by the
 * compression format. The constructor fixes the target path once. isImageDownloaded compares that
 * file's modification time with the image timestamp, and loadImage fetches and writes the file.
 * The timestamp is also passed to a TimestampGlideSignature on the request, and load failures are
 * forwarded to an ImageRequestListener.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileOutputStream;

public class ImageFetcher extends ContextWrapper {

    /**
     * The image & file extension compression format.
     */
    private Bitmap.CompressFormat compressFormat;

    /**
     * The image file path.
     */
    private String imageFilePath;

    /**
     * The image URL.
     */
    private String imageURL;

    /**
     * The image timestamp.
     */
    private long imageTimestamp;

    /**
     * The main constructor.
     */
    public ImageFetcher(Context base, String imageUrl, long imageTimestamp, Bitmap.CompressFormat compressFormat) {
        super(base);
        this.imageURL = imageUrl;
        this.imageTimestamp = imageTimestamp;
        this.compressFormat = compressFormat;
        this.imageFilePath = getImageFilePathFromURL(this.imageURL, this.compressFormat);
    }

    /**
     * Extract the image file local path from its URL.
     */
    public static String getImageFilePathFromURL(String imageUrl, Bitmap.CompressFormat compressFormat) {
        // An empty URL gives an empty path; a File with an empty name does not exist, so
        // isImageDownloaded then reports false.
        if (Utils.isEmptyString(imageUrl)) { return ""; }
        String fileNameWithExtension = URLUtil.guessFileName(imageUrl, null, null);
        // Everything after the last dot of the guessed name is replaced. "cover.jpeg" becomes
        // "cover.png" for PNG and "cover.jpg" for any other format.
        fileNameWithExtension = fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf('.')) + ((compressFormat == Bitmap.CompressFormat.PNG) ? ".png" : ".jpg");
        return AppParameters.IMG_FILES_PATH + File.separator + fileNameWithExtension;
    }

    /**
     * Gets the image file path.
     */
    public String getImageFilePath() {
        return imageFilePath;
    }

    /**
     * Tells whether the image was downloaded.
     */
    public boolean isImageDownloaded() {
        File imageFile = new File(imageFilePath);
        // imageTimestamp must be in the same milliseconds-since-epoch scale as lastModified. A
        // file older than the timestamp counts as not downloaded and is fetched again.
        return (imageFile.exists() && (imageFile.lastModified() > imageTimestamp));
    }

    /**
     * Download the image and save it on storage.
     */
    public void loadImage() {

        Glide.with(getApplicationContext())
                .asBitmap()
                .load(imageURL)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException glideException, Object resourceUrl, Target<Bitmap> target, boolean isFirstResource) {
                        // The failure goes to a new ImageRequestListener with a null target and
                        // with no spare URL or image view set.
                        new ImageRequestListener(getBaseContext()).onLoadFailed(glideException, resourceUrl, null, isFirstResource);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap bitmap, Object resourceUrl, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        // Save the image in the background
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Create the storage directory if it does not exist
                                File imgFile = new File(AppParameters.IMG_FILES_PATH);
                                if (!imgFile.exists()) {
                                    // mkdir creates only the last folder, so the parent of
                                    // IMG_FILES_PATH must already exist.
                                    imgFile.mkdir();
                                }

                                // Save the image file on storage
                                imgFile = new File(imageFilePath);
                                try (FileOutputStream fileOutput = new FileOutputStream(imgFile)) {
                                    // Quality 100; for PNG the quality value is ignored because
                                    // the format is lossless.
                                    bitmap.compress(compressFormat, 100, fileOutput);
                                    fileOutput.flush();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A partly written file is removed so isImageDownloaded does
                                    // not count it as present.
                                    imgFile.delete();
                                }
                            }
                        }).start();

                        // Returning false lets Glide notify the target as usual.
                        return false;
                    }
                })
                .apply(new RequestOptions().signature(new TimestampGlideSignature(imageTimestamp)))
                .submit();
    }

}
