/*
 * Wraps one HttpURLConnection and reports its timing to the owning HttpClient. Setters must be
 * called before connect. connect stamps the start time, and getResponseCode records the time up to
 * the answer as the client's latency, replacing the value of any earlier request.
 */
package com.altarel.IMP.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * One HTTP request of an HttpClient, over java.net.HttpURLConnection; the answer's body can be
 * read as a JSON object.
 */
public class HttpConnection {
    private final HttpClient client;
    private final HttpURLConnection connection;
    /**
     * Set by connect; call connect before getResponseCode, or the recorded latency is measured
     * from zero.
     */
    private long connectTime;

    HttpConnection(HttpClient client, java.net.URL url) throws IOException {
        this.client = client;
        this.connection = (HttpURLConnection) url.openConnection();
    }

    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setFollowRedirects(boolean follow) {
        connection.setInstanceFollowRedirects(follow);
    }

    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    public void connect() throws IOException {
        connectTime = System.currentTimeMillis();
        connection.connect();
    }

    public int getResponseCode() throws IOException {
        int code = connection.getResponseCode();
        client.recordLatency(System.currentTimeMillis() - connectTime);
        return code;
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public JSONObject getJsonObject() throws IOException, JSONException {
        // HttpURLConnection throws IOException here for error statuses such as 404, so a body is
        // parsed only for a successful answer.
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns -1 at the end of the stream; the whole body is held in
            // memory before it is decoded as UTF-8 and parsed.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Closed in finally, so a read or JSON error still closes the stream.
            in.close();
        }
    }

    public void disconnect() {
        connection.disconnect();
    }
}
