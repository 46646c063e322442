package com.altarel.IMP.device.pcmobile;

import com.altarel.IMP.http.HttpClient;
import com.altarel.IMP.http.HttpConnection;
import com.altarel.IMP.http.HttpErrorException;
import com.altarel.util.URL;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tries to see if the player is currently running on given IP and Port.
 * Caller supplies IP and Port by providing a base URL. If the device responds
 * to a ping, the ping request also includes optional status information that
 * will be available via subsequent getter methods.
 */
final class DevicePinger implements Closeable
{
    /**
     * Possible results of {@link #ping()} method
     */
    enum Status {
        /**
         * Device does not support discovery, or host is not on the network
         */
        REJECTED,
        /**
         * Device responded to status request
         */
        ACCEPTED,
        /**
         * Device did not respond to the status request on a timely manner 
         */
        TIMEDOUT
    }
    
    /**
     * per-library status information
     */
    final class LibraryInfo
    {
        /**
         * instance_id uniquely identifies a library instance.
         */
        String instanceId;
        
        /**
         * Base URL can be used to access services of this library 
         */
        String baseUrl;
        
        /**
         * A friendly name that can be displayed to the user
         */
        String instanceName;
    }
    
    /** status resource */
    private final URL baseUrl;
    
    /** status attribute */
    private String date = "";
    
    /** status attribute */
    private String version = "";
    
    /** status attribute */
    private String instanceName = "";

    /** status attribute */
    private final List<LibraryInfo> libraries;
    
    /**
     * Http client used to query status
     */
    private final HttpClient httpClient;
    
    /** Retry timeouts, in ms. */
    private static final int[] retryTimeouts = {3000, 6000, 8000};
    
    /**
     * Creates a pinger for the status resource of the given device.
     * @param url the IP and Port of the device in the form of base URL 
     * (e.g. http://192.168.0.1:8200). The ping request is sent to this base URL.
     */
    public DevicePinger(final URL url) {
        this.baseUrl = url.appendPath("/status");
        this.libraries = new ArrayList<LibraryInfo>();
        this.httpClient = new HttpClient();
    }
    
    @Override
    public void close() {
        // Releases the client shared by all retry attempts and by getLatency().
        this.httpClient.close();
    }

    /**
     * ping response header "date"
     * @return timestamp of the response as reported by the server
     */
    public String getDate() {
        return this.date;
    }

    /** 
     * ping response body "libraries"
     * @return information about libraries served by the host of this ping
     */
    public List<LibraryInfo> getLibraries() {
        return this.libraries;
    }
    
    /**
     * ping response body "instance_name"
     * @return a friendly name that can be displayed to the user.
     */
    public String getInstanceName() {
        return this.instanceName;
    }
    
    /**
     * @return the latency, in milliseconds, as reported by the http client
     *          used to ping the device.
     */
    public long getLatency() {
        return this.httpClient.getLatency();
    }

    /**
     * ping response body "version"
     * @return the version of the player software running on the device
     */
    public String getVersion() {
        return this.version;
    }
    
    /**
     * Pings the device that was attached to the object on construction. 
     * @return one of the following results:
     * <p>
     *     REJECTED: The request failed for a reason other than a timeout. <br>
     * <p>
     *     ACCEPTED: Accepted request. <br>
     *     Results of {@link #getDate()}, {@link #getVersion()}, 
     *     {@link #getInstanceName()} and {@link #getLibraries()} are valid
     *     in this case. <br>
     * <p>
     *     TIMEDOUT: Request timed out with every retry timeout. <br>
     */
    public Status ping() {
        // Retry with increasing timeouts.
        for (int timeout : retryTimeouts) {
            // Only a SocketTimeoutException moves on to the next, longer timeout (3000, then 6000,
            // then 8000 ms).
            try {
                this.requestStatus(timeout);
                return Status.ACCEPTED;
            }
            catch (final SocketTimeoutException e) {
                continue;
            }
            catch (final Exception e) {
                // Any other failure ends the ping at once, with no further retries. This covers a
                // non-200 code, unreadable JSON and a missing instance_id.
                return Status.REJECTED;
            }
        }
        
        // Reached only when every entry in retryTimeouts ended in a socket timeout.
        return Status.TIMEDOUT;
    }
    
    // Helper function to perform request with a known time-out
    private void requestStatus(int timeout) throws Exception
    {
        int count = 0;
        JSONArray array;
        JSONObject json;
        
        HttpConnection connection = null;
        try {
            connection = this.httpClient.openConnection(this.baseUrl);
            // The same value bounds both connecting and waiting for data, so one attempt can take
            // up to about twice the timeout.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Asks the server to close the socket after replying; the finally block disconnects on
            // the client side in every case.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // A redirect is not followed; its non-200 code raises HttpErrorException, and ping()
            // turns that into REJECTED.
            connection.setFollowRedirects(false);
            connection.setUseCaches(false);
            connection.connect();
            int code = connection.getResponseCode();

            // Recorded before the status code is checked, so getDate() reflects the last response
            // even when it was rejected.
            this.date = connection.getHeaderField("Date");
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpErrorException(code, connection.getResponseMessage());
            }
            
            json = connection.getJsonObject();
            // The value is discarded; the call only enforces that instance_id is present.
            // getString throws when the key is absent, and ping() reports that as REJECTED.
            json.getString("instance_id");
            this.version = json.optString("version", "");
            this.instanceName = json.optString("instance_name", "");
            // libraries is optional: when it is absent or not an array, optJSONArray yields null,
            // count stays 0 and no entries are read.
            array = json.optJSONArray("libraries");

            if (array != null) {
                count = array.length();
            }
            this.libraries.clear();
            
            for (int i = 0; i < count; ++i) {
                json = array.getJSONObject(i);
                final LibraryInfo library = new LibraryInfo();
                // instance_id and base_url are required for each entry, while instance_name falls
                // back to "".
                library.instanceId = json.getString("instance_id");
                library.instanceName = json.optString("instance_name", "");
                library.baseUrl = json.getString("base_url");
                this.libraries.add(library);
            }
        }
        finally {
            // connection is still null if openConnection threw, so only an opened connection is
            // disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
