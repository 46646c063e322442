/*
 * Keeps the signed-in cloud account in static fields shared by all instances, and runs the account
 * and device REST calls against the configured API. Each call fills the inherited requestParams
 * slots before addAuthHeaders signs the request: the method goes in slot 0, the API path without
 * the host in slot 2 and the query in slot 3. Those slots must be set first, and the next call on
 * the same instance overwrites them. login, createUser and provisionPendingAccount all pass their
 * replies to handleLoginResponse, which copies the server's user fields into currentUser and, on
 * 200 or 201, makes its user_token the RPC token. renewToken and checkPendingAccountStatus later
 * refresh the token and status held in currentUser, and clearSession drops them.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods report their outcome through setStatusCode, setLastError and the static status
 * message rather than their return value; performRequest and deleteCollection return null for most
 * outcomes.
 */
public class CloudDevice2 extends CloudClient {

    /**
     * Filled by login, createUser and the response handlers; its getUserToken value holds the
     * server's user_token.
     */
    static AccountInfo currentUser;
    /**
     * Set by setCurrentUserId and, after a 200 or 201 login reply, from the cloud user id in
     * handleLoginResponse; clearSession nulls it.
     */
    static String currentUserId;
    /**
     * Static, so one message is shared by all instances; handleLoginResponse sets it on success
     * and sets it to null on 202 or any other status.
     */
    private static String statusMessage = null;
    /**
     * Per-instance counter changed only through incrementAttempts and resetAttempts, unlike the
     * static user state.
     */
    private int attempts = 0;
    private int lastStatusCode = 0;

    /**
     * All three arguments are passed unchanged to CloudClient.
     */
    public CloudDevice2(String address, String path, int flavor){
       super(address, path, flavor);
    }

    /**
     * The RPC token always follows the new user's getUserToken value, and a null user clears it.
     */
    public static synchronized void setCurrentUser(AccountInfo user){
        currentUser = user;

        if(null != currentUser){
            setRpcToken(currentUser.getUserToken());
        }else{
            setRpcToken(null);
        }
    }

    /**
     * Replaces only the id; currentUser and the RPC token stay as they were.
     */
    public static synchronized void setCurrentUserId(String id){
        currentUserId = id;
    }

    /**
     * This locks on the class, like the static setters, so the two exclude each other. The user
     * and id it clears are static and shared by all instances.
     */
    public synchronized void  clearSession(){
        synchronized (CloudDevice2.class) {
            setRpcToken(null);
            setAuthToken(null, null);
            currentUserId = null;
            currentUser = null;
        }
    }

    public static synchronized String getCurrentUserId() {
        return currentUserId;
    }

    public static synchronized AccountInfo getCurrentUser(){
        return currentUser;
    }


    /**
     * Without a current user the value is dropped, so a later getUsedStorage returns 0.
     */
    public static synchronized void setUsedStorage(long used){
        if(currentUser != null)
            currentUser.setUsedBytes(used);
    }
    public static synchronized void setAllocatedStorage(long alloc){
        if(currentUser != null)
            currentUser.setQuotaBytes(alloc);
    }
    public static synchronized long getUsedStorage(){
        return (currentUser != null) ? currentUser.getUsedBytes(): 0;
    }
    public static synchronized long getAllocatedStorage(){
        return (currentUser != null) ? currentUser.getQuotaBytes(): 0;
    }

    public void setLastStatusCode(int code) {
        lastStatusCode = code;
    }

    /**
     * Pre-increment, so the first call after resetAttempts returns 1.
     */
    public int incrementAttempts() {
        return ++attempts;
    }

    public void resetAttempts() {
        attempts = 0;
    }

    /**
     * Returns 0 when there is no current user; otherwise the status that handleLoginResponse and
     * checkPendingAccountStatus set from the server's status name.
     */
    public static int getCloudAccountStatus(){
        return (getCurrentUser() != null)?getCurrentUser().getAccountStatus():0;
    }

    /**
     * Not synchronized, unlike the user accessors above.
     */
    public static void setStatusMessage(String message){
        statusMessage = message;
    }

    public static String getStatusMessage(){
        return statusMessage;
    }

    /**
     * The id comes from the "id" field that handleLoginResponse stores with setCloudUserId. Without
     * it, the placeholder text is put into the request paths.
     */
    public String getUserId(){
        String retVal = "ERROR_UNKNOWN_USER";
        if( (currentUser != null) && (currentUser.getCloudUserId() != null))
            retVal = currentUser.getCloudUserId();
        return retVal;
    }


