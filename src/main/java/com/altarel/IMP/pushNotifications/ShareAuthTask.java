/*
 * Asks the cloud API whether a share can be opened and turns the answer into a notification.
 * GcmWakefulService sets shareId and service, then calls doInBackground and onPostExecute
 * directly; responseCode and authResult carry the outcome from one to the other. Code 200 yields a
 * link to the share, while any other code, including 0 when no response arrived, falls back to the
 * share page.
 */
package com.altarel.IMP.pushNotifications;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class ShareAuthTask
        extends AsyncTask<Void, Void, Void> {
    String shareId;
    GcmWakefulService service;
    String authResult;
    int responseCode;

    @Override
    public Void doInBackground(Void... params) {
        // Builds <api endpoint>/v1/media_info/share/auth; the share id goes only to
        // getAuthorizationHeader, not into the URL.
        String endPointV1 = CloudEnvironment.getInstance().getApiEndpoint() + "/v1";
        UrlBuilder authUrlBuilder = new UrlBuilder(endPointV1);
        authUrlBuilder.appendPath("/media_info/share/auth");
        URL authUrl = authUrlBuilder.build();

        Logger.debug("RP-PushNotifications", "Auth url = " + authUrl.toString());

        String[] headerValues = new String[8];
        HashMap<String, String> authHeaders = new HashMap();

        // Slots 0 to 3 hold method, host, path and query; the remaining slots of the eight are
        // left to fillHeaderValuesWithDevice.
        headerValues[0] = "GET";
        headerValues[1] = authUrl.getHost();
        headerValues[2] = authUrl.getPath();
        headerValues[3] = authUrl.getQuery();

        HttpClientBase.fillHeaderValuesWithDevice(headerValues, authUrl.getHost());

        boolean retry = false;
        do {

            retry = false;

            // The authorization header is rebuilt on every pass of the retry loop.
            HttpClientBase.getAuthorizationHeader(headerValues, authHeaders, "Share " + shareId);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) authUrl.openConnection();
                conn.setRequestMethod("GET");
                for (Map.Entry entry : authHeaders.entrySet()) {
                    conn.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    Logger.debug("RP-PushNotifications", "header: " + ((String) entry.getKey()));
                }
                // A failure before this line leaves responseCode at its previous value, 0 on the
                // first attempt, which onPostExecute treats as not 200.
                responseCode = conn.getResponseCode();
                conn.getResponseMessage();
                // With a numeric Retry-After of at most 8, e.g. 3, the thread sleeps 3000 ms and
                // retries; a longer wait or a missing header ends the loop with responseCode 429,
                // and a non-numeric value throws into the outer catch.
                if (responseCode == 429) {
                    String waitTimeString = conn.getHeaderField("Retry-After");
                    if (waitTimeString != null) {
                        long waitTimeSec = Long.valueOf(waitTimeString).longValue();

                        if (waitTimeSec <= 8L) {
                            try {
                                Thread.sleep(waitTimeSec * 1000L);
                            } catch (InterruptedException ignored) {
                            } catch (Exception ex) {
                                retry = true;
                                continue;
                            }
                            // An interrupted sleep still leads to a retry.
                            retry = true;
                        }
                    }
                } else {
                    // Non-200 bodies come from the error stream, which may be null; readStream
                    // then returns null.
                    InputStream inputStream = responseCode == 200 ? conn.getInputStream()
                            : conn.getErrorStream();
                    authResult = service.readStream(inputStream);
                }
                conn.disconnect();

            } catch (Exception ex) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

        }
        while (retry);
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        Logger.debug("RP-PushNotifications", "auth result = " + authResult);

        if (responseCode != 200) {
            service.openSharePage(null, 4);
        } else {
            Intent intent = service.createHomeIntent();
            intent.setData(Uri.parse("rpcloud://cloud." + CloudEnvironment.getInstance().getDomain() + "/s/" + shareId));
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            service.showNotification(service.message, intent,
                    200000);
        }
    }
}
