/*
 * Simulates an HTTP request without any network traffic. The perform methods only log and record
 * the target URI, and for POST the body. Status, response body and response headers are fixed in
 * advance through the constructors and setResponseHeader. Callers read back what was sent through
 * getUri, getPostData and getRequestHeader.
 */
package com.google.cast;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MockSimpleHttpRequest implements SimpleHttpRequest {

    public static final String APP_URL_HEADER = "application-url";

    private Logger logger;

    private Map<String, String> requestHeaders;

    private Uri uri;

    private Uri finalUri;

    private MimeData postData;

    private Map<String, String> responseHeaders;

    private int responseStatus;

    private MimeData responseData;

    public MockSimpleHttpRequest() {
        // Defaults to status 200 with no response body, so getResponseData returns null.
        this(200, null);
    }

    public MockSimpleHttpRequest(int responseStatus) {
        this(responseStatus, null);
    }

    public MockSimpleHttpRequest(int responseStatus, MimeData responseData) {
        this.responseStatus = responseStatus;
        this.responseData = responseData;
        this.requestHeaders = new HashMap<String, String>();
        this.responseHeaders = new HashMap<String, String>();
        this.logger = new Logger("MockSimpleHttpRequest");
    }

    public MockSimpleHttpRequest(MimeData responseData) {
        this(200, responseData);
    }

    /**
     * No call is ever in flight, so there is nothing to stop.
     */
    @Override
    public void cancel() {
        // NOP
    }

    @Override
    public Uri getFinalUri() {
        // While finalUri is null, the last requested uri is reported as the final one.
        return finalUri == null ? uri : finalUri;
    }

    public MimeData getPostData() {
        return postData;
    }

    public String getRequestHeader(String key) {
        return requestHeaders.get(key);
    }

    @Override
    public MimeData getResponseData() {
        return responseData;
    }

    @Override
    public String getResponseHeader(String key) {
        return responseHeaders.get(key);
    }

    @Override
    public int getResponseStatus() {
        return responseStatus;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void performDelete(Uri uri) {
        logger.d("performDelete: uri=%s", uri);
        // Each perform call overwrites the recorded uri, so only the most recent request stays
        // visible.
        this.uri = uri;
    }

    @Override
    public void performGet(Uri uri) {
        logger.d("performGet: uri=%s", uri);
        this.uri = uri;
    }

    @Override
    public void performPost(Uri uri, MimeData postData) {
        logger.d("performPost: uri=%s", uri);
        this.uri = uri;
        // Only POST sets postData, so a later GET or DELETE leaves the earlier body readable.
        this.postData = postData;
    }

    @Override
    public void setRequestHeader(String key, String value) {
        // Keys match case-sensitively, and setting a key again replaces its earlier value.
        requestHeaders.put(key, value);
    }

    public void setResponseHeader(String key, String value) {
        responseHeaders.put(key, value);
    }
}