    /**
     * Builds a GET for the chosen command, signs it with the current RPC token plus extAuthHeader,
     * and returns the response body as text from executeToString. PING only sends a HEAD and
     * CREATE_USER only computes a path, so both return null, as does any command without a case
     * here.
     */
    public String performCloudRequest(HttpClientBase.RequestType command, String parameters, String extAuthHeader){
        String retVal = null;
        HttpRequestBase httpRequest;
        // Each URL starts from config.getApiUrl(), while slot 2 starts from config.getApiPath().
        // Both get the same suffix and must stay in step.
        String baseUrl = config.getApiUrl();
        String path = "";

        switch(command){
            case PING:{
                path = baseUrl + "/ping";
                // The HEAD result is not captured, so PING yields null here.
                executeHead(new HttpHead(path));
            }break;
            case STATUS:{
                path = baseUrl + "/status";
                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/status";
                requestParams[3] = "";
                httpRequest = new HttpGet(path);
                String authToken = getRpcToken();
                addAuthHeaders(requestParams, httpRequest, authToken, extAuthHeader);
                retVal = executeToString(httpRequest, null, getRpcToken(), true);
            }break;
            case MEDIA_INFO:{
                path = baseUrl + "/media_info";
                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/media_info";

                // parameters is appended to the URL as given and stored in slot 3 without its
                // first character, so it must be null or begin with a separator. Example:
                // "?limit=5" gives a URL ending in media_info?limit=5 and slot 3 "limit=5". An
                // empty string makes substring(1) throw.
                if (null != parameters) {
                    path += parameters;
                    requestParams[3] = parameters.substring(1);
                } else {
                    requestParams[3] = "";
                }

                httpRequest = new HttpGet(path);
                String authToken = getRpcToken();
                addAuthHeaders(requestParams, httpRequest, authToken, extAuthHeader);
                retVal = executeToString(httpRequest, null, getRpcToken(), true);
            } break;
            case MEDIA_INFO_STATUS:{
                path = baseUrl + "/media_info" + "/status";

                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/media_info";
                requestParams[2] += "/status";

                // Same parameter handling as MEDIA_INFO.
                if(null != parameters) { path += parameters;
                    requestParams[3] = parameters.substring(1);
                } else {
                    requestParams[3] = "";
                }

                AppLog.debug("RP-CloudDevice", "formHttpRequest httpRequest for media info status: " + path);

                httpRequest = new HttpGet(path);

                String authToken = getRpcToken();
                addAuthHeaders(requestParams, httpRequest, authToken, extAuthHeader);
                retVal = executeToString(httpRequest, null, getRpcToken(), true);

            } break;
            // Only computes the path; nothing is sent, and retVal stays null.
            case CREATE_USER:
                path = baseUrl + "/users";
                break;

            case GET_USER_INFO: {
                path = baseUrl + "/users";
                // When no cloud id is known, getUserId returns its placeholder text, and that text
                // then appears in both the URL and slot 2.
                path = path + "/" + getUserId();
                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/users";
                requestParams[2] += "/" + getUserId();
                requestParams[3] = "";
                httpRequest = new HttpGet(path);
                String authToken = getRpcToken();
                addAuthHeaders(requestParams, httpRequest, authToken, extAuthHeader);
                retVal = executeToString(httpRequest, null, getRpcToken(), true);
            } break;

            case GET_DEVICES: {
                path = baseUrl + "/users";
                path = path + "/" + getUserId();
                path = path +"/devices";

                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/users";
                requestParams[2] += "/" + getUserId();
                requestParams[2] += "/devices";

                // Same parameter handling as MEDIA_INFO: the separator character is kept in the
                // URL and dropped in slot 3.
                if (null != parameters) {
                    path += parameters;
                    requestParams[3] = parameters.substring(1);
                } else {
                    requestParams[3] = "";
                }
                httpRequest = new HttpGet(path);
                String authToken = getRpcToken();
                addAuthHeaders(requestParams, httpRequest, authToken, extAuthHeader);
                retVal = executeToString(httpRequest, null, getRpcToken(), true);
            } break;
        }

        return retVal;
    }

    /** Opens the session: pings the cloud, which also syncs the server date. */
    public void connect() {
        executePing(new HttpHead(config.getApiUrl() + "/ping"));
    }

    /**
     * Sends a request chosen by request.command. Only STATUS and MEDIA_INFO return a body; every
     * other case returns null and leaves its outcome in the status code and last error.
     */
    public String performRequest(CloudDeviceEntry request) {
        String output = null;
        HttpRequestBase httpRequest;
        String baseUrl = config.getApiUrl();
        String path = "";

        switch (request.command) {
            case STATUS: {
                path = baseUrl + "/status";
                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/status";
                requestParams[3] = "";
                httpRequest = new HttpGet(path);
                String authToken = getRpcToken();
                // Unlike performCloudRequest, no external auth header is added on this path.
                addAuthHeaders(requestParams, httpRequest, authToken, null);
                output = executeToString(httpRequest, null, getRpcToken(), true);
            }
            break;
            case PING: {
                path = baseUrl + "/ping";
                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/ping";
                requestParams[3] = "";
                HttpHead pingRequest = new HttpHead(path);
                executeHead(pingRequest);
            }
            break;
            case MEDIA_INFO: {
                path = baseUrl + "/media_info";
                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/media_info";
                requestParams[3] = "";
                httpRequest = new HttpGet(path);
                String authToken = getRpcToken();
                addAuthHeaders(requestParams, httpRequest, authToken, null);
                output = executeToString(httpRequest, null, getRpcToken(), true);
            }
            break;
            case CREATE_USER: {
                String url = baseUrl + "/users";
                // The response object is not inspected. The retry depends on the code read back
                // through getStatusCode2, which handleLoginResponse sets from the reply. A 400
                // triggers exactly one more identical attempt, and a second 400 is not retried.
                HttpResponse rv = createUser(request, url);
                if (getStatusCode2() == 400) {
                    rv = createUser(request, url);
                }
            }
            break;
            case LOGIN_USER_FACEBOOK: {
                // Same login URL as LOGIN_USER, but a 400 reply is not retried here.
                String url = baseUrl + "/users";
                url += "/login";
                // EXTAUTH makes login build its token from the Facebook id and token, not from name and
                // password.
                HttpResponse rv = login(request, url, AuthType.EXTAUTH);
                break;
            }
            // Only fills requestParams and the path; no request is sent and output stays null.
            case GET_USER_INFO: {
                //fill request params
                requestParams[0] = "GET";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/users";
                requestParams[2] += "/" + request.id;
                requestParams[3] = "";
                path = baseUrl + "/users";
                path = path + "/" + request.id;
            }
            break;
            case LOGIN_USER: {
                String urlLh = baseUrl + "/users";
                String urlLogin = urlLh + "/login";
                // Same single retry on 400 as CREATE_USER, with the same Basic credential rebuilt
                // on each attempt.
                HttpResponse rv = login(request, urlLogin, AuthType.Basic);
                if (getStatusCode2() == 400) {
                    rv = login(request, urlLogin, AuthType.Basic);
                }
            }
            break;
        }
        return output;
    }

