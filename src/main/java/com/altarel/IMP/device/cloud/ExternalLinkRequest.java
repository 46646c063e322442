/*
 * Holds one cloud account session shared by every instance through static fields, while each
 * instance keeps its own endpoint, status and failure counters. Every call goes through
 * buildRequest, which forms the URL and signs the request, then send or request runs it and
 * updates the counters. Account answers from sign-in, sign-up, provision and the user record pass
 * through applyAccount, which writes the static session and the given User together. A token must
 * be in place, from login, register or applyUser, before the session-signed calls work; renewToken
 * without one returns TOKEN_NOT_FOUND, and clearSession or logout empties it all.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.cloud.CloudDevice.RenewTokenResponse;
import android.util.Base64;

import com.altarel.IMP.device.User;
import com.altarel.IMP.device.pcmobile.DeviceInfo;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud account session of the newer generation (the counterpart of the older CloudDevice2):
 * sign-in, sign-up, token renewal, sign-out, provisioning, the account's user record, plans and
 * consumables, external storage links, and the plain reads the refresh threads make. Requests are
 * signed by HttpClientBase with the session's user token.
 *
 * The session itself (user id, token, account status and storage figures) is static: every client
 * instance shares it.
 */
public class ExternalLinkRequest extends HttpClientBase {

    /**
     * Set from an answer's "id", from applyUser or from updateUserGuid; null after clearSession.
     */
    private static String userId;
    /**
     * 2 for a "pending" account, 3 for "active", 1 for any other status name, 0 before any answer
     * or after clearSession.
     */
    private static int userStatus;
    private static boolean trial;
    private static long allocatedStorage;
    private static long usedStorage;
    private static User.AccountType accountType = User.AccountType.UNKNOWN;
    /**
     * True only after a token-bearing answer other than 202 or a successful renewal;
     * isAuthenticated also needs a token to be held.
     */
    private static boolean authenticated;
    private static User sessionUser;

    private String baseUrl;
    private String apiPath;
    /**
     * Non-2xx answers since the last 2xx; retryCount counts every non-2xx answer and is cleared
     * only by resetRetries.
     */
    private int failureCount;
    private int retryCount;
    /**
     * The status of this instance's last request, except that verifyExternalAuth overwrites it
     * with 204 or 404.
     */
    private int responseCode;
    private String lastResponse;

    public ExternalLinkRequest(String host, String path, int type) {
        // The device info starts with this phone's id and no token, and the type given.
        super(new DeviceInfo(unnamed.DeviceInfo.getDeviceId(), null, type));
        setEndpoint(host, path, type);
    }

    /** host is "address:port" (or a full URL); path the API version, e.g. "/v1". */
    public synchronized void setEndpoint(String host, String path, int type) {
        String base = host == null ? "" : host;
        if (!base.contains("://")) {
            base = "http://" + base;
        }
        // One trailing slash is dropped so base, api path and resource join with single slashes.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        this.baseUrl = base;
        this.apiPath = path == null ? "" : path;
        // Keeps the device id and token and takes only the new type.
        if (deviceInfo != null) {
            deviceInfo.update(deviceInfo.getDeviceId(), deviceInfo.getToken(), type);
        }
    }

    public void setTimeout(int timeoutMs) {
        setTimeoutMillis(timeoutMs);
    }

    public String getBaseUrl() {
        return baseUrl + apiPath;
    }

    // ------------------------------------------------------------------------------------------
    // static session state
    // ------------------------------------------------------------------------------------------

