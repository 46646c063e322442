/*
 * Runs the token exchange off the main thread and delivers the outcome on the main thread. The
 * AsyncTask result type is Object so that one value can carry either a parsed JSONObject or a
 * CloudAPIException. doInBackground never throws: each failure becomes an exception value, and
 * onPostExecute sends that value to the error listener or the parsed tokens to the token listener.
 * The server base address is read from app settings when the task runs, not passed in. An
 * AsyncTask instance can be executed only once, so each exchange needs a new task.
 */
package com.briretec.cloud.core.auth;

import android.os.AsyncTask;

import com.altarel.IMP.configuration.AppSettings;
import com.briretec.cloud.core.auth.listener.AuthTokenListener;
import com.briretec.cloud.sdk.AuthActivity;
import com.briretec.cloud.sdk.exception.CloudAPIException;
import com.briretec.cloud.sdk.listener.AuthErrorListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Trades the authorization code of a partner sign-in for its access and refresh tokens
 * (OAuth2 authorization_code grant on the partner's token endpoint) in the background, then tells
 * the token listener, or the error listener when the exchange fails.
 */
public class TokenRequestTask extends AsyncTask<Void, Void, Object> {

    private final String authCode;
    private final String appKey;
    private final String appSecret;
    private final String redirectUri;
    private final AuthTokenListener tokenListener;
    private final AuthErrorListener errorListener;

    public TokenRequestTask(String authCode, String appKey, String appSecret, String redirectUri,
            AuthTokenListener tokenListener, AuthErrorListener errorListener) {
        this.authCode = authCode;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.redirectUri = redirectUri;
        this.tokenListener = tokenListener;
        this.errorListener = errorListener;
    }

    @Override
    protected Object doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            String server = AppSettings.getString(AuthActivity.AUTH_SERVER_SETTING, null);
            URL url = new URL(server + "/cloud/1/oauth2/token");
            // Each value is percent-encoded as UTF-8 so that characters such as '&' or '=' cannot
            // split the form fields. URLEncoder.encode throws on a null argument, and that
            // exception is reported through the catch below.
            String body = "grant_type=authorization_code&code=" + URLEncoder.encode(authCode, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(appKey, "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(appSecret, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Without doOutput the connection cannot send a request body, and getOutputStream
            // would fail.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            // The body is complete only once the stream is closed; getResponseCode then sends the
            // request and waits for the reply.
            out.close();
            int status = connection.getResponseCode();
            // For codes of 400 and above, the body arrives on the error stream, because
            // getInputStream throws for them. getErrorStream may return null when there is no
            // body, which is why the read is guarded.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                int n;
                // read blocks until at least one byte or end of stream, so the loop stops only at
                // end of stream.
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
            }
            String text = buffer.toString("UTF-8");
            // Only exactly 200 counts as success. Any other status, for example a 401, becomes an
            // HTTP error that carries the status code and the raw body text.
            if (status != 200) {
                return new CloudAPIException(CloudAPIException.ErrorCode.ERROR_HTTP_CODE, status, text, "Token request failed");
            }
            return new JSONObject(text);
        } catch (Exception e) {
            // Every exception thrown above, including URL, encoding, I/O and JSON parse errors, is
            // wrapped as a network error with its cause.
            return new CloudAPIException(CloudAPIException.ErrorCode.ERROR_NETWORK, e);
        } finally {
            if (connection != null) {
                // Runs on every path, both success and failure.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof JSONObject) {
            JSONObject tokens = (JSONObject) result;
            // optString with a null fallback yields null for a missing key, so either token may
            // arrive as null.
            tokenListener.onTokensReceived(tokens.optString("access_token", null), tokens.optString("refresh_token", null));
        } else {
            // Any result that is not a JSONObject is a CloudAPIException, since doInBackground
            // returns only those two types.
            errorListener.onError((CloudAPIException) result);
        }
    }
}