    /**
     * Posts the device details to the login URL. The static current user is replaced with a copy
     * of request.user before sending, so it changes even when the login fails. Every exception
     * is logged and stored through setLastError, and the method then returns null.
     */
    public HttpResponse login(CloudDeviceEntry request, String url, AuthType authtype) {

        AppLog.debug("RP-CloudDevice", "RP_ANDROID_HTTP: Login ++ url : " + url);

        HttpPost httpPost = new HttpPost(url);
        currentUser = new AccountInfo(request.user);
        HttpResponse rv = null;

        try {
            JSONObject jsonObj = new JSONObject();


            // The body carries only device details, the terms flag and locale. The credentials are
            // not put in the body; they go to setAuthToken below.
            jsonObj.put("device_id", request.session.deviceId);
            jsonObj.put("device_user_agent", request.session.userAgent);
            jsonObj.put("device_name", request.session.deviceName);
            // tos_agree is sent only when the copied user is verified; otherwise the key is left
            // out rather than set to false.
            if (currentUser.isVerified()) {
                jsonObj.put("tos_agree", true);
            }
            jsonObj.put("locale", AppUtils.getLocaleTag());

            if(authtype.equals(AuthType.EXTAUTH)){
                // For Facebook id 42 and token t, the encoded text is "FB:42:t". NO_WRAP keeps the
                // Base64 output free of line breaks.
                setAuthToken(authtype, Base64.encodeToString(("FB:" + currentUser.getFacebookId() + ":" + currentUser.getFacebookToken()).getBytes(), Base64.NO_WRAP));
            }else {
                // The Basic credential is "fallbackName:password" in Base64, the same form
                // createUser uses.
                setAuthToken(authtype, Base64.encodeToString((currentUser.getFallbackName() + ":" + currentUser.getPassword()).getBytes(), Base64.NO_WRAP));
            }
            // Read after setAuthToken, so the header is built after the credential above has been
            // stored.
            String authToken = getBasicAuth();

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

            //fill request params
            requestParams[0] = "POST";
            requestParams[2] = config.getApiPath();
            requestParams[2] = requestParams[2] + "/users";
            requestParams[2] += "/login";
            requestParams[3] = "";
            addAuthHeaders(requestParams, httpPost, authToken, null);

            StringEntity se = new StringEntity(jsonObj.toString(), "UTF-8");
            httpPost.setEntity(se);

        /* send the request.*/
            rv = super.execute(httpPost);

            // If execute returns null, handleLoginResponse only resets the status code to -1.
            handleLoginResponse(rv);

        }
        catch (JSONException je) {
            AppLog.warning("RP-CloudDevice", "RP_ANDROID_HTTP: Login JSONException ", je);
            setLastError(je);
        }
        catch (UnsupportedEncodingException uee) {
            AppLog.warning("RP-CloudDevice", "RP_ANDROID_HTTP: Login UnsupportedEncodingException ", uee);
            setLastError(uee);
        }
        catch (SocketTimeoutException ste) {
            // SocketTimeoutException, ClientProtocolException and UnsupportedEncodingException all
            // extend IOException, so their handlers must come before the IOException one, or Java
            // rejects them as unreachable.
            AppLog.warning("RP-CloudDevice", "RP_ANDROID_HTTP: Login SocketTimeoutException ", ste);
            setLastError(ste);
        }
        catch (ClientProtocolException cpe) {
            AppLog.warning("RP-CloudDevice", "RP_ANDROID_HTTP: Login ClientProtocolException ", cpe);
            setLastError(cpe);
        }
        catch (IOException ioe) {
            AppLog.warning("RP-CloudDevice", "RP_ANDROID_HTTP: Login IOException ", ioe);
            setLastError(ioe);
        }
        catch (Exception e) {
            // Runtime failures, such as a null request.session, also end here, so no exception
            // leaves login.
            AppLog.warning("RP-CloudDevice", "RP_ANDROID_HTTP: Login Exception ", e);
            setLastError(e);
        }

        return rv;
    }

