/*
 * Wraps the Apache DefaultHttpClient to send cloud requests, turn network exceptions into numeric
 * status codes and DeviceException errors, and build authentication headers. Two header schemes
 * exist: for device type 8 an HMAC-SHA256 signature over an eight-slot headerValues array, dated
 * by an estimate of the server clock; for other types an "RPDToken" SHA-1 header over the date,
 * server id, path, query and user id. executeWithErrorHandling is the central send path, and
 * executeLogged and sendRequest read response bodies on top of it. The authorization strings and
 * the server-clock snapshot are static, so every instance shares them through class-level
 * synchronized methods.
 */
package com.altarel.IMP.device.cloud;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Base64;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.pcmobile.DeviceInfo;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NetworkManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Each instance owns its headerValues, its last status code and error, and the request currently
 * in flight; the static state is shared by every instance.
 */
public class HttpClientBase extends DefaultHttpClient {
    public enum RequestType {
        PING,
        STATUS,
        MEDIA_INFO,
        NOTIFICATIONS,
        MEDIA_INFO_STATUS,
        UPDATE_METADATA,
        UPLOAD,
        UPLOAD_BY_CHUNK,
        DOWNLOAD,
        DOWNLOAD_CLOUD_MP4,
        PROGRESSIVE_DOWNLOAD,
        DOWNLOAD_PHOTO,
        CLOUD_MP4,
        CLOUD_HLS,
        CLOUD_HLS_PD,
        PC_HLS,
        CREATE_USER,
        LOGIN_USER,
        LOGIN_USER_FACEBOOK,
        LOGIN_USER_GOOGLE,
        LOGIN_USER_DROPBOX,
        LOGIN_USER_KDDI,
        LOGIN_USER_VIVO,
        LOGIN_USER_VERIZON,
        GET_USER_INFO,
        ADD_FOLDER,
        DELETE_ENTITY,
        TEST_FUNCTION_1,
        RequestType,
        GET_DEVICES
    }

    /**
     * setAuthorization uses this only to choose the header prefix: EXTAUTH gives "EXTAUTH", any
     * other value including null gives "Basic".
     */
    public enum AuthorizationType {
        Basic,
        RPC_Token,
        EXTAUTH
    }

    /**
     * Both static strings already carry their scheme word, so callers pass them on as complete
     * header values.
     */
    static String rpcToken;
    static String authorization;

    /**
     * Guards currentRequest, so cancelRequest and setCurrentRequest never interleave.
     */
    private final Object requestLock;
    private HttpUriRequest currentRequest;
    /**
     * Guarded by abortLock; abortPending reads it but never clears it.
     */
    private HttpUriRequest pendingRequest;
    private Object abortLock = new Object();
    /**
     * Holds the HTTP status of the last response, -1 while executeLogged has not yet received one,
     * or an internal code such as 7800001 to 7800005, 1 or 4 after a failure.
     */
    private int lastStatusCode;
    private Exception lastError = null;
    /**
     * Seconds taken from a Retry-After header on a 429 response; updateRetryAfter resets it to 0
     * on each call.
     */
    protected long retryAfter = 0;
    /**
     * Eight slots read by CloudSignature and the header builders: [0] method, [1] device id, [2]
     * path, [3] query, [4] formatted date, [5] client id, [6] authorization line, [7] network
     * line.
     */
    protected String[] headerValues = null;
    protected DeviceInfo deviceInfo;
    /**
     * Server time from the last parsed Date header, paired with the elapsedRealtime value at that
     * moment; zero means no server time has been seen.
     */
    private static long serverDateMillis;
    private static long serverDateElapsedBase;

    /**
     * A null or empty auth leaves the previous value in place. For example (EXTAUTH, "abc") stores
     * "EXTAUTH abc", and (null, "abc") stores "Basic abc".
     */
    protected static synchronized void setAuthorization(AuthorizationType authorizationType, String auth) {
        if (auth == null || auth.isEmpty())
            return;

        if (authorizationType != null && authorizationType.equals(AuthorizationType.EXTAUTH))
            authorization = "EXTAUTH" + " " + auth;
        else
            authorization = "Basic" + " " + auth;
    }

    /**
     * Unlike setAuthorization, a null or empty token clears the stored value, so getRpcToken then
     * returns null.
     */
    protected static synchronized void setRpcToken(String token) {
        if (token == null || token.isEmpty())
            rpcToken = null;
        else
            rpcToken = "RPCToken" + " " + token;
    }

