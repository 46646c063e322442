/*
 * Sends one GET request to a fixed measurement URL on a background thread, with two query values
 * taken from the task arguments. doInBackground builds the URL and passes it to sendTuneRequest,
 * which logs the response code; failures are only logged, and the task returns no result.
 */
package com.altarel.realtimes.internal;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InvokeTuneUrlTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        // Expects at least two arguments, publisher then placement; this indexing sits outside the
        // try, so a shorter array throws out of the task.
        String myPublisher = params[0];
        String myPlacement = params[1];
        String tuneTriggerUrl = String.format("https://PUBLISHER_ID.measurementapi.com/serve?" +
                "action=click&publisher_id=PUBLISHER_ID&site_id=SITE_ID" +
                "&my_publisher=%1$s&my_placement=%2$s&response_format=json", myPublisher, myPlacement);
        try {
            sendTuneRequest(new URL(tuneTriggerUrl));
        } catch (Exception e) {
            Log.w(InvokeTuneUrlTask.class.getSimpleName(), "Tune triggering aborted: " + e.getMessage());
        }
        return null;
    }

    private void sendTuneRequest(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            Log.d(this.getClass().getSimpleName(), "Tune url triggered: " + url + " Response code: " +
                    responseCode);
        } catch (IOException e) {
            Log.w(this.getClass().getSimpleName(), "Tune triggering aborted: " + e.getMessage());
        } finally {
            // Disconnect runs in finally so the connection is released after success and after an
            // IOException alike.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ignore) {}
        }
    }

}