    public static synchronized String getTokenKey() {
        return userId;
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized int getUserStatus() {
        return userStatus;
    }

    public static synchronized boolean isAuthenticated() {
        // A flag left true with the token cleared still reads as signed out.
        return authenticated && getRpcToken() != null;
    }

    /** Whether the account's plan is a trial (its type then reads as premium). */
    public static synchronized boolean isTrial() {
        return trial;
    }

    public static synchronized User.AccountType getAccountType() {
        return accountType;
    }

    /**
     * Same field as getAllocatedStorage; CloudPlanChecker compares used storage against it.
     */
    public static synchronized long getStorageLimit() {
        return allocatedStorage;
    }

    public static synchronized long getStorageUsed() {
        return usedStorage;
    }

    public static synchronized long getAllocatedStorage() {
        return allocatedStorage;
    }

    public static synchronized void setAllocatedStorage(long value) {
        allocatedStorage = value;
    }

    public static synchronized long getUsedStorage() {
        return usedStorage;
    }

    public static synchronized void setUsedStorage(long value) {
        usedStorage = value;
    }

    /** Takes the user's cloud id as the session's user id. */
    public static synchronized void updateUserGuid(User user) {
        if (user != null && user.getUserId() != null) {
            userId = user.getUserId();
        }
    }

    static synchronized User getSessionUser() {
        return sessionUser;
    }

    /** Forgets the session (sign-out). */
    public static synchronized void clearSession() {
        // Resets every static field and drops the token, so isAuthenticated turns false and
        // renewToken stops before sending.
        userId = null;
        userStatus = 0;
        trial = false;
        allocatedStorage = 0;
        usedStorage = 0;
        accountType = User.AccountType.UNKNOWN;
        authenticated = false;
        sessionUser = null;
        setRpcToken(null);
    }

    // ------------------------------------------------------------------------------------------
    // requests
    // ------------------------------------------------------------------------------------------

    /**
     * Sends one request to {base}{api path}{resource}{query}, signed with authorization (null: the
     * session's user token). Returns the body (null without one); the status is in getLastStatusCode.
     */
    protected String send(String method, String resource, String query, JSONObject body, String authorization) {
        // The status is copied only after the request has run, so getResponseCode and
        // getLastResponse describe this call.
        HttpRequestBase request = buildRequest(method, resource, query, body, authorization);
        String result = executeLogged(request, null, "RP-Cloud", true);
        responseCode = getLastStatusCode();
        lastResponse = result;
        noteResult();
        return result;
    }

    private HttpRequestBase buildRequest(String method, String resource, String query, JSONObject body, String authorization) {
        // The same path goes into the URL and the signed path slot, e.g. "/v1" and "/users/me"
        // give "/v1/users/me".
        String path = apiPath + resource;
        String url = baseUrl + path + (query != null ? query : "");
        HttpRequestBase request;
        // Any method other than POST, PUT or DELETE is sent as a GET.
        if ("POST".equals(method)) {
            request = new HttpPost(url);
        } else if ("PUT".equals(method)) {
            request = new HttpPut(url);
        } else if ("DELETE".equals(method)) {
            request = new HttpDelete(url);
        } else {
            request = new HttpGet(url);
        }
        request.setHeader("Accept", "application/json");
        // Only POST and PUT carry a body; a body given with GET or DELETE is not sent.
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            try {
                StringEntity entity = new StringEntity(body.toString(), "UTF-8");
                entity.setContentType("application/json; charset=utf-8");
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            } catch (Exception e) {
                // A failed body encoding is recorded and the request still goes out without a
                // body.
                setLastError(e);
            }
        }
        // Eight slots in the signing order method, device id, path, query, date, client id,
        // authorization, network; the slots set below replace whatever fillSignedHeaders put in
        // slots 0, 2 and 3.
        String[] values = new String[8];
        fillSignedHeaders(values);
        values[0] = method;
        values[2] = path;
        // The query is signed without its "?", e.g. "?a=1" becomes "a=1"; null stays null.
        values[3] = (query != null && query.startsWith("?")) ? query.substring(1) : query;
        // An explicit authorization (login and register pass their Basic or EXTAUTH value) wins
        // over the session token.
        String auth = authorization != null ? authorization : getRpcToken();
        applyAuthHeaders(values, request, auth, deviceInfo.getDeviceId());
        return request;
    }

    private synchronized void noteResult() {
        int status = getLastStatusCode();
        // A 2xx answer clears only failureCount; retryCount keeps growing until resetRetries.
        if (status >= 200 && status < 300) {
            failureCount = 0;
        } else {
            failureCount++;
            retryCount++;
        }
    }

    /** A GET of the resource a request type names, with query, as text. */
    public String fetchText(RequestType type, String query, String key) {
        // Goes through send, so the body also lands in getLastResponse.
        return send("GET", resourceOf(type), query, null, null);
    }