    /** The lines a request is signed over, filled by a subclass before addHeaders. */
    protected final String[] mStringToSign = new String[8];
    /**
     * Body string of the last attempt made by sendRequest; the local variable with the same name
     * in executeWithErrorHandling is unrelated.
     */
    private String lastResponse;

    /**
     * Fills only the unsigned slots [1] and [5], whatever the device type; the date slot is
     * written later, when a signature is built.
     */
    public HttpClientBase(DeviceInfo deviceInfo) {
        this.requestLock = new Object();
        this.pendingRequest = null;
        this.abortLock = new Object();

        setTimeoutMillis(15000);
        this.deviceInfo = deviceInfo;
        initHeaderValues();
        fillHeaderValues(headerValues);
    }

    /**
     * initAuthHeaders needs deviceInfo, so the DeviceInfo must be created before that call.
     */
    public HttpClientBase(String userId, String sharedSecret, int fromType) {
        this.requestLock = new Object();
        this.pendingRequest = null;
        this.abortLock = new Object();

        setTimeoutMillis(15000);
        deviceInfo = new DeviceInfo(userId, sharedSecret, fromType);
        initAuthHeaders();
    }

    private void initHeaderValues() {
        headerValues = new String[8];
    }

    public static synchronized String getAuthorization() {
        return authorization;
    }

    public static synchronized String getRpcToken() {
        return rpcToken;
    }

    public static String getClientVersion() {
        String fullVersion = FeatureFlags.getVersionName();
        int subLevelCount = fullVersion.length() - fullVersion.replace(".", "").length();
        StringBuffer buf = new StringBuffer(fullVersion);
        for (int i=subLevelCount; i<3; i++) {
            buf.append(".0");
        }
        String version = buf.toString();
        return CloudEnvironment.getInstance().getClientId() + "/" + version;
    }

    /**
     * Does nothing when no request is pending or it is already aborted; a request type that cannot
     * be aborted is left running.
     */
    public final void abortPending() {
        synchronized (abortLock) {
            if (pendingRequest == null) {
                return;
            }

            if (!pendingRequest.isAborted()) {
                try {
                    pendingRequest.abort();
                } catch (UnsupportedOperationException e) {
                    // abort is not supported
                }
            }
        }
    }

    public static synchronized Date getServerDate() {
        return new Date(getServerTimeMillis());
    }

    /**
     * Advances the last server time by the monotonic time since it was seen: a Date worth 1000000
     * ms seen at elapsed 5000 gives 1003000 at elapsed 8000, whatever changes are made to the
     * device's wall clock. It falls back to the device clock until a server date has been parsed.
     */
    public static synchronized long getServerTimeMillis() {
        if (HttpClientBase.hasServerTime()) {
            long midNow = SystemClock.elapsedRealtime();
            return HttpClientBase.serverDateMillis + (midNow - HttpClientBase.serverDateElapsedBase);
        }
        else {
            return new Date().getTime();
        }
    }

    /**
     * Device type 8 also gets the date slot filled, because its requests are signed; other types
     * get only the device id and client id.
     */
    private void initAuthHeaders() {
        initHeaderValues();
        if (deviceInfo.getType() == 8) {
            fillSignedHeaders(headerValues);
        } else {
            fillHeaderValues(headerValues);
        }
    }

    /** The server's clock now, in milliseconds (the device clock until a server date was seen). */
    public static synchronized long currentTime() {
        return getServerTimeMillis();
    }

    /**
     * Not synchronized, so it can read the clock snapshot while another thread is updating it.
     */
    public static boolean hasServerTime() {
        return HttpClientBase.serverDateMillis != 0;
    }

    public Exception getLastError() {
        return lastError;
    }

    public String getLastErrorMessage() {
        return ((getLastError() == null) ? null : getLastError().getMessage());
    }

    public synchronized DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns null when there is no deviceInfo, whereas getDeviceName and getDeviceType
     * dereference it directly.
     */
    public synchronized String getDeviceToken() {
        String retVal = null;
        if (deviceInfo != null) {
            retVal = deviceInfo.getToken();
        }
        return retVal;
    }
    public synchronized String getDeviceName() {
        return deviceInfo.getName();
    }

    public synchronized int getDeviceType() {
        return deviceInfo.getType();
    }

    protected boolean isRateLimited() {
        return (getLastStatusCode() == 429);
    }

    public int getLastStatusCode() {
        return this.lastStatusCode;
    }

    /**
     * Runs through the method-3 branch, which executes the request in the same way as branches 1
     * and 2 and differs only in the label used in log lines.
     */
    public HttpResponse executeWithContext(HttpUriRequest request, HttpContext requestContext) {
        return this.executeWithErrorHandling(request, requestContext, 3);
    }

