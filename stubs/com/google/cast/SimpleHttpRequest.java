// Stand-in for the old Cast SDK's com.google.cast.SimpleHttpRequest: one HTTP GET and its answer.
package com.google.cast;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

/**
 * Performs one HTTP GET and keeps the status code, plus the body and its content type only for a
 * 200 answer with a non-empty body; socket timeouts surface as TimeoutException.
 */
public class SimpleHttpRequest {
    private int responseStatus;
    private MimeData responseData;

    public void performGet(Uri uri, int timeoutMillis) throws IOException, TimeoutException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try {
            responseStatus = connection.getResponseCode();
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                in.close();
                responseData = body.size() > 0 ? new MimeData(body.toByteArray(), connection.getContentType()) : null;
            }
        } catch (SocketTimeoutException e) {
            throw new TimeoutException(e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public MimeData getResponseData() {
        return responseData;
    }
}
