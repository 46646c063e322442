/*
 * Deletes the signed-in user's cloud account on a background thread. doInBackground stores a
 * "deleting" flag in AppSettings, sends an authenticated DELETE to the server's users/me path and
 * resets the local cloud device only if the server accepted it. It then clears the flag whether or
 * not the request worked. onPostExecute runs afterwards on the main thread and tells the listener,
 * but only when the task was neither cancelled nor failed. Other code can call isDeletingAccount
 * to check whether a deletion is under way.
 */
package com.altarel.IMP.ui.viewcontroller.settings;

import android.os.AsyncTask;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class DeleteAccountAsyncTask extends AsyncTask<Object, Void, Void> {
    /**
     * Cleared after the first notification, so the listener is called at most once per task.
     */
    private DeleteCompleteListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the second only after
     * the first has returned.
     */
    private boolean failed;
    public DeleteAccountAsyncTask(DeleteCompleteListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        // The flag is set before any network work and cleared below on both outcomes, because the
        // catch block absorbs any Exception.
        setDeletingFlag(true);
        try {
            String host = CloudEnvironment.getInstance().getServerUrl() + "/v1";
            CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDevice(8);
            // With no user, the token is the empty string and the request is still sent, with a
            // bare "RPCToken " header value.
            String token = (device.getUser() != null) ? device.getUser().getAccessToken():"";
            deleteUserFromServer(host, token);
            // Skipped when the request fails, because deleteUserFromServer throws in that case.
            device.reset();
        } catch (Exception ex) {
            failed = true;
            ex.printStackTrace();
        }
        setDeletingFlag(false);

        return null;
    }

    /**
     * Both accessors are static synchronized on the class, so reading and writing the shared flag
     * never interleave across tasks.
     */
    public static synchronized boolean isDeletingAccount() {
        return AppSettings.getBoolean("is.deleting.account.prefs", false);
    }

    private static synchronized void setDeletingFlag(boolean flag) {
        AppSettings.putBoolean("is.deleting.account.prefs", flag);
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        if (isCancelled() || failed) {
            return;
        }
        if (listener != null) {
            listener.onDeleteComplete();
            listener = null;
        }
    }


    public interface DeleteCompleteListener {
        void onDeleteComplete();
    }

    /**
     * Appends "/users/me" to the endpoint. For a server URL S, doInBackground passes S + "/v1", so
     * the request goes to S/v1/users/me.
     */
    public void deleteUserFromServer(String endpoint, String accessToken) {
        UrlBuilder builder = new UrlBuilder(endpoint);
        builder.appendPath("/users/me");
        HttpURLConnection urlConnection = null;
        final URL url = builder.build();
        Logger.info("RP-Cloud", "Delete user url = " + url.toString());
        Map<String, String> headers = new HashMap<String, String>();
        // The first four slots describe the request (method, host, path, query). The array is then
        // passed to both HttpClientBase calls, and addAuthHeaders is handed the headers map to
        // fill.
        String[] commonAuth = new String[8];
        commonAuth[0] = "DELETE";
        commonAuth[1] = url.getHost();
        commonAuth[2] = url.getPath();
        commonAuth[3] = url.getQuery();
        HttpClientBase.addCommonAuthParams(commonAuth, url.getHost());
        String authToken = "RPCToken " + accessToken;
        HttpClientBase.addAuthHeaders(commonAuth, headers, authToken);
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
                Logger.debug("RP-PushNotifications", "header: " + entry.getKey());
            }
            // getResponseCode is what sends the request. Only a 2xx response counts as completion.
            int responseCode = urlConnection.getResponseCode();
            Logger.info("RP-Cloud", "Response code = " + responseCode);
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("Unexpected response code " + responseCode);
            }
        } catch (Exception ex) {
            Logger.error("RP-Cloud", "Failed to delete user from server");
            // Every failure, including a non-2xx response, is rethrown, so doInBackground skips
            // device.reset() and marks the task failed.
            throw new RuntimeException("Failed to delete user from server", ex);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }



}
