package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * GET-style download that reads the whole response body and reports the result to the manager and
 * listener.
 */
public class DataDownloadTask extends DownloadTask {

    public DataDownloadTask() {
    }

    public DataDownloadTask(URL request, HashMap<String,String> headers) {
        setRequest(request);
        setRequestHeaders(headers);
    }


    @Override
    public void run() {

        HttpURLConnection urlConnection = null;

        AppLog.debug("RP-Transfer", prefixTag("DataDownload from " + request.toString()));

        // Set our filename to null, just in case of failure
        fileName = null;

        try {

            // Open our connection, and set the properties
            urlConnection = (HttpURLConnection) request.openConnection2();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setUseCaches(false);

            // Add remaining headers
            applyHeaders(requestHeaders, urlConnection);

            // Read our response stream
            try {
                // HttpURLConnection throws here for error statuses; the status is still read
                // below.
                InputStream stream = urlConnection.getInputStream();
                fileName = readStream(stream);
                AppLog.debug("RP-Transfer", prefixTag("DataDownload response = " + fileName));

            } catch (IOException e) {
                // Error statuses are reported below; failures on a successful status are rethrown.
                if (urlConnection.getResponseCode() <= 200) {
                    throw e;
                }
            }

            // Read the response code and headers
            errorCode = urlConnection.getResponseCode();
            String errorMessage = urlConnection.getResponseMessage();
            logResponseHeaders(urlConnection);
            // Falls back to 10 seconds when the header is absent or not an integer.
            int retryAt = urlConnection.getHeaderFieldInt("Retry-After", 10);
            setTimeoutSeconds(retryAt);
            captureDate(urlConnection);

            // The connection is closed here and again in finally.
            urlConnection.disconnect();

            // If error, send an error.
            if (errorCode > 200) {
                // Any status above 200, such as 201 or 304, is reported as a failure.
                AppLog.debug("RP-Transfer", prefixTag("DataDownload response code = " + errorCode));
                AppLog.debug("RP-Transfer", prefixTag("DataDownload response message = " + errorMessage));
                // The manager is told before the listener so it can start another queued task.
                manager.remove(this, false);
                if (listener != null) {
                    listener.onTransferError(this, null);
                }
                return;
            }


            // Send an update through our listener
            manager.remove(this, true);
            if (listener != null) {
                listener.onTransferStarted(this);
            }
        } catch (Exception E) {
            manager.remove(this, false);
            AppLog.warning("RP-Transfer", prefixTag("DataDownload error: "), E);
            if (listener != null) {
                listener.onTransferError(this, E);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

}
