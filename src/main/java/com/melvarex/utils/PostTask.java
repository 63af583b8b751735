/*
 * Sends the given parameters as a UTF-8 form-encoded POST body to the first URL passed to execute,
 * off the main thread. doInBackground returns the body text only for a 2xx status, and null for
 * any other status or an I/O error. onPostExecute turns null into onRequestError and text into
 * onRequestSuccess, both with the status kept in responseCode. The callback must be set before the
 * task completes, or the outcome is dropped.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a form to the URL given to execute and reports the server's answer to its
 * PostResponseCallback on the main thread.
 */
public class PostTask extends AsyncTask<String, Void, String> {

    public interface PostResponseCallback {

        void onRequestError(int responseCode);

        void onRequestSuccess(int responseCode, String response);
    }

    private final Map<String, String> postParams;
    private final int timeoutInMilliseconds;
    private PostResponseCallback responseCallback;
    /**
     * Stays -1 when the request fails before a status is read, such as a connection timeout, so
     * onRequestError can receive -1.
     */
    private int responseCode = -1;

    /**
     * @param timeoutInMilliseconds connection and read timeout, 0 waiting without limit
     */
    public PostTask(Context context, Map<String, String> postParams, int timeoutInMilliseconds) {
        this.postParams = postParams;
        this.timeoutInMilliseconds = timeoutInMilliseconds;
    }

    public void setResponseCallback(PostResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // The body is encoded before connecting, so its byte length is known for fixed-length
            // streaming.
            byte[] body = encodeForm(postParams).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(timeoutInMilliseconds);
            connection.setReadTimeout(timeoutInMilliseconds);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // A fixed length sends the body without buffering it and sets the Content-Length
            // header from it.
            connection.setFixedLengthStreamingMode(body.length);
            // The output stream is closed before the status is read, which finishes sending the
            // body.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            responseCode = connection.getResponseCode();
            // Only 200 to 299 count as success; a 404, for example, returns null, and the error
            // callback gets 404.
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return null;
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return readAll(inputStream);
            }
        } catch (IOException exception) {
            // Only the log gets the message; the error callback gets responseCode, which is still
            // -1 if no status was read.
            Log.e("PostTask", "POST to " + urls[0] + " failed: " + exception.getMessage());
            return null;
        } finally {
            // Disconnecting in finally frees the connection on the success, status-error and
            // exception paths alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread with the value doInBackground returned.
     */
    @Override
    protected void onPostExecute(String response) {
        if (responseCallback == null) {
            return;
        }
        if (response == null) {
            responseCallback.onRequestError(responseCode);
        } else {
            responseCallback.onRequestSuccess(responseCode, response);
        }
    }

    /**
     * Keys and values are URL-encoded and joined by '&' in the map's iteration order; a null value
     * is sent as empty, so {a=null, b=x y} gives "a=&b=x+y".
     */
    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    /**
     * All bytes are read before decoding, so a multi-byte UTF-8 character split across two buffer
     * reads still decodes correctly.
     */
    private static String readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int readCount;
        while ((readCount = inputStream.read(buffer)) != -1) {
            content.write(buffer, 0, readCount);
        }
        return content.toString("UTF-8");
    }
}