    /** A GET of the resource a request type names, with query; the body is kept readable. */
    public HttpEntity fetchEntity(RequestType type, String query, String key) {
        // Runs without the logging of send and leaves lastResponse unchanged; the buffered entity
        // can be read after the connection is released.
        HttpRequestBase request = buildRequest("GET", resourceOf(type), query, null, null);
        HttpResponse response = executeWithRetryContext(request, null);
        responseCode = getLastStatusCode();
        noteResult();
        if (response == null || response.getEntity() == null) {
            return null;
        }
        try {
            return new BufferedHttpEntity(response.getEntity());
        } catch (IOException e) {
            setLastError(e);
            return null;
        }
    }

    static String resourceOf(RequestType type) {
        // MEDIA_INFO and any type not listed map to "/media_info"; e.g. GET_DEVICES with "/v1" is
        // sent to "/v1/users/me/devices".
        switch (type) {
            case PING:
                return "/ping";
            case STATUS:
                return "/status";
            case MEDIA_INFO_STATUS:
                return "/media_info/status";
            case NOTIFICATIONS:
                return "/notifications";
            case GET_USER_INFO:
                return "/users/me";
            case GET_DEVICES:
                return "/users/me/devices";
            case MEDIA_INFO:
            default:
                return "/media_info";
        }
    }

    // ---- account ------------------------------------------------------------------------------

    private JSONObject deviceBody(String deviceId) throws JSONException {
        JSONObject body = new JSONObject();
        // A null device id falls back to this phone's id.
        body.put("device_id", deviceId != null ? deviceId : unnamed.DeviceInfo.getDeviceId());
        body.put("device_user_agent", unnamed.DeviceInfo.getUserAgent());
        body.put("device_name", unnamed.DeviceInfo.getDeviceModelName());
        return body;
    }