    protected void setPendingRequest(HttpUriRequest req){
        synchronized (this.abortLock) {
            pendingRequest = req;
        }
    }

    /**
     * cancelRequest aborts whatever is stored here, so executeLogged sets it before sending and
     * clears it afterwards.
     */
    protected void setCurrentRequest(HttpUriRequest req){
        synchronized (this.requestLock) {
            this.currentRequest = req;
        }
    }

    public HttpResponse executeRequest(HttpUriRequest request) {
        return this.executeWithErrorHandling(request, null, 3);
    }

    /**
     * Overwrites slot [4] with the current server-time date before signing, so the Date header
     * sent must be read from headerValues[4] after this call, as buildSignedHeaders and the retry
     * in executeWithErrorHandling do. The HMAC over CloudSignature's string is Base64-encoded
     * without line wraps and prefixed with "clientId:".
     */
    protected static String buildAuthorizationHeader(String[] headerValues) {
        headerValues[4] = CloudSignature.formatDate(HttpClientBase.getServerDate());
        String stringToSign = CloudSignature.buildStringToSign(headerValues);
        byte[] hash = hmacSha256(stringToSign, CloudEnvironment.getInstance().getSigningKey());
        String hashInBase64 = Base64.encodeToString(hash, Base64.NO_WRAP);
        return CloudEnvironment.getInstance().getClientId() + ":" + hashInBase64;
    }

    /**
     * Uses one value for both the connect timeout and the socket read timeout; setTimeouts sets
     * them separately.
     */
    public void setTimeoutMillis(int timeoutMs) {
        HttpParams httpParams = this.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
    }

    public void setLastStatusCode(int sc){
        this.lastStatusCode = sc;
    }

