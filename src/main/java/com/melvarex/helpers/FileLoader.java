/*
 * Downloads a file through a shared Volley queue and writes its bytes into a directory, naming the
 * file from its URL. loadFileAtUrl records the URL and the target directory, then queues the
 * request with this object as both listeners. onResponse or onErrorResponse then reports to a
 * callback that is held only weakly; once that callback has been collected, the report is silently
 * skipped. The URL and directory are per-instance fields, so a second load started before the
 * first answers overwrites the values the first response will use.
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
import java.lang.ref.WeakReference;

public class FileLoader implements Response.Listener<byte[]>, Response.ErrorListener {

    public interface FileLoaderCallback {
        void onFileLoaded(String filePath);

        void onFileLoadFailed();
    }

    private String filePath;

    private String fileURL;

    /**
     * Starts out empty, so the null checks before each callback hold until setFileLoaderCallback
     * is called.
     */
    private WeakReference<FileLoaderCallback> fileLoaderCallbackWeakReference = new WeakReference<>(null);

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " + error.getMessage());

        if (fileLoaderCallbackWeakReference.get() != null) {
            fileLoaderCallbackWeakReference.get().onFileLoadFailed();
        }

    }

    @Override
    public void onResponse(byte[] response) {
        // On a null response neither callback method is called. A write failure is reported as a
        // failed load.
        if (response != null) {
            try {

                // Only the URL is passed to guessFileName, so the saved name is derived from the
                // URL alone.
                String fileName =
                        URLUtil.guessFileName(fileURL, null, null);

                File outputFile = new File(filePath);
                // filePath is the target directory; mkdirs creates it along with any missing
                // parent directories.
                if (!outputFile.exists()) {
                    outputFile.mkdirs();
                }

                try {
                    InputStream stream = new ByteArrayInputStream(response);
                    File outputFilePath = new File(filePath, fileName);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFilePath));

                    try {
                        // Copies in 1024-byte chunks; read returns -1 once the whole byte array
                        // has been consumed.
                        byte[] byteArray = new byte[1024];
                        int read;
                        while ((read = stream.read(byteArray)) != -1) {
                            bos.write(byteArray, 0, read);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                    stream.close();

                    if (fileLoaderCallbackWeakReference.get() != null) {
                        fileLoaderCallbackWeakReference.get().onFileLoaded(outputFilePath.getPath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (fileLoaderCallbackWeakReference.get() != null) {
                        fileLoaderCallbackWeakReference.get().onFileLoadFailed();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fields are set before the request is queued because onResponse reads them to decide
     * where the file goes.
     */
    public void loadFileAtUrl(String fileURL, String filePath) {
        this.fileURL = fileURL;
        this.filePath = filePath;

        InputStreamRequest inputStreamRequest = new InputStreamRequest(fileURL, this, this);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(inputStreamRequest);
    }

    public void setFileLoaderCallback(FileLoaderCallback fileLoaderCallback) {
        this.fileLoaderCallbackWeakReference = new WeakReference<>(fileLoaderCallback);
    }
}