    /**
     * Signs in with the user's login name and password (the user's first two fields), or with the
     * token of an external sign-in (Facebook, KDDI, Google, Dropbox, Verizon) when the user holds
     * one. Returns the HTTP status; on 200/201/202 the session holds the account.
     */
    public int login(User user, String deviceId) {
        try {
            String credentials;
            String scheme;
            // The external token is used only when one is held and the user's device is neither
            // None nor RealTimes; the credentials are then "DEVICE:token".
            if (user.getAccessToken() != null && user.getUserDevice() != User.UserDevice.None
                    && user.getUserDevice() != User.UserDevice.RealTimes) {
                scheme = "EXTAUTH";
                credentials = user.getUserDevice().name() + ":" + user.getAccessToken();
            } else {
                scheme = "Basic";
                credentials = user.getCloudId() + ":" + user.getEmail();
            }
            // NO_WRAP keeps the Base64 value on one line, and passing it explicitly to send signs
            // this request with these credentials instead of the session token.
            setAuthorization(scheme.equals("EXTAUTH") ? AuthorizationType.EXTAUTH : AuthorizationType.Basic,
                    Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            String answer = send("POST", "/users/login", null, deviceBody(deviceId), getAuthorization());
            return applyAccount(answer, user);
        } catch (Exception e) {
            // Any failure, including one before sending, returns whatever status the last request
            // left.
            setLastError(e);
            return getLastStatusCode();
        }
    }

    /** Creates the account (sign-up) and signs it in. Returns the HTTP status. */
    public int register(User user, String deviceId) {
        try {
            JSONObject body = deviceBody(deviceId);
            body.put("email", user.getCloudId());
            body.put("username", user.getCloudId());
            body.put("first_name", user.getFirstName());
            body.put("last_name", user.getLastName());
            body.put("password", Base64.encodeToString(user.getEmail().getBytes("UTF-8"), Base64.NO_WRAP));
            // The terms flag is sent only for a user already marked cloud-enabled.
            if (user.isCloudEnabled()) {
                body.put("tos_agree", true);
            }
            setAuthorization(AuthorizationType.Basic, Base64.encodeToString(
                    (user.getCloudId() + ":" + user.getEmail()).getBytes("UTF-8"), Base64.NO_WRAP));
            String answer = send("POST", "/users", null, body, getAuthorization());
            return applyAccount(answer, user);
        } catch (Exception e) {
            setLastError(e);
            return getLastStatusCode();
        }
    }

    /** Asks the server to finish a pending account. Returns the HTTP status. */
    public int provision() {
        try {
            // Signed with the session token; with no session user only the static session is
            // updated.
            String answer = send("POST", "/users/me/provision", null, deviceBody(null), null);
            return applyAccount(answer, sessionUser);
        } catch (JSONException e) {
            setLastError(e);
            return getLastStatusCode();
        }
    }

    /** Renews the user token. */
    public RenewTokenResponse renewToken() {
        // Without a token no request is sent.
        if (getRpcToken() == null) {
            return RenewTokenResponse.TOKEN_NOT_FOUND;
        }
        String answer = send("GET", "/users/me/renewtoken", null, null, null);
        int status = getLastStatusCode();
        if (status == 200 && answer != null) {
            try {
                JSONObject json = new JSONObject(answer);
                setRpcToken(json.optString("user_token", null));
                synchronized (ExternalLinkRequest.class) {
                    authenticated = true;
                    if (sessionUser != null) {
                        // Only the access token is replaced; the user's refresh token is kept.
                        sessionUser.setTokens(json.optString("user_token", null), sessionUser.getRefreshToken());
                    }
                }
                return RenewTokenResponse.SUCCESS;
            } catch (JSONException e) {
                setLastError(e);
                return RenewTokenResponse.SERVER_RETURNED_ERROR;
            }
        }
        // Every outcome other than a parsed 200 answer marks the session unauthenticated.
        synchronized (ExternalLinkRequest.class) {
            authenticated = false;
        }
        // A status below 100 (no answer) means a network error, 401 a refused token, anything
        // else, including 200 without a body, a server error.
        return status < 100 ? RenewTokenResponse.NETWORK_ERROR
                : (status == 401 ? RenewTokenResponse.TOKEN_NOT_FOUND : RenewTokenResponse.SERVER_RETURNED_ERROR);
    }

    /** Ends the session on the server and here. */
    public int logout() {
        // The local session is cleared whatever the server answers, and that status is returned.
        send("GET", "/users/me/logout", null, null, null);
        int status = getLastStatusCode();
        clearSession();
        return status;
    }

    /**
     * Takes an account answer (login, sign-up, provision, user record) into the session and into
     * user. Returns the HTTP status; a failed answer sets the last error from its message.
     */
    private int applyAccount(String answer, User user) {
        int status = getLastStatusCode();
        if (answer == null) {
            return status;
        }
        try {
            JSONObject json = new JSONObject(answer);
            // 201 and 202 count as success too, but a 202 answer stores its token while leaving
            // the session unauthenticated, so a pending account reads as signed out until
            // provisioned.
            if (status == 200 || status == 201 || status == 202) {
                synchronized (ExternalLinkRequest.class) {
                    if (json.has("id")) {
                        userId = json.getString("id");
                    }
                    if (json.has("user_token")) {
                        setRpcToken(json.getString("user_token"));
                        authenticated = status != 202;
                    }
                    // The current figure is the default, so a field missing from the answer keeps
                    // the previous value.
                    allocatedStorage = json.optLong("allocated_storage", allocatedStorage);
                    usedStorage = json.optLong("used_storage", usedStorage);
                    if (json.has("status")) {
                        String name = json.getString("status");
                        userStatus = "pending".equals(name) ? 2 : ("active".equals(name) ? 3 : 1);
                    }
                    // Type and trial flag are always reset from plan_type; without one the type
                    // reads UNKNOWN and trial false.
                    accountType = accountTypeOf(json.optString("plan_type", null));
                    trial = "trial".equals(json.optString("plan_type", null));
                    if (user != null) {
                        fillUser(user, json);
                        sessionUser = user;
                    }
                }
            } else {
                // Error answers get the account range, e.g. status 401 gives code 1040100, with
                // the body's subcode and message.
                setLastError(CloudErrorFactory.createError(1, status, json.optString("subcode", ""),
                        json.optString("message", null)));
            }
        } catch (JSONException e) {
            setLastError(e);
        }
        return status;
    }

    private static User.AccountType accountTypeOf(String plan) {
        if (plan == null) {
            return User.AccountType.UNKNOWN;
        }
        switch (plan) {
            case "free":
                return User.AccountType.FREE;
            case "premium":
            // A trial reads as PREMIUM; the separate trial flag tells them apart.
            case "trial":
                return User.AccountType.PREMIUM;
            case "premium_plus":
            case "unlimited":
                return User.AccountType.UNLIMITED;
            default:
                return User.AccountType.UNKNOWN;
        }
    }

    /**
     * Copies only the fields the answer has, keeps the user's own storage figures as defaults, and
     * always marks the user cloud-enabled with the login date set to now.
     */
    private static void fillUser(User user, JSONObject json) {
        if (json.has("id")) {
            user.setUserId(json.optString("id"));
            user.setCloudId(json.optString("id")); // the account's id on the cloud, as comments and shares name their people
        }
        if (json.has("first_name")) {
            user.setFirstName(json.optString("first_name"));
        }
        if (json.has("last_name")) {
            user.setLastName(json.optString("last_name"));
        }
        if (json.has("status")) {
            user.setApprovalStatusByName(json.optString("status"));
        }
        if (json.has("plan_type")) {
            user.setPlanType(json.optString("plan_type"));
            user.setAccountType(accountTypeOf(json.optString("plan_type")));
        }
        if (json.has("user_token")) {
            user.setTokens(json.optString("user_token"), user.getRefreshToken());
        }
        user.setStorageQuota(json.optLong("allocated_storage", user.getStorageQuota()));
        user.setStorageUsed(json.optLong("used_storage", user.getStorageUsed()));
        user.setCloudEnabled(true);
        user.setLastLoginDate(new Date());
    }

    /** Points this client's requests at the user's session. */
    public void applyUser(User user, String host, String path) {
        // Keeps this client's device type while moving it to the new host and path.
        setEndpoint(host, path, getDeviceType());
        synchronized (ExternalLinkRequest.class) {
            sessionUser = user;
            if (user != null && user.getUserId() != null) {
                userId = user.getUserId();
            }
            // The user's access token is taken only when no token is held, so a live session token
            // is not replaced.
            if (user != null && user.getAccessToken() != null && getRpcToken() == null) {
                setRpcToken(user.getAccessToken());
            }
        }
    }

    /** Reads the account's user record into the session user. */
    public void refreshUser(String path) {
        // Handled like a sign-in answer, so a refused token records an account-range error.
        String answer = send("GET", "/users/me", null, null, null);
        applyAccount(answer, sessionUser);
    }

    /** Reads the account's plans; the account type follows the plan. */
    public void refreshPlans(String path) {
        // Used storage is left as it is; a non-200 answer changes nothing and records no error.
        String answer = send("GET", "/users/me/entitlements", null, null, null);
        if (getLastStatusCode() == 200 && answer != null) {
            try {
                JSONObject json = new JSONObject(answer);
                synchronized (ExternalLinkRequest.class) {
                    accountType = accountTypeOf(json.optString("plan_type", null));
                    trial = "trial".equals(json.optString("plan_type", null));
                    allocatedStorage = json.optLong("allocated_storage", allocatedStorage);
                    if (sessionUser != null) {
                        sessionUser.setPlanType(json.optString("plan_type", sessionUser.getPlanType()));
                        sessionUser.setAccountType(accountType);
                        sessionUser.setStorageQuota(allocatedStorage);
                    }
                }
            } catch (JSONException e) {
                setLastError(e);
            }
        }
    }

    /** Reads the account's consumables (one-time purchases). */
    public void refreshConsumables(String path) {
        // The answer is kept only as this client's last response and status.
        send("GET", "/users/me/consumables", null, null, null);
    }

    /** Changes the account's username, display name and display image; an empty value is left as it is. */
    public void updateUserInfo(String username, String displayName, String displayImageUrl, String path) {
        // With every value empty, an empty object is still sent.
        try {
            JSONObject body = new JSONObject();
            if (IMPUtil.isNotEmpty(username)) {
                body.put("username", username);
            }
            if (IMPUtil.isNotEmpty(displayName)) {
                body.put("display_name", displayName);
            }
            if (IMPUtil.isNotEmpty(displayImageUrl)) {
                body.put("image_url", displayImageUrl);
            }
            send("PUT", "/users/me", null, body, null);
            // Any status but 200, 201 and 204 included, is recorded as a failure.
            if (getLastStatusCode() != 200) {
                setLastError(new Exception("Updating the user failed with status " + getLastStatusCode()));
            }
        } catch (JSONException e) {
            setLastError(e);
        }
    }

    // ---- external storage links ---------------------------------------------------------------

    private static String providerOf(User.ExternaIdentityType type) {
        // The lowercase provider name is used both in the link body and in the link path.
        return type == User.ExternaIdentityType.Dropbox ? "dropbox" : type.name().toLowerCase(java.util.Locale.US);
    }

    private HttpResponse sendForResponse(String method, String resource, JSONObject body) {
        return request(method, resource, null, body);
    }

    /** Sends one request and returns its response, whose body stays readable. */
    protected HttpResponse request(String method, String resource, String query, JSONObject body) {
        // Unlike send, returns the whole response and leaves lastResponse unchanged; the entity is
        // buffered so readBody can read it after the connection is released.
        HttpRequestBase request = buildRequest(method, resource, query, body, null);
        HttpResponse response = executeWithRetryContext(request, null);
        responseCode = getLastStatusCode();
        noteResult();
        if (response != null && response.getEntity() != null) {
            try {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            } catch (IOException e) {
                setLastError(e);
            }
        }
        return response;
    }

    /** Links an external storage account (its id and access token) to the cloud account. */
    public HttpResponse link(User.ExternalIdentity identity) {
        try {
            JSONObject body = new JSONObject();
            body.put("provider", providerOf(identity.getIdentityType()));
            body.put("account", identity.getIdentityId());
            body.put("access_token", identity.getExternalHandle());
            body.put("display_name", identity.getDisplayName());
            return sendForResponse("POST", "/users/me/links/" + providerOf(identity.getIdentityType()), body);
        } catch (JSONException e) {
            setLastError(e);
            return null;
        }
    }

    public HttpResponse unlink(User.ExternalIdentity identity) {
        return sendForResponse("DELETE", "/users/me/links/" + providerOf(identity.getIdentityType()), null);
    }

    /** Asks whether the account's link to an external service is still authorised (204 if so). */
    public void verifyExternalAuth(User user, User.ExternaIdentityType type) {
        // All links are read and the provider's entry picked out; getResponseCode then reads 204
        // when "linked" is true and 404 otherwise, while getLastStatusCode stays 200, and a
        // non-200 answer leaves the real status.
        String answer = send("GET", "/users/me/links", null, null, null);
        if (getLastStatusCode() == 200 && answer != null) {
            try {
                JSONObject link = new JSONObject(answer).optJSONObject(providerOf(type));
                responseCode = link != null && link.optBoolean("linked") ? 204 : 404;
            } catch (JSONException e) {
                setLastError(e);
            }
        }
    }

    // ---- error and retry bookkeeping -----------------------------------------------------------

    public int getResponseCode() {
        // Differs from getStatusCode only after verifyExternalAuth has rewritten it.
        return responseCode;
    }

    public int getStatusCode() {
        return getLastStatusCode();
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public synchronized int getFailureCount() {
        return failureCount;
    }

    public synchronized void resetFailedAttempts() {
        // The last error is kept; resetErrors clears both.
        failureCount = 0;
    }

    public synchronized void resetErrors() {
        failureCount = 0;
        setLastError(null);
    }

    public synchronized int getRetryCount() {
        return retryCount;
    }

    public synchronized void resetRetries() {
        retryCount = 0;
    }

    /** Drops pooled connections, so the next request opens a new one. */
    public void resetSession() {
        getConnectionManager().closeExpiredConnections();
        // An idle time of zero closes every idle pooled connection.
        getConnectionManager().closeIdleConnections(0, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public void recreateConnection() {
        resetSession();
    }

    /** The account's state as the last answer showed it (2 means the token was refused). */
    public synchronized void setState(int state) {
        // Any other state leaves the session flag as it is.
        if (state == 2) {
            synchronized (ExternalLinkRequest.class) {
                authenticated = false;
            }
        }
    }

    /** A refused token (401) or a server error repeated three times is worth signing out over. */
    public synchronized boolean shouldRetry(int status) {
        // E.g. a 503 after two failed answers gives false and after the third gives true; a 401
        // gives true at once.
        return status == 401 || (status >= 500 && failureCount >= 3);
    }

    public void shutdown() {
        // The running request is cancelled before the connection manager shuts down.
        cancelRequest();
        getConnectionManager().shutdown();
    }

    static String readBody(HttpResponse response) {
        try {
            // Reads the body as UTF-8; a missing response or entity, or a read failure (logged),
            // gives null.
            return response != null && response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
        } catch (IOException e) {
            Logger.warn("RP-Cloud", "could not read the answer: " + e.getMessage());
            return null;
        }
    }
}
