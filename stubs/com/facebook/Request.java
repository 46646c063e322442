/*
 * Stand-in for the Facebook Android SDK 3.x (not served). Sign-in is a plain stand-in: a session
 * opens only when a test has called Session.setTestSignIn; Graph requests go over HTTP to the
 * Graph endpoint of the cloud stand-in (base URL in the system property "facebook.graph.url").
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Sends Graph requests over HttpURLConnection to the base URL in the facebook.graph.url system
 * property, not to Facebook's Graph API. executeAndWait sends the request and delivers the answer
 * on the calling thread, while executeAsync hands the request to RequestAsyncTask.
 */
public class Request {
    /** System property with the Graph server's base URL; the cloud stand-in sets it. */
    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;
    private File upload;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "/me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                if (callback != null) {
                    GraphObject o = response.getGraphObject();
                    callback.onCompleted(o == null ? null : (GraphUser) o, response);
                }
            }
        });
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        Request request = new Request(session, "/me/videos", null, HttpMethod.POST, callback);
        request.upload = file;
        return request;
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    public RequestAsyncTask executeAsync() {
        return executeBatchAsync(this);
    }

    public Response executeAndWait() {
        Response response = send();
        deliver(response);
        return response;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    void deliver(Response response) {
        // the Graph refused the session's token (OAuthException): the session closes with an authorization error
        if (session != null && response.getError() != null && response.getError().getErrorMessage().contains("OAuthException")) {
            session.fail(new FacebookAuthorizationException(response.getError().getErrorMessage()));
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    /** Sends the request to the Graph server and reads its answer. */
    Response send() {
        String base = System.getProperty(GRAPH_URL_PROPERTY);
        // With the property unset, no connection is made and the answer is an error with status
        // -1.
        if (base == null) {
            return new Response(this, null, new FacebookRequestError(-1, "no Graph server"));
        }
        try {
            StringBuilder query = new StringBuilder();
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value != null) {
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                            .append(URLEncoder.encode(value.toString(), "UTF-8"));
                }
            }
            if (session != null && session.getAccessToken() != null) {
                query.append(query.length() == 0 ? "" : "&").append("access_token=")
                        .append(URLEncoder.encode(session.getAccessToken(), "UTF-8"));
            }
            boolean inUrl = httpMethod != HttpMethod.POST || upload != null;
            String url = base + graphPath + (inUrl && query.length() > 0 ? "?" + query : "");
            HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setRequestMethod(httpMethod.name());
            if (httpMethod == HttpMethod.POST) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", upload != null ? "application/octet-stream" : "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                if (upload != null) {
                    InputStream in = new FileInputStream(upload);
                    copy(in, out);
                    in.close();
                } else {
                    out.write(query.toString().getBytes("UTF-8"));
                }
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body);
                in.close();
            }
            String text = body.toString("UTF-8");
            if (status >= 400) {
                return new Response(this, null, new FacebookRequestError(status, text));
            }
            return new Response(this, GraphObject.Factory.create(new JSONObject(text)), null);
        } catch (Exception e) {
            return new Response(this, null, new FacebookRequestError(-1, String.valueOf(e)));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
