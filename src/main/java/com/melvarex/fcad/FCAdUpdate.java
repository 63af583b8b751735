/*
 * Brings the local image cache for one ad id in line with its current entry, off the main thread.
 * onPreExecute fetches the shared FCAdData, and doInBackground chooses which images to fetch from
 * the entry's type and orientation. For each image, the cached file is reused unless the entry's
 * modificationDate is newer; otherwise it is downloaded, the result is stored back into FCAdData,
 * and onPostExecute tells the listener. Files live on external storage under Android/data, the app
 * package, fcad and the ad id, each named with a .jpg suffix.
 */
package com.melvarex.fcad;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class FCAdUpdate extends AsyncTask<Void, Void, Void> {

    private OnUpdateListener listener;
    /**
     * This is set in onPreExecute rather than in the constructor, so it is null until the task has
     * been executed.
     */
    private FCAdData data = null;

    String AdId;

    public FCAdUpdate(String adId) {
        AdId = adId;
    }

    /* *****************
     * PRIVATE METHOD
     ******************/

    private File downloadFile(String fileUrl, String fileName) {
        // This path must match the one built in getLocalFile, or cached files are never found and
        // every run downloads again.
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + FCAdObject.appPackage;
        String filePath = dirPath + "/fcad/" + AdId + "/";
        File file = new File(filePath);
        file.mkdirs();

        // The suffix is fixed, whatever format the server sends.
        fileName += ".jpg";
        file = new File(file, fileName);

        InputStream input = null;
        HttpURLConnection connection = null;
        OutputStream output = null;

        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            int count;

            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Download errors are only logged and the File is still returned, so it may point to
            // an empty, partial or missing file.
            Log.e("FCAD DOWNLOAD", e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return file;
    }

    private File getFileBanner() {
        File file;
        FCAdEntry entry = data.getCurrentEntrie();

        // get the file locally
        file = getLocalFile("image-banner-background");

        // With no cached copy, the image is fetched only when the entry has a banner URL;
        // otherwise null is returned.
        if (file == null) {
            // We don't have any file locally
            if (entry.fileURL_banner != null) {
                // The file is available on the extranet
                file = downloadFile(data.getCurrentEntrie().fileURL_banner, "image-banner-background");
            }
        } else {
            long lastUpdate = file.lastModified();

            // Formate date for comparision
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // This stays 0 when modificationDate fails to parse, so the comparison below keeps the
            // cached file.
            long newUpdate = 0;
            try {
                Date date = format.parse(entry.modificationDate);
                newUpdate = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The date is parsed in the device's default time zone and compared with the file's
            // last-modified milliseconds; for example, a modificationDate one minute after the
            // file was written gives newUpdate greater than lastUpdate, so the image is downloaded
            // again to the same path.
            if (newUpdate > lastUpdate && entry.fileURL_banner != null) {
                // We need to update the file since we have a new one on extranet
                file = downloadFile(data.getCurrentEntrie().fileURL_banner, "image-banner-background");
            }
        }

        return file;
    }

    /**
     * Follows the same flow as getFileBanner, for the landscape image and its URL.
     */
    private File getFileLandscape() {
        File file;
        FCAdEntry entry = data.getCurrentEntrie();

        // get the file locally
        file = getLocalFile("image-landscape-background");

        if (file == null) {
            // We don't have any file locally
            if (entry.fileURL_Landscape != null) {
                // The file is available on the extranet
                file = downloadFile(data.getCurrentEntrie().fileURL_Landscape, "image-landscape-background");
            }
        } else {
            long lastUpdate = file.lastModified();

            // Formate date for comparision
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            long newUpdate = 0;
            try {
                Date date = format.parse(entry.modificationDate);
                newUpdate = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (newUpdate > lastUpdate && entry.fileURL_Landscape != null) {
                // We need to update the file since we have a new one on extranet
                file = downloadFile(data.getCurrentEntrie().fileURL_Landscape, "image-landscape-background");
            }
        }

        return file;
    }

    /**
     * Follows the same flow as getFileBanner, for the portrait image and its URL.
     */
    private File getFilePortrait() {
        File file;
        FCAdEntry entry = data.getCurrentEntrie();

        // get the file locally
        file = getLocalFile("image-portrait-background");

        if (file == null) {
            // We don't have any file locally
            if (entry.fileURL_Portrait != null) {
                // The file is available on the extranet
                file = downloadFile(data.getCurrentEntrie().fileURL_Portrait, "image-portrait-background");
            }
        } else {
            long lastUpdate = file.lastModified();

            // Formate date for comparision
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            long newUpdate = 0;
            try {
                Date date = format.parse(entry.modificationDate);
                newUpdate = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (newUpdate > lastUpdate && entry.fileURL_Portrait != null) {
                // We need to update the file since we have a new one on extranet
                file = downloadFile(data.getCurrentEntrie().fileURL_Portrait, "image-portrait-background");
            }
        }

        return file;
    }

    /**
     * get a local file, or null if it doesn't exist
     */
    private File getLocalFile(String fileName) {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + FCAdObject.appPackage;
        String filePath = dirPath + "/fcad/" + AdId + "/" + fileName + ".jpg";
        File file = new File(filePath);

        // A directory at that path does not count as a cached image.
        if (file.exists() && !file.isDirectory()) {
            return file;
        }

        return null;
    }

    /* ********************
     * ASYNC TASK INTERFACE
     ******************** */

    @Override
    protected Void doInBackground(Void... arg0) {
        File file;

        // This locks only this task instance, so separate FCAdUpdate tasks for the same id are not
        // serialised by it.
        synchronized (this) {
            FCAdEntry entry = data.getCurrentEntrie();

            // A disabled entry skips all downloads, and FCAdData keeps any files set by earlier
            // runs.
            if (entry.enabled) {
                // campaignType and orientation are used without null checks, so an enabled entry
                // must carry both.
                if (entry.campaignType.equals("interstitial")) {
                    // Orientation is matched by letter: "P" fetches the portrait image, "L" the
                    // landscape one, and "PL" both.
                    if (entry.orientation.contains("P")) {
                        file = getFilePortrait();
                        data.setFilePortrait(file);
                    }

                    if (entry.orientation.contains("L")) {
                        file = getFileLandscape();
                        data.setFileLandscape(file);
                    }
                } else if (entry.campaignType.equals("banner")) {
                    file = getFileBanner();
                    data.setFileBanner(file);
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        if (listener != null) {
            // This runs on the main thread after doInBackground, even when downloads failed,
            // unless the task was cancelled.
            listener.OnUpdateEnd();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        data = FCAdData.getInstance(AdId);
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    /* *******************
     *  INTERFACE
     ****************** */

    public interface OnUpdateListener {
        void OnUpdateEnd();
    }
}
