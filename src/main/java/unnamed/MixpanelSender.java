/*
 * Sends a message to the Mixpanel service. sendMessage Base64-encodes the message into one "data"
 * form field and posts it to the primary host plus the endpoint. It posts once more to the
 * fallback host only when the first post failed in a recoverable way and a fallback host is set.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// Posts encoded messages to the Mixpanel servers, retrying on the fallback
// host after a recoverable failure.
class MixpanelSender {
	private final String primaryUrl;
	private final String fallbackUrl;

	public MixpanelSender(String primaryHost, String fallbackHost) {
		this.primaryUrl =  primaryHost;
		this.fallbackUrl = fallbackHost;
	}

	/**
	 * Makes one POST with a new HTTP client and maps the outcome. A body of exactly "1\n" is
	 * SUCCEEDED. Any other body, no body, or an OutOfMemoryError is FAILED_UNRECOVERABLE. An
	 * IOException is FAILED_RECOVERABLE.
	 */
	private OperationResult postToUrl(String url, List<NameValuePair> nvps) {
		OperationResult status = OperationResult.FAILED_UNRECOVERABLE;
		HttpClient mixpanelService = new DefaultHttpClient();
		HttpPost mixpanelRequest = new HttpPost(url);
		try {
			// UnsupportedEncodingException from the form entity is an IOException, so it also
			// counts as recoverable.
			mixpanelRequest.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse response = mixpanelService.execute(mixpanelRequest);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String result = StreamUtils.readString(entity.getContent());
				if (result.equals("1\n")) {
					status = OperationResult.SUCCEEDED;
				} else {
					status = OperationResult.FAILED_UNRECOVERABLE;
				}
			}
		} catch (IOException e) {
			Log.i("MixpanelAPI", "Cannot post message to Mixpanel Servers (May Retry)", e);
			status = OperationResult.FAILED_RECOVERABLE;
		} catch (java.lang.OutOfMemoryError e) {
			Log.e("MixpanelAPI", "Cannot post message to Mixpanel Servers, will not retry.", e);
			status = OperationResult.FAILED_UNRECOVERABLE;
		} finally {
			// Shuts down the client's connections whatever the outcome, since each call builds its
			// own client.
			mixpanelService.getConnectionManager().shutdown();
		}
		return status;
	}

	public OperationResult sendMessage(String message, String endpoint) {
		final String encodedMessage = Base64Utils.encode(message);
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
		nvps.add(new BasicNameValuePair("data", encodedMessage));

		OperationResult resultCode = postToUrl(primaryUrl + endpoint, nvps);
		// For example, a network error on the primary host with a fallback host set gives a second
		// post; a "0" reply does not, because it is unrecoverable.
		if (resultCode == OperationResult.FAILED_RECOVERABLE && fallbackUrl != null) {
			resultCode = postToUrl(fallbackUrl + endpoint, nvps);
		}

		return resultCode;
	}
}