    public void setTimeouts(int connectTimout, int soTimout) {
        HttpParams httpParams = getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimout);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
    }

    /**
     * A SHA-1 digest is 20 bytes, so the Base64 result without wrapping is always 28 characters
     * including padding.
     */
    public static String sha1Base64(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] in = digest.digest(s.getBytes("UTF-8"));
        return Base64.encodeToString(in, Base64.NO_WRAP);
    }

    /**
     * The app context's resources are fetched before the null check, so even clearing the error
     * requires App.getAppContext() to be available. A null exception clears the error and leaves
     * the status code as it is.
     */
    public void setLastError(Exception e) {
        Context ctx = App.getAppContext();
        Resources res = ctx.getResources();

        if (e == null) {
            lastError = null;
            return;
        }

        String msg = (e != null ? e.getMessage() : "");
        Logger.info("RP-Cloud", " setLastError : " + msg);

        // The order of these checks matters: the timeout, protocol and unknown-host exceptions are
        // all IOException subclasses, so testing IOException first would hide their specific
        // codes.
        if (e instanceof SocketTimeoutException) {
            // Timeout when trying to get data from server to device
            setLastStatusCode(7800001);
            lastError = new DeviceException(7800001, "",
                    res.getString(R.string.generic_error_no_response) + '\n' + res.getString(R.string.generic_not_connected_error));
        } else if (e instanceof ConnectTimeoutException) {
            // Timeout when trying to connect to the server
            setLastStatusCode(7800005);
            lastError = new DeviceException(7800005, "",
                    res.getString(R.string.generic_error_no_response) + '\n' + res.getString(R.string.generic_not_connected_error));
        } else if (e instanceof ClientProtocolException) {
            setLastStatusCode(7800002);           // device sends request but with unexpected protocol
            lastError = e;
        } else if (e instanceof UnknownHostException) {
            setLastStatusCode(7800003);      // error - no access to server
            lastError = new DeviceException(7800003, "",
                    res.getString(R.string.generic_not_connected_error));
        } else if (e instanceof IOException) {
            // or the more general IOExeption
            setLastStatusCode(7800004);      // general connection error
            lastError = new DeviceException(7800004, "",
                    res.getString(R.string.generic_no_communication_possible));
        } else if (e instanceof DeviceException) {
            lastError = e;
        } else {
            setLastStatusCode(1); // unknown
            lastError = e;
        }
    }

    /**
     * Runs through the method-2 branch, which sends the request once; the only resend is the
     * server-date retry inside executeWithErrorHandling.
     */
    public HttpResponse executeWithRetries(HttpUriRequest request) {
        return this.executeWithErrorHandling(request, null, 2);
    }

    /**
     * Records the status of any response that arrives, including 4xx and 5xx; an IOException is
     * passed on to the caller without being recorded.
     */
    public HttpResponse executeAndRecordStatus(HttpUriRequest request, HttpContext context) throws IOException {
        HttpResponse response = super.execute(request, context);
        this.setLastStatusCode(response.getStatusLine().getStatusCode());
        return response;
    }

    /**
     * Reads only the first Retry-After header and expects whole seconds; a value that is not an
     * integer makes Integer.valueOf throw NumberFormatException to the caller.
     */
    public static synchronized int parseRetryAfter(HttpResponse httpResponse) {
        int retryAfter = 0;

        if (httpResponse != null) {
            Header header = httpResponse.getFirstHeader("Retry-After");
            if (header != null) {
                retryAfter = Integer.valueOf(header.getValue());
            }
        }

        return retryAfter;
    }

    /**************************************************************************
     * Signed Headers
     **************************************************************************/

    protected synchronized void fillSignedHeaders(String[] headerValues) {
        // Writes slots [1], [4] and [5]; the method, path and query slots must be filled by the
        // caller.
        headerValues[1] = deviceInfo.getDeviceId();
        headerValues[4] = CloudSignature.formatDate(getServerDate());
        headerValues[5] = CloudEnvironment.getInstance().getClientId();
    }

    /**
     * buildSignedHeaders fills headerMap as a side effect, including Date and User-Agent, with the
     * network check switched on; only the X-RPC-AUTHORIZATION value is returned.
     */
    public static synchronized String getAuthorizationHeader(String[] headerValues, HashMap<String,String> headerMap, String authorization) {
        if (HttpClientBase.buildSignedHeaders(headerValues, headerMap, authorization, true) == 0) {
            return headerMap.get("X-RPC-AUTHORIZATION");
        }

        return null;
    }

    /**
     * Keeps slot [1] in step with the updated device id; it does nothing when there is no
     * deviceInfo.
     */
    public synchronized void updateDeviceInfo(String userId, String sharedSecret, int fromType) {
        if (deviceInfo != null) {
            deviceInfo.update(userId, sharedSecret, fromType);
            headerValues[1] = deviceInfo.getDeviceId();
        }
    }

    /**
     * Holding requestLock means the abort cannot interleave with executeLogged storing or clearing
     * the request.
     */
    public void cancelRequest() {
        synchronized (this.requestLock) {
            if (currentRequest != null) {
                this.currentRequest.abort();
            }
        }
    }

    /**
     * Returns the response body as UTF-8 text, or null when no response or entity was received or
     * reading failed; the outcome is left in getLastStatusCode and getLastError.
     */
    public String executeLogged(HttpUriRequest request, HttpContext requestContext, String logPrefix, boolean checkServerDate){
        HttpEntity entity = null;
        String returnValue = null;

        // -1 marks that no response has been received yet during this call.
        this.setLastStatusCode(-1);

        try {
            this.setCurrentRequest(request);

            // Send failures are caught inside executeWithErrorHandling, which records them and
            // returns null, so the catch below sees mainly failures while reading the response.
            HttpResponse resp = this.executeWithRetryContext(request, requestContext);

            // Cleared as soon as the response arrives, so a later cancelRequest does not abort a
            // request that has already been answered; the finally block clears it again on the
            // exception path.
            this.setCurrentRequest(null);

            if (resp == null)
                return null;

            entity = resp.getEntity();
            logResponse(resp, request, "RP-Cloud");
            if(entity != null) {
                // The status is recorded again here only when an entity exists; the rate-limit and
                // server-date handling depend on it.
                if (resp.getStatusLine().toString() != null) {
                    this.setLastStatusCode(resp.getStatusLine().getStatusCode());
                    if (this.isRateLimited()) {
                        this.updateRetryAfter(resp.getAllHeaders());
                    }

                    // Only signed (type 8) clients correct their clock here, and only when the
                    // caller asks for it.
                    if (deviceInfo.getType() == 8 && checkServerDate)
                        HttpClientBase.updateServerDate(resp);
                }
                returnValue = EntityUtils.toString(entity, "UTF-8");
            }

        } catch(Exception e){
            // Example: an IOException while reading the body first sets status 4, then
            // setLastError replaces it with 7800004; status 4 stays only for a DeviceException,
            // whose branch leaves the code alone.
            Logger.error("RP-Cloud", "getHttpResponse: Exception " + e.getMessage(), e);
            // Catch all exceptions so that the user gets a readable message
            if(this.getLastError() == null) {
                setLastStatusCode(4);
                this.setLastError(e);
            }
        } finally {
            this.setCurrentRequest(null);

            if (entity != null) {
                try {
                    // Consuming the entity releases the underlying connection so the client can
                    // reuse it for the next request.
                    entity.consumeContent();

                } catch (Exception e) {
                    // ignore
                }

            }
        }

        return returnValue;
    }

    /**
     * Logs every response header at verbose level; an empty tag falls back to "RP-Cloud", and any
     * failure while logging is reduced to a single message.
     */
    public static void logResponse(HttpResponse response, HttpUriRequest request, String tag) {
        if(response != null) {
            if(!IMPUtil.isNotEmpty(tag))
                tag = "RP-Cloud";
            try {
                Logger.verbose(tag, "-------------------------------------------------------" + "--------------------------");
                if(request!=null)
                    Logger.verbose(tag, "Response Headers request " + request.getRequestLine());
                for (Header e : response.getAllHeaders()) {
                    Logger.verbose(tag, "Response Headers: e.getKey() " + e.getName());
                    Logger.verbose(tag, "Response Headers: e.getValue() " + e.getValue());
                }
                Logger.verbose(tag, "-------------------------------------------------------" + "--------------------------");
            } catch (Exception e) {
                Logger.verbose(tag, "could not get response logs");
            }
        }

    }

    /**
     * The header name must match "Retry-After" exactly, and when it appears several times the last
     * value wins. A non-numeric value makes Long.valueOf throw.
     */
    protected void updateRetryAfter(Header[] headers) {
        retryAfter = 0;
        if(getLastStatusCode() == 429) {
            /* Update Retry-After */
            if(headers!=null) {
                for(Header header : headers) {
                    if("Retry-After".equals(header.getName())) {
                        retryAfter = Long.valueOf(header.getValue());
                    }
                }
            }
        }
    }

    /**
     * Uses the method-1 branch; executeLogged and sendRequest both send through here.
     */
    public HttpResponse executeWithRetryContext(HttpUriRequest request, HttpContext requestContext) {
        return executeWithErrorHandling(request, requestContext, 1);
    }

    /**
     * Resends the ping while the server answers 429, sleeping for the Retry-After seconds. A
     * missing or zero Retry-After, or an interrupt (which restores the thread's interrupt flag),
     * ends the loop. The method returns null in every case, so callers read the outcome through
     * getLastStatusCode.
     */
    public HttpResponse executePing(HttpUriRequest ping) throws IOException {
        int retryAfter;

        do {
            retryAfter = 0;

            ping.addHeader("User-Agent", unnamed.DeviceInfo.getUserAgent());
            HttpResponse resp = super.execute(ping);
            int sc = resp.getStatusLine().getStatusCode();
            if (sc != 429 /* Too many requests*/) {
                // Only responses from the configured cloud host are trusted to set the server
                // clock.
                if(ping.getURI().getHost().contains(CloudEnvironment.getInstance().getHost()))
                    HttpClientBase.updateServerDate(resp);

                // Consume content if any
               if(resp.getEntity() != null)   {
                   resp.getEntity().consumeContent();
                   Logger.error("RP-Cloud", "ERROR: executePingReqCore Entity should be null for this request");
               }

                //put the status code in 'this'
                this.setLastStatusCode(sc);
            } else /* The request was rate-limited */ {
                retryAfter = HttpClientBase.parseRetryAfter(resp);
                try {
                    Thread.sleep(retryAfter * 1000L); // Sleep for retryAfter seconds
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    retryAfter = 0;
                }
            }
        } while (retryAfter != 0);

        return null;
    }

    /* Execute the HTTP request with error handling
     *    method - 1 request, 2 post, 3 head, anything else ping
     */
    public HttpResponse executeWithErrorHandling(HttpUriRequest request, HttpContext requestContext, int method) {
        HttpResponse lastResponse = null;
        String checkpoint = null;
        boolean hadServerTime = HttpClientBase.hasServerTime();
        boolean isPing = true;

        this.setLastError((Exception) null);

        try {
            if (method == 1) {
                checkpoint = "executeReq";
                lastResponse = this.executeAndRecordStatus(request, requestContext);
            } else if (method == 2) {
                checkpoint = "executeReqPost";
                lastResponse = this.executeAndRecordStatus(request, requestContext);
            } else if (method == 3) {
                checkpoint = "executeReqHead";
                lastResponse = this.executeAndRecordStatus(request, requestContext);
            } else {
                checkpoint = "executeReqPing";
                lastResponse = this.executePing(request);
            }

            // Retry when:
            //   1) there is an X-RPC-AUTHORIZATION header in the request and the device is the cloud
            //   2) and we didn't have a server time
            //   3) and a 400 error was returned
            isPing =  ((request.getFirstHeader("X-RPC-AUTHORIZATION") != null) && deviceInfo.getType() == 8);

            // A 400 on a signed request sent before any server time was known is treated as a
            // clock mismatch: the response's Date sets the clock, the request is signed again and
            // sent once more. The recursion stops after one level because the nested call sees
            // hadServerTime as true.
            if (isPing && !hadServerTime && (getLastStatusCode() == 400)) {
                // Extract the "Date" value from the response and update ...
                HttpClientBase.updateServerDate(lastResponse);

                // Second try at getting the authorization header...
                request.setHeader("X-RPC-AUTHORIZATION", HttpClientBase.buildAuthorizationHeader(headerValues));
                // Refresh the Date header
                request.setHeader("Date", headerValues[4]);
                // Try again
                if (HttpClientBase.hasServerTime())
                    lastResponse = this.executeWithErrorHandling(request, requestContext, method);
            }
        } catch (SocketTimeoutException ste) {
            // These codes match the ones setLastError assigns, but the messages here are fixed
            // English text rather than app resources.
            Logger.info("RP-Cloud", checkpoint + " SocketTimeoutException " + ste.getMessage());
            this.setLastStatusCode(7800001);
            this.setLastError(new DeviceException(7800001, "", "SocketTimeoutException"));
        } catch (ConnectTimeoutException concte) {
            Logger.info("RP-Cloud", checkpoint + " ConnectTimeoutException " + concte.getMessage());
            this.setLastStatusCode(7800005);
            this.setLastError(new DeviceException(7800005, "", "ConnecttTimeoutException"));
        } catch (ClientProtocolException cpe) {
            // This is the case where when the device is trying to send request to server
            Logger.info("RP-Cloud", checkpoint + " ClientProtocolException " + cpe.getMessage());
            this.setLastStatusCode(7800002);
            this.setLastError(cpe);
        } catch (UnknownHostException uhe) {
            Logger.info("RP-Cloud", checkpoint + " UnknownHostException " + uhe.getMessage());
            this.setLastStatusCode(7800003);
            this.setLastError(new DeviceException(7800003, "", "No access to server please verify your internet connection or phone network"));
        } catch (IOException ie) {
            // or the more general IOExeption
            Logger.info("RP-Cloud", checkpoint + " IOException " + ie.getMessage());
            this.setLastStatusCode(7800004);
            this.setLastError(new DeviceException(7800004, "", "Communication not possible between source and destination"));
        } catch (Exception e) {
            Logger.warn("RP-Cloud", checkpoint + " Exception " + e.getMessage());
            this.setLastStatusCode(1);
            this.setLastError(e);
        }

        return lastResponse;
    }

    /** The cloud server's address, scheme://host:port. */
    public String getServerUrl() {
        return CloudEnvironment.getInstance().getServerUrl();
    }

    /**
     * Signs a request described by values ([0] method, [2] path, [3] query) with authorization, or
     * with the user's token when none is given.
     */
    protected int addHeaders(String[] values, HttpRequestBase request, String authorization, String userToken) {
        fillSignedHeaders(values);
        String auth = authorization;
        if (auth == null || auth.isEmpty()) {
            auth = userToken != null ? "RPCToken " + userToken : getRpcToken();
        }
        return applyAuthHeaders(values, request, auth, deviceInfo.getDeviceId());
    }

    /**
     * Sends a request and returns its body. The response headers go to handleResponseHeaders;
     * while shouldRetry() says so the request is sent once more.
     */
    protected String sendRequest(HttpUriRequest request, HttpContext context, String authorization, boolean checkServerDate) {
        String body = null;
        int attempts = 0;
        do {
            attempts++;
            HttpResponse response = executeWithRetryContext(request, context);
            if (response == null) {
                return null;
            }
            setLastStatusCode(response.getStatusLine().getStatusCode());
            handleResponseHeaders(response.getAllHeaders());
            if (checkServerDate && deviceInfo.getType() == 8) {
                HttpClientBase.updateServerDate(response);
            }
            try {
                body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
            } catch (IOException e) {
                setLastError(e);
                body = null;
            }
            lastResponse = body;
        } while (attempts < 2 && shouldRetry());
        return body;
    }

    /** Hook: the headers of each response sendRequest receives. */
    protected void handleResponseHeaders(Header[] headers) {
    }

    /** Hook: whether sendRequest sends the request once more. */
    protected boolean shouldRetry() {
        // The default false means sendRequest makes a single attempt.
        return false;
    }

    public int getStatusCode() {
        return getLastStatusCode();
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /** Records an error the request ended with and throws it. */
    protected void handleError(Exception error) {
        // The call to rethrow throws the exception as it is, checked or not, without declaring it;
        // the throw in front of it only lets the method end in a throw statement.
        setLastError(error);
        throw HttpClientBase.<RuntimeException>rethrow(error);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Only 405 becomes a DeviceException with code 7040500; any other status becomes a plain
     * Exception. Both messages end with the reason given.
     */
    protected Exception createStatusError(int returnCode, String reason) {
        if (returnCode == 405) {
            return new DeviceException(7040500, "", "Request failed with status code " + reason);
        }

        return new Exception("Request failed with status code " + reason);
    }

    /**
     * Both static fields are set together under the class lock, so getServerTimeMillis always
     * reads a matching pair. A Date header that cannot be parsed is logged, and the previous
     * snapshot stays in use.
     */
    public static synchronized void updateServerDate(HttpResponse resp) {
        if (resp != null) {
            Header header = resp.getFirstHeader("Date");
            if (header != null) {
                String date = header.getValue();
                if (date != null) {
                    try {
                        Date utilDate = new Date(date);
                        HttpClientBase.serverDateMillis = utilDate.getTime();
                        HttpClientBase.serverDateElapsedBase = SystemClock.elapsedRealtime();
                        System.currentTimeMillis();
                    }
                    catch (Exception e) {
                        Logger.error("RP-Cloud", "Failed to parse date header: " + date, e);
                    }
                }
            }
        }
    }

    /**
     * Same update as updateServerDate, for a date string that was obtained some other way than
     * from a response header.
     */
    public static synchronized void updateServerDateFromString(String date) {
        if (date != null) {
            try {
                Date utilDate = new Date(date);
                HttpClientBase.serverDateMillis = utilDate.getTime();
                HttpClientBase.serverDateElapsedBase = SystemClock.elapsedRealtime();
                System.currentTimeMillis();
            }
            catch (Exception e) {
                Logger.error("RP-Cloud", "Failed to parse date header: " + date, e);
            }
        }
    }

    /**************************************************************************
     * Unsigned Headers
     **************************************************************************/

    protected synchronized void fillHeaderValues(String[] headerValues) {
        headerValues[1] = deviceInfo.getDeviceId();
        headerValues[5] = CloudEnvironment.getInstance().getClientId();
    }

    /**
     * Like fillSignedHeaders, but static and taking the device id from the caller.
     */
    public static synchronized void fillHeaderValuesWithDevice(String[] headerValues, String deviceId) {
        headerValues[1] = deviceId;
        headerValues[4] = CloudSignature.formatDate(getServerDate());
        headerValues[5] = CloudEnvironment.getInstance().getClientId();
    }

    /*
     * Compute HMAC-SHA256 signature.
     */
    public static byte[] hmacSha256(String value, String key) {
        try {
            // Get an HmacSHA256 key from the raw key bytes
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");

            // Get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            return mac.doFinal(value.getBytes("UTF-8"));
        } catch (Exception e) {
            Logger.error("RP-Cloud", "hashing error: ", e);
        }
        return null;
    }

    /**
     * Type 8 gets signed headers with method as the authorization value and the network check on;
     * other types get token headers for serverId. Type 16 also gets RPDeviceID and, when the media
     * server port is positive, RPHubPort. Returns 0 on success and -1 when token headers could not
     * be built.
     */
    public synchronized int applyAuthHeaders(String[] headerValues,  HttpRequestBase hh, String method,
            String serverId) {
        int ret = -1;
        ret = this.deviceInfo.getType() == 8 ?
                this.applySignedHeaders(headerValues, hh, method, true):
                    this.applyTokenHeaders(headerValues, hh, serverId);
        if (this.deviceInfo.getType() == 16) {
            hh.setHeader("RPDeviceID", unnamed.DeviceInfo.getDeviceId());
            int port = unnamed.MediaServer.getInstance().getPort();
            if (port > 0) {
                hh.setHeader("RPHubPort", "" + port);
            }
        }
        return ret;
    }

    /**
     * setHeader replaces any existing header of the same name, so repeated signing does not leave
     * stale values.
     */
    public static synchronized int applySignedHeaders(String[] headerValues, HttpRequestBase hh, String method,
            boolean checkPermBeforeSendingTokens){
        HashMap<String,String> headerMap = new HashMap<String, String>();
        int ret = -1;
        ret = HttpClientBase.buildSignedHeaders(headerValues, headerMap, method, checkPermBeforeSendingTokens);
        for(Map.Entry<String, String> entry : headerMap.entrySet()){
            hh.setHeader(entry.getKey(), entry.getValue());
        }
        return ret;
    }

    /**
     * Slots [6] and [7] must be set before signing because they are part of the signed string. For
     * example "RPCToken Abc" is signed as "authorization:rpctoken abc" but sent unchanged as
     * Authorization. Slot [7] is reset on every call so an earlier network line is never signed
     * again, and the whole network line is lower-cased, id included. The return value is 0 on
     * every path shown.
     */
    private static synchronized int buildSignedHeaders(String[] headerValues, HashMap<String,String> headerMap,
            String method, boolean checkPermBeforeSendingTokens){
        if (method != null && !method.isEmpty()) {
            headerValues[6] = "authorization" + ":" + method.toLowerCase();
            headerMap.put("Authorization", method);
        }
        else
            headerValues[6] = "";

        headerValues[7] = null;
        if (checkPermBeforeSendingTokens) {
            String networkId = NetworkManager.getInstance().getNetworkId();
            if (IMPUtil.isNotEmpty(networkId)) {
                headerValues[7] = ("X-RPC-NETWORK" + ":" + networkId).toLowerCase();
                headerMap.put("X-RPC-NETWORK", networkId);
            }
        }

        String authHeader = HttpClientBase.buildAuthorizationHeader(headerValues);
        headerMap.put("X-RPC-AUTHORIZATION", authHeader);
        // Taken after buildAuthorizationHeader has rewritten slot [4], so the sent Date equals the
        // signed date.
        headerMap.put("Date", headerValues[4]);
        headerMap.put("User-Agent", unnamed.DeviceInfo.getUserAgent());
        headerMap.put("X-RPC-CLIENT-VERSION", HttpClientBase.getClientVersion());
        return 0;
    }

    /** Fills the common signed lines (device id, date, client id) of a request to host. */
    public static synchronized void addCommonAuthParams(String[] headerValues, String host) {
        fillHeaderValuesWithDevice(headerValues, unnamed.DeviceInfo.getDeviceId());
    }

    /** Puts the signed headers for the request described by headerValues into headers. */
    public static synchronized int addAuthHeaders(String[] headerValues, Map<String, String> headers, String authorization) {
        HashMap<String, String> headerMap = new HashMap<String, String>();
        int ret = HttpClientBase.buildSignedHeaders(headerValues, headerMap, authorization, true);
        headers.putAll(headerMap);
        return ret;
    }

    /**
     * Headers are applied only when building succeeded and a request was given; a null request
     * returns -1 even though the headers were built.
     */
    public static synchronized int applyTokenHeaders(String[] headerValues, HttpRequestBase hh, String serverId){
        HashMap<String,String> headerMap = new HashMap<String, String>();
        int ret = -1;
        ret = HttpClientBase.buildTokenHeaders(headerValues, headerMap, serverId);
        if(ret == 0 && hh != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                hh.setHeader(entry.getKey(), entry.getValue());
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Path and query are joined as the signed resource: "/media" with "id=3" gives "/media?id=3",
     * and an empty query gives "/media". The token is date + serverId + resource + current user id
     * + unnamed.EncodedStringTable.getString(), hashed by sha1Base64 into "RPDToken <hash>". The
     * date comes from unnamed.DeviceTimeKeeper for that server, not from the server clock used by
     * signed requests.
     */
    public static synchronized int buildTokenHeaders(String[] headerValues, HashMap<String,String> headerMap, String serverId){
        String path = headerValues[2];
        String query = headerValues[3];

        if (query != null && !query.isEmpty()) {
            query = path + "?" + query;
        }
        else {
            query = path;
        }

        String dateValue = unnamed.DeviceTimeKeeper.getInstance().getFormattedDeviceTime(serverId);
        String dtToken = dateValue + serverId + query + unnamed.CloudDevice2.getCurrentUserId() + unnamed.EncodedStringTable.getString();

        int ret = 0;

        String authorizationHeader;
        // sha1Base64 runs before any put, so when it fails the map is left untouched and -1 is
        // returned.
        try {
            authorizationHeader = "RPDToken" + " " + HttpClientBase.sha1Base64(dtToken);
            headerMap.put("ServerID", serverId);
            headerMap.put("Authorization", authorizationHeader);
            headerMap.put("Date", dateValue);
            headerMap.put("User-Agent", unnamed.DeviceInfo.getUserAgent());
            headerMap.put("X-RPC-CLIENT-VERSION", HttpClientBase.getClientVersion());
        } catch (NoSuchAlgorithmException e) {
            ret = -1;
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            ret = -1;
            e.printStackTrace();
        }
        return ret;
    }
}
