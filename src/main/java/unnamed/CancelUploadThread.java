/*
 * Sends a single PUT on its own thread, started by BaseUploadTransfer.scheduleCancel, to the
 * upload's /media_files URL. The JSON body names the cancel reason and API stage. The thread
 * returns without a request when the upload has no uploadId or source, and lets owner.onExtraData
 * add headers. Any status other than 204 and any I/O error is only logged, never retried.
 */
package unnamed;

import com.altarel.util.URL;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

//
// Thread that sends a cancel request to the server for an upload.
//
class CancelUploadThread extends Thread {
    final BaseUploadTransfer owner;
    final int reason;

    CancelUploadThread(BaseUploadTransfer owner, int reason) {
        this.owner = owner;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (owner.getStatusDetail() == null || owner.sourceInfo == null) {
            return;  // nothing to cancel
        }

        URL transcodeUri = owner.buildUploadRequest();

        AppLog.debug("RP-Transfer", "cancel url: " + transcodeUri.toString()
            + " from " + Thread.currentThread().getName());

	HashMap<String, String> headers = new HashMap<String, String>();
	headers.put("Content-Type", "application/json; charset=utf-8");
	// Receives the method, URL and header map before the connection exists, so any headers it adds
	// are sent below.
	owner.onExtraData("PUT", transcodeUri, headers);

        String jsonString = owner.buildCancelJson(reason);

        AppLog.debug("RP-Transfer", "cancel: " + jsonString);

        byte[] jsonBytes = jsonString.getBytes();

	HttpURLConnection connection = null;
	try {
                connection = (HttpURLConnection) transcodeUri.openConnection2();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);

                // Fixed-length mode streams the body without buffering it, and the length matches
                // the bytes written below.
                connection.setFixedLengthStreamingMode(jsonBytes.length);
                connection.addRequestProperty("Content-Length",
                    Integer.toString(jsonBytes.length));
                for(Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }

                OutputStream output = connection.getOutputStream();
                output.write(jsonBytes);
                output.flush();

                int status = connection.getResponseCode();
                // Only 204 counts as accepted.
                if (status != 204) {
                    AppLog.error("RP-Transfer","Remote device refused the cancel request, code: " + status);
                }
	} catch(IOException e) {
		AppLog.warning("RP-Transfer","There was an error while canceling upload.", e);
	} finally {
		// Runs on every path, including after an I/O error.
		if (connection != null) {
		    connection.disconnect();
		}
	}
    }
}