    /**
     * Registers a new account by POSTing profile and device details to url, then treats the reply
     * like a login: a 200 or 201 leaves currentUser filled and the RPC token set. Like login, it
     * replaces the static current user before sending, and it returns null after storing any
     * exception as the last error.
     */
    public HttpResponse createUser(CloudDeviceEntry request, String url) {
        HttpPost httpPost = new HttpPost(url);
        HttpResponse rv = null;

        try {
            AccountInfo user = request.user;
            // The request's user is copied into currentUser, but the body fields below are read
            // from the original user object.
            currentUser = new AccountInfo(user);
            JSONObject jsonObj = new JSONObject();


            jsonObj.put("device_id", request.session.deviceId);
            jsonObj.put("device_user_agent", request.session.userAgent);
            jsonObj.put("device_name", request.session.deviceName);
            if (currentUser.isVerified()) {
                jsonObj.put("tos_agree", true);
            }
            jsonObj.put("locale", AppUtils.getLocaleTag());
            jsonObj.put("first_name", user.getGivenName());

            jsonObj.put("last_name", user.getFamilyName());
            // The email field is filled from fallbackName. On success, handleLoginResponse writes
            // the returned email back into both handle and fallbackName.
            jsonObj.put("email", user.getFallbackName());
            jsonObj.put("username", user.getHandle());
            // The body password is Base64 of the bare password, while the header encodes
            // "fallbackName:password". A null password throws here and lands in the generic
            // Exception handler.
            jsonObj.put("password", Base64.encodeToString(user.getPassword().getBytes(), Base64.NO_WRAP));

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

            // Signs the request with the same "fallbackName:password" Basic credential that login
            // uses.
            setAuthToken(AuthType.Basic, Base64.encodeToString((user.getFallbackName() + ":" + user.getPassword()).getBytes(), Base64.NO_WRAP));
            String authToken = getBasicAuth();

            //fill request params
            requestParams[0] = "POST";
            requestParams[2] = config.getApiPath();
            requestParams[2] = requestParams[2] + "/users";
            requestParams[3] = "";
            addAuthHeaders(requestParams, httpPost, authToken, null);

            StringEntity se = new StringEntity(jsonObj.toString(), "UTF-8");
            httpPost.setEntity(se);

           /* send the request.*/
            rv = super.execute(httpPost);

            int retStatus = rv.getStatusLine().getStatusCode();
            handleLoginResponse(rv);

        }
        catch (JSONException je) {

            je.printStackTrace();
            setLastError(je);
        }
        catch (UnsupportedEncodingException uee) {

            uee.printStackTrace();
            setLastError(uee);
        }
        catch (SocketTimeoutException ste) {
            AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers SocketTimeoutException " + ste.getMessage());
            setLastError(ste);
        }
        catch (ClientProtocolException cpe) {
            AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers ClientProtocolException " + cpe.getMessage());
            setLastError(cpe);
        }
        catch (IOException ioe) {
            AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers IOException " + ioe.getMessage());
            setLastError(ioe);
        }
        catch (Exception e) {
            AppLog.error("RP-CloudDevice", "RP_ANDROID_HTTP: CreateUsers Exception " + e.getMessage());
            setLastError(e);
        }

        return rv;
    }

    /**
     * Calls requestTokenRenewal again after a 20-second pause, but only when the first try throws;
     * a non-200 reply maps to SERVER_RETURNED_ERROR at once. If the second try also throws, the
     * result stays NETWORK_ERROR. Because the method is synchronized, the pause holds this
     * instance's lock, and other synchronized calls on it, such as sendLogOutRequest or
     * clearSession, wait.
     */
    public synchronized ResultCode renewToken(AccountInfo user, String server, String path) {
        // Default result, kept when both attempts throw.
        ResultCode result = ResultCode.NETWORK_ERROR;
        int status = -1;

        try {
            status = requestTokenRenewal(user, server, path);
            if(status == HttpURLConnection.HTTP_OK) {
                result = ResultCode.SUCCESS;
            } else {
                result = ResultCode.SERVER_RETURNED_ERROR;
            }
        } catch(Exception t) {

            // An interrupt during the sleep is caught by the inner handler too, which gives
            // NETWORK_ERROR without a second request.
            try {
                //wait 20 seconds and try again, in case of a temporary network problem
                Thread.sleep(20 * 1000);

                status = requestTokenRenewal(user, server, path);
                if(status == HttpURLConnection.HTTP_OK) {
                    result = ResultCode.SUCCESS;
                } else {
                    result = ResultCode.SERVER_RETURNED_ERROR;
                }
            } catch(Exception t1) {
            }
        }

        return result;
    }

    /**
     * GETs server + path + /users/me/renewtoken, signed with the current RPC token.
     * handleRenewResponse stores any new token, and the method returns the HTTP status. It uses
     * its own seven-slot parameter array, with the host in slot 1 and the platform name in slot 5,
     * so the shared requestParams are left untouched. An IOException from the request reaches the
     * caller.
     */
    public synchronized int requestTokenRenewal(AccountInfo user, String server, String path) throws IOException {
        HttpGet get = null;

        int status = -1;
        String platform = CloudUtils.getPlatformName();
        // With server "S" and path "/api", the URL is "S/api/users/me/renewtoken", while slot 2
        // holds "/api/users/me/renewtoken" without the host.
        String urlRenewInfo = server;
        urlRenewInfo += path;
        urlRenewInfo += "/users";
        urlRenewInfo += "/me";
        urlRenewInfo += "/renewtoken";

        get = new HttpGet(urlRenewInfo);

        //fill request params
        URL urlObj = new URL(server);
        String host = urlObj.getHost();
        String[] renewRequestParams = new String[7];
        renewRequestParams[0] = "GET";
        renewRequestParams[1] = host;
        renewRequestParams[2] = path + "/users";
        renewRequestParams[2] += "/me";
        renewRequestParams[2] += "/renewtoken";
        renewRequestParams[3] = "";
        renewRequestParams[5] = platform;

        get.setHeader("Accept", "application/json");
        get.setHeader("Content-Type", "application/json; charset=utf-8");

        // Signed with the current RPC token, the one the reply is meant to replace.
        addAuthHeaders(renewRequestParams, get, getRpcToken(), null);

        HttpResponse response = super.execute(get);

        // handleRenewResponse reads the entity before the status is taken below.
        handleRenewResponse(response);

        status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        entity.consumeContent();
        return status;
    }

