/*
 * Downloads a file with Volley and writes its bytes into a local directory under a name taken from
 * the URL, then tells a weakly held callback the saved path or the failure. loadFileAtUrl stores
 * the URL and the target directory in fields and queues the request with this object as both
 * listeners, so onResponse and onErrorResponse read those fields later. A second load on the same
 * instance before the first one answers replaces them.
 */
package com.melvarex.helpers;

import android.webkit.URLUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class ArticleLoader implements Response.Listener<byte[]>, Response.ErrorListener {

    private String fileURL;
    private String filePath;
    /**
     * Starts as an empty reference so get() returns null, and the callbacks are skipped, until a
     * callback is set.
     */
    private WeakReference<ArticleLoaderCallback> articleLoaderCallbackWeakReference = new WeakReference<>(null);
    private InputStreamRequest request;


    public void loadFileAtUrl(String urlString, String localPath) {
        fileURL = urlString;
        filePath = localPath;
        request = new InputStreamRequest(urlString, this, this);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(request);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " + error.getMessage());


        if (articleLoaderCallbackWeakReference.get() != null) {
            articleLoaderCallbackWeakReference.get().onArticleLoadFailed();
        }

    }

    @Override
    public void onResponse(byte[] response) {

        // A null body writes nothing and notifies neither callback method. Write errors are
        // printed and reported as a failed load.
        if (response != null) {
            try {
                // With no content-disposition and no MIME type given, the name comes from the
                // URL's last path segment: a URL ending in /issue12.pdf saves as issue12.pdf.
                String filenameFromUrl = URLUtil.guessFileName(fileURL, null, null);

                File outputDir = new File(filePath);
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                try {
                    InputStream sourceFile = new ByteArrayInputStream(response);
                    File outputFile = new File(filePath, filenameFromUrl);
                    OutputStream targetFile = new BufferedOutputStream(new FileOutputStream(outputFile));

                    try {
                        // Copies in 1024-byte chunks: a 2500-byte body is written as 1024, 1024
                        // and 452 bytes, after which read returns -1.
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = sourceFile.read(buffer)) != -1) {
                            targetFile.write(buffer, 0, bytesRead);
                        }
                        targetFile.flush();
                    } catch (IOException e) {
                        // On a write failure the partial file is closed and deleted, then the
                        // exception is rethrown so the outer catch reports onArticleLoadFailed.
                        try {
                            targetFile.close();
                        } catch (IOException ignored) {
                        }
                        outputFile.delete();
                        throw e;
                    }
                    targetFile.close();
                    sourceFile.close();

                    if (articleLoaderCallbackWeakReference.get() != null) {
                        articleLoaderCallbackWeakReference.get().onArticleLoaded(outputFile.getPath());
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                    if (articleLoaderCallbackWeakReference.get() != null) {
                        articleLoaderCallbackWeakReference.get().onArticleLoadFailed();
                    }
                }
            } catch (Exception e) {
                // Exceptions other than IOException, including one thrown from onArticleLoaded,
                // are only printed and no callback follows.
                e.printStackTrace();
            }
        }


    }

    /**
     * The callback is held weakly, so the caller must keep its own reference; once it is
     * collected, results are dropped silently.
     */
    public void setArticleLoaderCallback(ArticleLoaderCallback articleLoaderCallback) {
        articleLoaderCallbackWeakReference = new WeakReference<>(articleLoaderCallback);
    }

    /**
     * Handle success or error of article loading operation
     * via the callback methods
     */
    public interface ArticleLoaderCallback {
        /**
         * Receives the path of the written file, which is filePath joined with the URL-derived
         * name.
         */
        void onArticleLoaded(String filePath);

        void onArticleLoadFailed();
    }

}
