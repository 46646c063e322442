package unnamed;

import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Base of the older cloud request clients (CloudDevice2, UrlSharer, FileUrlFetcher, PolicyRequest,
 * EntitlementClient, ...). CloudDeviceClient holds the HTTP execution, the request signing and the
 * shared tokens; this adds the endpoint constructors and the names the request clients use.
 * requestParams holds the lines that are signed: [0] method, [1] device id, [2] path, [3] query,
 * [4] date, [5] client id, [6] authorization line.
 */
public class CloudClient extends CloudDeviceClient {

    public static final int LINE_METHOD = 0;
    public static final int LINE_PATH = 2;
    public static final int LINE_QUERY = 3;

    public CloudClient(ServerObject config) {
        super(config);
    }

    public CloudClient(String address, String path, int flavor) {
        super(new ServerObject(address, path, flavor));
    }

    /** Points this client at another server, keeping its tokens. */
    public synchronized void reconfigure(String address, String path, int flavor) {
        this.config = new ServerObject(address, path, flavor);
        this.requestParams = new String[7];
        fillDeviceParams(this.requestParams);
    }

    /** Forgets the result of the last request and drops idle connections. */
    public synchronized void reset() {
        setLastError(null);
        setStatusCode(0);
        getConnectionManager().closeExpiredConnections();
    }

    public synchronized String getServerAddress() {
        return config.getAddress();
    }

    public int getDeviceType() {
        return config.getFlavor();
    }

    public int getStatusCode2() {
        return getStatusCode();
    }

    public String getStatusDescription() {
        return config.getName() + " status " + getStatusCode();
    }

    public String getLastErrorText() {
        String msg = getLastErrorMessage();
        return msg != null ? msg : "";
    }

    public Exception getError() {
        return getLastError();
    }

    public void setError(Exception e) {
        setLastError(e);
    }

    protected static synchronized void setAuthToken(AuthType type, String credentials) {
        if (type == null && credentials == null) {
            basicAuth = null;
        } else {
            setBasicAuth(type, credentials);
        }
    }

    /** The token to sign with when no request-specific one is given: the user's, else the login. */
    public static synchronized String getDefaultToken() {
        return getRpcToken() != null ? getRpcToken() : getBasicAuth();
    }

    /** A fresh id for a dispatcher session. */
    public static String newSessionId() {
        return UUID.randomUUID().toString();
    }

    public static Date getServerDate() {
        return currentServerDate();
    }

    public static void syncServerTime(HttpResponse response) {
        syncServerDate(response);
    }

    public void setTimeouts(int timeoutMs) {
        setTimeout(timeoutMs);
    }

    public String executeToString(HttpUriRequest request, HttpContext context, String token, boolean syncDate) {
        return executeForString(request, context, token, syncDate);
    }
}
