/*
 * Fetches the cloud's system policy on a new thread named "cloud-config" for each call. It turns
 * the request's non-null params into a query, sends an unsigned-session GET of /system/policy to
 * the API host, parses the answer as JSON and hands the result and any error to the request's
 * ConfigCallback, on that background thread.
 */
package com.altarel.IMP.device.cloud;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the cloud for the app's configuration (system policy) for this phone's network and partner,
 * before or without a signed-in session, and hands it to the request's ConfigCallback.
 */
public class CloudRequester {

    public void execute(final CloudRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExternalLinkRequest client = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);
                // Null values are skipped, so with no usable params the query stays a bare "?".
                StringBuilder query = new StringBuilder("?");
                for (Map.Entry<String, Object> e : request.params.entrySet()) {
                    if (e.getValue() != null) {
                        if (query.length() > 1) {
                            query.append('&');
                        }
                        try {
                            // Keys are lowercased and values URL-encoded, e.g. {"Carrier": "A B"}
                            // becomes "?carrier=A+B".
                            query.append(e.getKey().toLowerCase(java.util.Locale.US)).append('=')
                                    .append(java.net.URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                        } catch (java.io.UnsupportedEncodingException ex) {
                            // UTF-8 is always there
                        }
                    }
                }
                String answer = client.send("GET", "/system/policy", query.toString(), null, null);
                JSONObject configuration = null;
                Exception error = RequestQueue.errorOf(client);
                // Parsing happens only when a body arrived without a recorded error; a parse
                // failure becomes the error passed on, and both may be null when no body came
                // back.
                if (answer != null && error == null) {
                    try {
                        configuration = new JSONObject(answer);
                    } catch (JSONException e) {
                        error = e;
                    }
                }
                // A callback of any other type gets nothing, so the result is dropped.
                if (request.callback instanceof RequestQueue.ConfigCallback) {
                    ((RequestQueue.ConfigCallback) request.callback).onConfiguration(configuration, error);
                }
            }
        }, "cloud-config").start();
    }
}