    /**
     * POSTs to /users/{id}/devices/{collectionId} with a body listing folder under "interfaces",
     * using 2-second connect and read timeouts. The return value is null on every path; the
     * outcome shows only through setLastError.
     */
    public String deleteCollection(String folder, String collectionId) {
        String deleteResult = null;
        String baseUri = null;

        // The request URL is the host URL plus slot 2, not config.getApiUrl(), so slot 2 must
        // already carry the API path.
        baseUri  = config.getHostUrl();
        //fill request params
        requestParams[0] = "POST";
        requestParams[2] = config.getApiPath();
        requestParams[2] = requestParams[2] + "/users";
        requestParams[2] += "/" + getUserId();
        requestParams[2] += "/devices";
        requestParams[2] += "/" + collectionId;
        requestParams[3] = "";

        String reqUrl = baseUri + requestParams[2];

        HttpPost httpPost = new HttpPost(reqUrl);
        HttpResponse rv = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Timeouts are in milliseconds and apply only to this request, through its own params
            // object.
            int timeoutConnection = 2000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 2000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
            HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
            httpPost.setParams(httpParams);

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

            // A return of -1 from addAuthHeaders ends the call before anything is sent.
            if (-1 == addAuthHeaders(requestParams, httpPost, getRpcToken(), null)) { //Set headers and basic auth if required
                setLastError(new Exception("Authorization failed!"));

                return deleteResult;
            }

            JSONObject jsonObj = null;
            List<String> list = new ArrayList<String>();

            // A null folder sends an empty array: {"interfaces":[]}.
            if(folder != null) {
                list.add(folder);
            }

            jsonObj = new JSONObject();
            JSONArray jsonArr = new JSONArray(list);
            jsonObj.put("interfaces", jsonArr);
            StringEntity se = new StringEntity(jsonObj.toString(), "UTF-8");

            httpPost.setEntity(se);

           /* send the request.*/
            rv = super.execute(httpPost);

            if (rv != null) {
                int retStatus = rv.getStatusLine().getStatusCode();
                if (retStatus > HttpStatus.SC_NO_CONTENT) {//anything above 204 counts as an error
                    setLastError(new Exception("deleteCollection Status code: " + retStatus));
                }
                // The entity is drained even when the status is an error; a failure while draining
                // is ignored.
                HttpEntity entity = rv.getEntity();
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                    }
                }
            }

        }
        catch (Exception e) {
            setLastError(e);
        }

        return deleteResult;
    }
    /**
     * Interprets a login, create-user or provision reply and copies the server's user fields into
     * currentUser. currentUser must be non-null whenever a body arrives, because the 200, 201 and
     * 202 branches write to it. The status code ends as -1 when there is no response or no body,
     * 200 for a 200 or 201, 202, or the server's own code.
     */
    public void handleLoginResponse(HttpResponse response) {

        // Reset first, so a null response or a reply without a body leaves -1 and no earlier code
        // survives.
        setStatusCode(-1);

        if (response != null) {
            int retStatus = -1;
            HttpEntity entity = response.getEntity();

            try {
                if (entity != null) {
                    retStatus = response.getStatusLine().getStatusCode();
                    String statusLine = response.getStatusLine().toString();
                    // The body is read in full before the status branches, so each branch parses
                    // the same string.
                    String result = EntityUtils.toString(entity, "UTF-8");

                    // set server updated time
                    syncServerTime(response);

                    // 201 and 200 are handled alike, and both are recorded below as 200.
                    if ((retStatus == HttpURLConnection.HTTP_CREATED) || (retStatus == HttpURLConnection.HTTP_OK)) {
                        JSONObject userResult = null;
                        try {
                            userResult = new JSONObject(result);
                            // Each field is copied only when present, so absent keys keep the
                            // values currentUser already had. A JSONException part way leaves the
                            // fields read so far in place, and the success status and token are
                            // still set after the catch.
                            if (userResult.has("email")) {
                                String email = userResult.getString("email");

                                currentUser.setHandle(email);
                                currentUser.setFallbackName(email);
                            }
                            if (userResult.has("first_name")) {
                                currentUser.setGivenName(userResult.getString("first_name"));
                            }
                            if (userResult.has("last_name")) {
                                currentUser.setFamilyName(userResult.getString("last_name"));
                            }
                            if (userResult.has("status")) {
                                currentUser.setAccountStatusFromName(userResult.getString("status"));
                            }

                            if (userResult.has("id")) {
                                currentUser.setCloudUserId(userResult.getString("id"));
                            }
                            if (userResult.has("user_token")) {
                                currentUser.setUserToken(userResult.getString("user_token"));
                            }
                            if (userResult.has("user_token_expiry")) {
                                // user_token_expiry is taken as epoch milliseconds. The issue
                                // date comes from the server clock captured by syncServerTime
                                // above.
                                Date tokenExpiryDate = new Date(userResult.getLong("user_token_expiry"));
                                currentUser.setTokenExpiryDate(tokenExpiryDate);
                                currentUser.setTokenIssuedDate(getServerDate());
                            }
                            // Example: base "h/img/" and relative "/u/1.png" lose the doubled
                            // slash and join as "h/img/u/1.png"; one slash is added when neither
                            // side has one.
                            if (userResult.has("image_base_path") && userResult.has("image_url")) {
                                String serverPath = userResult.getString("image_base_path");
                                String relativePath = userResult.getString("image_url");

                                if (serverPath.endsWith("/")) {
                                    serverPath = serverPath.substring(0, serverPath.length() - 1);
                                }
                                if (relativePath.startsWith("/")) {
                                    relativePath = relativePath.substring(1);
                                }

                                URL fullUri = new URL(serverPath + "/" + relativePath);
                                currentUser.setPictureUrl(fullUri);
                            }

                            // get space info
                            final long used = CloudApi.getLongOrDefault(userResult, "used_storage");
                            // Usage figures are written on every parse that gets this far, whether
                            // or not the keys are present.
                            currentUser.setUsedBytes(used);

                            final long quota = CloudApi.getLongOrDefault(userResult, "allocated_storage");
                            currentUser.setQuotaBytes(quota);

                            setLoginMessage("User logged in successfully");
                        } catch (JSONException e) {
                            AppLog.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
                            setLastError(e);
                        }

                        setStatusMessage("User logged in successfully");
                        AppLog.verbose("RP-CloudDevice", "getUserLoginAnswer() : " + getStatusMessage());
                        setStatusCode(HttpURLConnection.HTTP_OK);

                        // Only this success branch turns the stored user_token into the RPC token.
                        // If the reply had none, whatever token currentUser already held is used.
                        setRpcToken(currentUser.getUserToken());
                        // Follows the cloud id, and becomes null if none was ever stored.
                        currentUserId = currentUser.getCloudUserId();

                    } else if (retStatus == HttpURLConnection.HTTP_ACCEPTED) {
                        try {
                            // For a 202, status, token and expiry are kept in currentUser, but
                            // setRpcToken is not called, so later signed calls still use the
                            // previous RPC token.
                            JSONObject userResult = new JSONObject(result);
                            // log a copy without the token
                            JSONObject loggedResult = new JSONObject(result);
                            loggedResult.remove("user_token");
                            AppLog.debug("RP-CloudDevice", "pending account:  user details=" + loggedResult.toString(10));

                            if (userResult.has("status")) {
                                currentUser.setAccountStatusFromName(userResult.getString("status"));
                                AppLog.debug("RP-CloudDevice", "pending account: mCurrUser.getUserCloudAccountStatus()=" + currentUser.getAccountStatus());
                            }

                            if (userResult.has("user_token")) {
                                currentUser.setUserToken(userResult.getString("user_token"));
                                AppLog.debug("RP-CloudDevice", "pending account: mCurrUser.getToken()=" + (currentUser.getUserToken() != null ? "<set>" : "null"));
                            }

                            if (userResult.has("user_token_expiry")) {
                                Date tokenExpiryDate = new Date(userResult.getLong("user_token_expiry"));
                                currentUser.setTokenExpiryDate(tokenExpiryDate);
                                currentUser.setTokenIssuedDate(getServerDate());
                            }

                            // Storage is zeroed for a pending account, whatever the body says.
                            currentUser.setUsedBytes(0);
                            currentUser.setQuotaBytes(0);
                            AppLog.debug("RP-CloudDevice", "pending account:  mCurrUser.getEmail=" + currentUser.getFallbackName());

                        } catch (JSONException e) {
                            AppLog.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
                            setLastError(e);
                        }

                        // Recorded as 202 together with a pending error, so callers see both the
                        // code and a non-null last error.
                        setStatusCode(HttpURLConnection.HTTP_ACCEPTED);// 202
                        setStatusMessage(null);
                        setLastError(new Exception("account approval is pending"));

                    } else {
                        // Any other status is stored as it is. A non-empty body is parsed as an
                        // error object: its message becomes the login message and, with the
                        // subcode and status, the last error. A body that is not JSON stores the
                        // JSONException instead, and an empty body leaves the last error
                        // unchanged.
                        setStatusCode(response.getStatusLine().getStatusCode());
                        setStatusMessage(null);
                        if (null != result && !result.isEmpty()) {
                            try {
                                JSONObject error = new JSONObject(result);
                                String message = null, subcode = null;
                                if (error.has("message")) {
                                    message = error.getString("message");
                                    if (message != null) {
                                        setLoginMessage(message);
                                        // subcode is read only when a message is present; without
                                        // a message the error carries a null subcode.
                                        if (error.has("subcode")) {
                                            subcode = error.getString("subcode");
                                        }
                                    }
                                }
                                if (message == null) {
                                    message = "unknown log in error";
                                }
                                setLoginMessage(message);
                                // Example: status 401 with {"message":"m","subcode":"s"} gives
                                // createError(1, 401, "s", "m").
                                setLastError(CloudErrors.createError(1, retStatus, subcode, message));
                            } catch (JSONException e) {
                                AppLog.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
                                setLastError(e);
                            }
                        }
                    }

                    if (entity != null) {
                        entity.consumeContent();
                    }

                }
            } catch (IOException e) {
                // Failures reading or draining the body are stored as the last error. The status
                // code keeps what its branch set, or -1 if reading the body failed.
                AppLog.error("IOException:", "" + e);
                setLastError(e);
            }

        }
    }


    /**
     * Applies a renewtoken reply: on success it stores the new token and expiry in currentUser and
     * makes the token the RPC token. It never changes the status code, and for any other status it
     * only drains the body.
     */
    public void handleRenewResponse(HttpResponse response) {

        if (response != null) {
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                try {
                    String statusLine = response.getStatusLine().toString();
                    String resultToken = EntityUtils.toString(entity, "UTF-8");

                    // The status is tested as text: any status line containing "200", such as
                    // "HTTP/1.1 200 OK", counts as success.
                    if (statusLine.contains("200")) {
                        JSONObject userResult = null;
                        try {
                            userResult = new JSONObject(resultToken);

                            if (userResult.has("user_token")) {
                                currentUser.setUserToken(userResult.getString("user_token"));
                            }
                            if (userResult.has("user_token_expiry")) {
                                Date tokenExpiryDate = new Date(userResult.getLong("user_token_expiry"));
                                currentUser.setTokenExpiryDate(tokenExpiryDate);
                                // Unlike login, the issue date here comes from the local clock,
                                // not the server time.
                                currentUser.setTokenIssuedDate(new Date());
                            }

                        } catch (JSONException e) {
                            AppLog.error("RP-CloudDevice", "JSON exception: " + e.getMessage());
                            setLastError(e);
                        }

                        // Runs even when parsing failed, and then pushes whatever token
                        // currentUser already holds.
                        setRpcToken(currentUser.getUserToken());
                    }

                    entity.consumeContent();
                } catch (IOException e) {

                    setLastError(e);
                }

            }
        }
    }

    /**
     * GETs /users/me/logout signed with the RPC token and returns the HTTP status, or -1 when an
     * exception is stored as the last error. It clears no local state; clearSession does that
     * separately.
     */
    public synchronized int sendLogOutRequest() {
        HttpGet get;
        int status = -1;

        try {
            //fill request params
            requestParams[0] = "GET";
            requestParams[2] = config.getApiPath();
            requestParams[2] = requestParams[2] + "/users";
            requestParams[2] += "/me";
            requestParams[2] += "/logout";
            requestParams[3] = "";

            // The URL is the host URL plus slot 2, the same pattern as deleteCollection.
            String urlRenewInfo = config.getHostUrl();
            urlRenewInfo += requestParams[2];

            get = new HttpGet(urlRenewInfo);

            get.setHeader("Accept", "application/json");
            get.setHeader("Content-Type", "application/json; charset=utf-8");

            addAuthHeaders(requestParams, get, getRpcToken(), null);

            HttpResponse response = super.execute(get);

            status = response.getStatusLine().getStatusCode();

            if(response.getEntity() != null) {
                response.getEntity().consumeContent();
            }

        } catch (UnsupportedEncodingException uee) {

            uee.printStackTrace();
            setLastError(uee);
        }  catch (SocketTimeoutException ste) {
            AppLog.error("RP-CloudDevice", "sendLogOutRequest SocketTimeoutException " + ste.getMessage());
            setLastError(ste);
        } catch (ClientProtocolException cpe) {
            AppLog.error("RP-CloudDevice", "sendLogOutRequest ClientProtocolException " + cpe.getMessage());
            setLastError(cpe);
        } catch (IOException ioe) {
            AppLog.error("RP-CloudDevice", "sendLogOutRequest IOException " + ioe.getMessage());
            setLastError(ioe);
        } catch (Exception e) {
            AppLog.error("RP-CloudDevice", "sendLogOutRequest Exception " + e.getMessage());
            setLastError(e);
        }

        return status;
    }

    /**
     * Asks the server whether a pending account has been approved and, on 200 with a body,
     * refreshes currentUser's status, id, token, expiry and storage. The returned code is read
     * back through getStatusCode2 after a reset to -1 and, when a response arrives, after it is
     * set to that response's status. Without a current user nothing is sent. Unlike
     * handleLoginResponse, it never calls setRpcToken, so a token received here is kept only in
     * currentUser.
     */
    public int checkPendingAccountStatus() {
        HttpEntity entity = null;
        int status;
        String reqUrl = null;
        String strResult = null;

        AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus  ++");
        // Both the status and the last error are reset, so the result reflects only this call.
        setStatusCode(-1);
        setLastError(null);
        if (null != currentUser) {
            String host = config.getHostUrl();

            //fill request params
            requestParams[0] = "POST";
            requestParams[2] = config.getApiPath();
            requestParams[2] = requestParams[2] + "/users";
            requestParams[2] += "/me";
            requestParams[2] += "/check_status";
            requestParams[3] = "";
            reqUrl = host + requestParams[2];

            AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus  httpRequest : " + reqUrl);
            HttpPost httpPost = new HttpPost(reqUrl);
            try {
                HttpParams httpParams = new BasicHttpParams();
                // 10-second connect and read timeouts, set on this request only.
                int timeoutConnection = 10 * 1000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                int timeoutSocket = 10 * 1000;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
                HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
                httpPost.setParams(httpParams);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

                int result = addAuthHeaders(requestParams, httpPost, getRpcToken(), null);
                // Early returns skip the request; the finally block still runs but finds no
                // entity.
                if(-1 == result){ //Set headers and basic auth if required
                    setLastError(new Exception("Authorization failed!"));
                    AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus Authorization failed!");

                    AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus  -- status : " + getStatusCode2());
                    return getStatusCode2();
                }

                HttpResponse rv = super.execute(httpPost);
                if(rv == null) {
                    AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus response null");

                    AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus  -- status : " + getStatusCode2());
                    return getStatusCode2();
                }
                status = rv.getStatusLine().getStatusCode();
                entity = rv.getEntity();

                setStatusCode(status);

                if (null != entity) {
                    strResult = EntityUtils.toString(entity, "UTF-8");
                }

                if ((status == HttpURLConnection.HTTP_OK) && (null != strResult)) {

                    JSONObject objUser;
                    try {
                        objUser = new JSONObject(strResult);

                        // log a copy without the token
                        JSONObject loggedUser = new JSONObject(strResult);
                        loggedUser.remove("user_token");
                        AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus  objUser : " + loggedUser.toString(10));
                        // A missing status key stores an error, but the other fields are still
                        // copied.
                        if (objUser.has("status")) {
                            currentUser.setAccountStatusFromName(objUser.getString("status"));
                        } else {
                            setLastError(new Exception("error when trying to get pending account status - code: " + status));
                        }
                        if (objUser.has("id")) {
                            currentUser.setCloudUserId(objUser.getString("id"));
                        }
                        if (objUser.has("user_token")) {
                            currentUser.setUserToken(objUser.getString("user_token"));
                        }
                        if (objUser.has("user_token_expiry")) {
                            Date tokenExpiryDate = new Date(objUser.getLong("user_token_expiry"));
                            currentUser.setTokenExpiryDate(tokenExpiryDate);
                            currentUser.setTokenIssuedDate(getServerDate());
                        }

                        // get space info
                        currentUser.setUsedBytes(CloudApi.getLongOrDefault(objUser, "used_storage"));
                        currentUser.setQuotaBytes(CloudApi.getLongOrDefault(objUser, "allocated_storage"));

                    } catch (Exception e) {
                        // Parse failures here are only logged; unlike the outer handler, they do
                        // not reach setLastError.
                        AppLog.debug("RP-CloudDevice", " checkPendingAccountStatus for JSON exception e : " + e.getMessage());
                        e.printStackTrace();
                    }

                } else if (status == HttpURLConnection.HTTP_ACCEPTED) {
                    // The status code set above stays 202 for the caller, along with this pending
                    // error.
                    setLastError(new Exception("account approval is still pending"));
                    AppLog.debug("RP-CloudDevice", "account approval is still pending : " + entity.toString());
                } else {
                    setLastError(new Exception("error when trying to get pending account status - code: " + status));
                    AppLog.debug("RP-CloudDevice", "error when trying to get pending account status : " + entity.toString());
                }
            } catch (Exception e) {
                setLastError(e);
                AppLog.debug("RP-CloudDevice", " checkPendingAccountStatus exception e : ");
                e.printStackTrace();
            } finally {
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {

                    }
                }
            }
        }

        AppLog.debug("RP-CloudDevice", "checkPendingAccountStatus  -- status : " + getStatusCode2());
        return getStatusCode2();
    }

    /**
     * Asks the server to provision the current account when its status is 2, and hands the reply
     * to handleLoginResponse. On 200 or 201 that sets the RPC token; on other codes it records the
     * error. With no current user or another status, nothing is sent, and the code read back is
     * the one left by the -1 reset.
     */
    public int provisionPendingAccount() {

        setStatusCode(-1);
        setLastError(null);
        if (null != currentUser) {
            if (currentUser.getAccountStatus() == 2) {
                //fill request params
                String host = config.getHostUrl();
                requestParams[0] = "POST";
                requestParams[2] = config.getApiPath();
                requestParams[2] = requestParams[2] + "/users";
                requestParams[2] += "/me";
                requestParams[2] += "/provision";
                requestParams[3] = "";
                String reqUrl = host + requestParams[2];

                AppLog.debug("RP-CloudDevice", "provisionPendingAccount  httpRequest : " + reqUrl);

                HttpPost httpPost = new HttpPost(reqUrl);

                HttpEntity entity = null;
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    int timeoutConnection = 10 * 1000;
                    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                    int timeoutSocket = 10 * 1000;
                    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
                    HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
                    httpPost.setParams(httpParams);

                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

                    // A return of -1 from addAuthHeaders ends the call before sending, with an
                    // authorization error stored.
                    if (-1 == addAuthHeaders(requestParams, httpPost, getRpcToken(), null)) { //Set headers and basic auth if required
                        setLastError(new Exception("Authorization failed!"));

                        return getStatusCode2();
                    }

                    HttpResponse rv = super.execute(httpPost);

                    // A null response leaves the reset status; otherwise handleLoginResponse
                    // records the code and any error.
                    if (rv != null) {
                        handleLoginResponse(rv);
                    }

                } catch (Exception e) {
                    setLastError(e);
                } finally {
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {

                        }
                    }
                }
            }
        }

        return getStatusCode2();
    }
}
