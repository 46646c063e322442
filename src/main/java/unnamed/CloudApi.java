package unnamed;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Small helpers the cloud and device clients share: timeouts, reading a response into values,
 * and reading numbers from the server's JSON.
 */
public final class CloudApi {

    private CloudApi() {
    }

    /** The same limit for connecting and for each read. */
    public static void configureTimeouts(DefaultHttpClient client, int timeoutMs) {
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
    }

    /** How many times c occurs in s (0 for null). */
    public static int countChar(String s, char c) {
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sends the request and returns its body under "answer", its status under "status" and the
     * asked response headers under their names; null if the request fails.
     */
    public static HashMap<String, String> fetchResponseValues(DefaultHttpClient client, HttpUriRequest request,
            HttpContext context, String[] headerNames) {
        try {
            HttpResponse response = client.execute(request, context);
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("status", String.valueOf(response.getStatusLine().getStatusCode()));
            if (headerNames != null) {
                for (String name : headerNames) {
                    Header header = response.getFirstHeader(name);
                    if (header != null) {
                        values.put(name, header.getValue());
                    }
                }
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                values.put("answer", EntityUtils.toString(entity, "UTF-8"));
            }
            return values;
        } catch (Exception e) {
            AppLog.warn("RP-CloudDevice", "request failed: " + e.getMessage(), e);
            return null;
        }
    }

    /** The number under key, or 0 when it is missing or not a number. */
    public static long getLongOrDefault(JSONObject json, String key) {
        return json != null ? json.optLong(key, 0L) : 0L;
    }
}
