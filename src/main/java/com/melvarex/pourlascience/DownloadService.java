/*
 * A foreground service that downloads one file over HTTP into a "_tmp" file in a given directory,
 * resuming from that file's length when it already exists. onStartCommand reads the action: a
 * start request copies the URLs, path and request id into fields and runs downloadData on a
 * pool-thread AsyncTask, while cancel and stop raise the volatile flag, cancel the task and stop
 * the service. Progress and final status go out as local broadcasts carrying the request id.
 * Connection failures and listed status codes switch the download to the spare URL and report the
 * switch to a webservice.
 */
package com.melvarex.pourlascience;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.DownloadNotificationManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.TaskDelegate;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
    public final static String DOWNLOAD_SERVICE_EVENT = "download_service_event";
    public final static String REQUEST_ID = "request_id";
    public final static String RESULT = "result";
    public final static String FILE_URL = "file_url";
    public final static String SPARE_URL = "spare_url";
    public final static String DOWNLOAD_PATH = "download_path";
    public static final String DOWNLOADED_SIZE = "downloaded_size";

    /**
     * Codes for download results
     */
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_STOPPED = 4;
    public static final int STATUS_CANCELLED = 5;

    /**
     * Written from onStartCommand on the main thread and read by the download loop on the
     * background thread, hence volatile.
     */
    private volatile boolean isDownloadCancelled;
    private DownloadFileTask downloadFileTask;
    private DownloadNotificationManager downloadNotificationManager;

    private String fileUrl, spareUrl;
    /**
     * The stream and connection are fields so performCleanup can close whichever ones downloadData
     * opened last, including connections replaced by redirects or the spare URL.
     */
    private InputStream bufferedInputStream;
    private String downloadPath;
    private HttpURLConnection urlConnection;
    private File outputFile;
    private int requestId;

    /**
     * Opens a GET connection for url and sets outputFile from the file name guessed from that url,
     * so a redirect or spare URL can change the temporary file used. A failed connect is retried
     * once against spareUrl; if that also fails, its host is already in spareUrl, so isNewHost is
     * false and the exception is rethrown.
     */
    private void configureURLConnection(String url) throws IOException {
        //guess the name of the file from the URL
        String fileName = URLUtil.guessFileName(url, null, null);
        URL url4Checking = null;

        try {
            url4Checking = new URL(url);
            urlConnection = (HttpURLConnection) url4Checking.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(50000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoInput(true); //indicates the app will read data from the server
            urlConnection.setDoOutput(false); //indicates the app will not write data to the server
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("connection", "close");

            // downloadPath must already be set by startDownload.
            outputFile = new File(downloadPath, String.format("%s_tmp", fileName));
            if (outputFile.exists()) {
                urlConnection.setAllowUserInteraction(true);
                // With a 1000-byte partial file this sends "Range: bytes=1000-", asking only for
                // the missing tail.
                urlConnection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");
            }
            urlConnection.connect();
        } catch (IOException e) {
            e.printStackTrace();
            // The switch is taken only when a spare URL exists and points to a different host than
            // the one that just failed.
            boolean isNewHost = (url4Checking != null && !Utils.isEmptyString(spareUrl) && !spareUrl.contains(url4Checking.getHost()));
            if (AppParameters.SPARE_APPLIANCE_CODES.contains("999") && isNewHost) {
                notifyDownloadSwitchedToSpare(fileUrl, "999");
                configureURLConnection(spareUrl);
            } else {
                throw e;
            }
        }
    }

    private boolean downloadData(String url) {
        boolean isFileDownloaded = false;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream outStream = null;
        RandomAccessFile raf = null;

        try {
            //init connection to the server to get data
            configureURLConnection(url);

            int connectResult;
            connectResult = urlConnection.getResponseCode();
            switch (connectResult) {
                case HttpURLConnection.HTTP_OK: //Status 200
                case HttpURLConnection.HTTP_PARTIAL: //Status 206
                    break;

                // Handles a redirect the connection did not follow itself by reconnecting once to
                // the Location header. A further redirect is not followed, and its 3xx code fails
                // the 2xx check below.
                case HttpURLConnection.HTTP_MOVED_PERM: //Status 301
                case HttpURLConnection.HTTP_MOVED_TEMP: //Status 302
                case HttpURLConnection.HTTP_SEE_OTHER: //Status 303
                    //got redirect, get the new URL & open the connection again
                    String location = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    configureURLConnection(location);
                    break;

                // Any other code is reported to monitoring, and if it equals one of the spare
                // appliance codes the download moves to spareUrl. A non-numeric entry makes
                // parseInt throw, and the download then ends as failed through the catch.
                default:
                    MonitoringManager.sendMonitoringMessage(getApplicationContext(), MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR, url);
                    for (String spareApplianceCode : AppParameters.SPARE_APPLIANCE_CODES) {
                        if (connectResult == Integer.parseInt(spareApplianceCode)) {
                            notifyDownloadSwitchedToSpare(url, spareApplianceCode);
                            urlConnection.disconnect();
                            configureURLConnection(spareUrl);
                            // Leaves only the for loop after the first matching code.
                            break;
                        }
                    }
            }

            // Read again because the connection may have been replaced above.
            int resultService = urlConnection.getResponseCode();
            //always check HTTP response code first
            if (Integer.parseInt(Integer.toString(resultService).substring(0, 1)) == 2) {
                long sizeOfDownloadedFile = 0;
                String contentRangeHeader = urlConnection.getHeaderField("content-range");
                if (contentRangeHeader != null) {
                    // Gets the resume offset from a header such as "bytes 1000-1999/2000". Cutting
                    // six characters leaves "1000-1999/2000", splitting on "-" gives "1000", and
                    // removing non-digits yields 1000.
                    sizeOfDownloadedFile = Long.valueOf(contentRangeHeader.substring("bytes=".length()).split("-")[0].replaceAll("[^0-9]", ""));
                }
                // Without a content-range the body is the whole file, so a stale partial file is
                // deleted before the full download starts.
                if (contentRangeHeader == null && outputFile.exists()) {
                    outputFile.delete();
                }
                // Appends at the offset only for a 206 with a positive offset. Otherwise
                // FileOutputStream creates or truncates the file and writing starts from byte
                // zero.
                if (sizeOfDownloadedFile > 0 && resultService == HttpURLConnection.HTTP_PARTIAL) {
                    raf = new RandomAccessFile(outputFile, "rw");
                    raf.seek(sizeOfDownloadedFile);
                } else {
                    fileOutputStream = new FileOutputStream(outputFile);
                    outStream = new BufferedOutputStream(fileOutputStream);
                }

                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                byte data[] = new byte[8192];
                int count;
                // The flag is checked after each read, so once cancelled the block just read is
                // dropped and the loop ends.
                while (((count = bufferedInputStream.read(data, 0, data.length)) != -1) && !isDownloadCancelled) {
                    // The total starts at the resume offset, so progress reports bytes in the
                    // whole file: resuming at 1000 and reading 8192 reports 9192.
                    sizeOfDownloadedFile += count;
                    if (raf != null) {
                        raf.write(data, 0, count);
                    } else {
                        outStream.write(data, 0, count);
                    }

                    Bundle progressData = new Bundle();
                    progressData.putLong(DOWNLOADED_SIZE, sizeOfDownloadedFile);
                    publishDownloadEvent(STATUS_IN_PROGRESS, progressData);
                }
                // A cancelled download counts as not downloaded, even if the stream ended.
                isFileDownloaded = isDownloadCancelled ? false : true;
            }
        } catch (Exception e) {
            // Any exception, including a failed parse or a rethrown connect error, leaves the
            // result false.
            e.printStackTrace();
        } finally {
            // Runs on success, failure and cancellation alike.
            performCleanup(fileOutputStream, outStream, raf);
        }
        return isFileDownloaded;
    }

    /**
     * Sends the file URL and the triggering code (a status code, or "999" for a failed connect) to
     * the spare-activation webservice.
     */
    private void notifyDownloadSwitchedToSpare(String fileUrl, String errorCode) {
        Map<String, String> webserviceParameters = new HashMap<>();
        webserviceParameters.put("fileUrl", fileUrl);
        webserviceParameters.put("errorCode", errorCode);
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.NOTIFY_SPARE_ACTIVATION_URL).withParameters(webserviceParameters).build();
        webserviceProxy.callWebservice();
    }

    /**
     * Closes the file writer that was used (the RandomAccessFile, or the buffered stream), then
     * the HTTP input stream, then disconnects. Errors are only printed, so cleanup never changes
     * the download result.
     */
    private void performCleanup(FileOutputStream output, BufferedOutputStream bufferedOutputStream, RandomAccessFile raf) {
        try {
            if (raf != null) {
                raf.close();
            } else {
                if (output != null) {
                    output.getFD().sync();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    /**
     * Only progress events pass a Bundle, so finished, error, cancelled and stopped broadcasts
     * carry no size.
     */
    private void publishDownloadEvent(int status, Bundle data) {
        Intent resultIntent = new Intent(DOWNLOAD_SERVICE_EVENT);
        resultIntent.putExtra(REQUEST_ID, requestId);
        resultIntent.putExtra(RESULT, status);
        if (data != null) {
            resultIntent.putExtra(DOWNLOADED_SIZE, data.getLong(DOWNLOADED_SIZE));
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
    }

    /**
     * Resets the cancel flag and loads this request's parameters into fields shared with
     * downloadData. A missing request id becomes 0.
     */
    private void startDownload(Bundle downloadExtras) {
        isDownloadCancelled = false;
        fileUrl = downloadExtras.getString(FILE_URL);
        spareUrl = downloadExtras.getString(SPARE_URL);
        downloadPath = downloadExtras.getString(DOWNLOAD_PATH);
        requestId = downloadExtras.getInt(REQUEST_ID, 0);

        downloadFileTask = new DownloadFileTask(new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // An empty URL fails at once, without touching the network. The boolean travels as
                // "true" or "false" because TaskDelegate works with strings.
                boolean isDownloadedSuccessfully = Utils.isEmptyString(fileUrl) ? false : downloadData(fileUrl);
                return Boolean.toString(isDownloadedSuccessfully);
            }

            @Override
            public void executeOnCompletion(String result) {
                if (Boolean.parseBoolean(result)) {
                    publishDownloadEvent(STATUS_FINISHED, null);
                } else if (!isDownloadCancelled) {
                    publishDownloadEvent(STATUS_ERROR, null);
                }

                stopForegroundService();
            }
        });

        // The thread-pool executor lets this task run alongside other AsyncTasks, not queued
        // behind them on the serial executor.
        downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopForegroundService() {
        // Passing true also removes the download notification.
        stopForeground(true);
        stopSelf();
    }

    private void stopService() {
        // The flag is set before cancelling so the download loop stops even if the interrupt from
        // cancel(true) does not end a blocking read. A cancelled AsyncTask skips onPostExecute, so
        // no completion event follows.
        isDownloadCancelled = true;

        if (downloadFileTask != null) {
            downloadFileTask.cancel(true);
        }

        stopForegroundService();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloadNotificationManager = new DownloadNotificationManager(getApplicationContext());
        // The service enters the foreground as soon as it is created, and onStartCommand repeats
        // this for every command.
        startForeground(downloadNotificationManager.getNotificationId(), downloadNotificationManager.getNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(downloadNotificationManager.getNotificationId(), downloadNotificationManager.getNotification());

        // Only the three known actions do anything. Any other action just returns.
        switch (intent.getAction()) {
            case "com.melvarex.pourlascience.action.START_DOWNLOAD":
                Bundle downloadExtras = intent.getExtras();
                if (downloadExtras != null) {
                    startDownload(downloadExtras);
                }

                break;
            case "com.melvarex.pourlascience.action.CANCEL_DOWNLOAD":
                publishDownloadEvent(STATUS_CANCELLED, null);
                stopService();
                break;
            case "com.melvarex.pourlascience.action.STOP_DOWNLOAD":
                publishDownloadEvent(STATUS_STOPPED, null);
                stopService();
                break;
        }
        // START_NOT_STICKY: a killed service is not restarted, so an interrupted download has to
        // be requested again, and it then resumes from the "_tmp" file.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs the delegate's work on a background thread and hands the result back on the main
     * thread, converting it between String and Boolean each way. A null delegate results in false.
     */
    private static class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {

        private TaskDelegate taskDelegate;

        private DownloadFileTask(TaskDelegate delegate) {
            this.taskDelegate = delegate;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            if (taskDelegate != null) {
                return Boolean.parseBoolean(taskDelegate.executeAsynchronously());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isFileDownloadedSuccessfully) {
            if (taskDelegate != null) {
                taskDelegate.executeOnCompletion(Boolean.toString(isFileDownloadedSuccessfully));
            }
        }
    }
}
