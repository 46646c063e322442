/*
 * Sends share requests for media: authenticating a share link, fetching a recipient's share URL,
 * and adding or removing share recipients or a whole share. Each public method first writes the
 * method and path into the inherited requestParams array. It then builds the full URL from
 * config.getAddress plus that path, sets JSON and auth headers, and executes through the parent
 * client. Failures are recorded through setLastError and setStatusCode rather than thrown, and the
 * parse helpers record accepted 2xx codes as 200. Because requestParams is instance state
 * rewritten for each request, its prepare step must come right before the header and execute steps
 * of the same request.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlSharer extends CloudClient {

	public UrlSharer(ServerObject server) {
		super(server);

	}

	public UrlSharer(String hostname, String hostpath, int portnum) {
		super(hostname, hostpath, portnum);

	}

	/**
	 * Accepts 200 or 201, records either as 200, and parses the body into a MediaItem using a
	 * CloudMediaParser bound to the given device. Any other status records the code and an error
	 * and returns null. Parse, IO and JSON errors are stored and also give null.
	 */
	private MediaItem parseMediaItemResponse(HttpResponse res,
			CloudDevice device) {

		MediaItem item = null;
		try {
			int rc = res.getStatusLine().getStatusCode();

			if (rc == 201 || rc == 200) {
				setStatusCode(HttpURLConnection.HTTP_OK);
				String strResult = EntityUtils.toString(res.getEntity(),
						HTTP.UTF_8);

				JSONObject ja = new JSONObject(strResult);
				CloudMediaParser parser = new CloudMediaParser(device);
				item = parser.parseItem(ja, device.getDeviceId(), false);
			} else {
				setStatusCode(rc);
				setLastError(new Exception(
						"Auth link failed with status code: " + rc));
			}

		} catch (ParseException e) {
			setLastError(e);
			e.printStackTrace();
		} catch (IOException e) {
			setLastError(e);
			e.printStackTrace();
		} catch (JSONException e) {
			setLastError(e);
			e.printStackTrace();
		}

		return item;

	}

	/**
	 * Points requestParams at media_info/<deviceId>/share, adding /recipients when bEmailNotif is
	 * true, and builds {"recipients": [...], "note": message}. For example, with path /api, id 42
	 * and bEmailNotif true, the path becomes /api/media_info/42/share/recipients. Returns null,
	 * with the error recorded, when no account qualifies or building fails; requestParams is
	 * changed even then.
	 */
	private JSONObject buildPartialShareRequest(String method,
			boolean bEmailNotif, String deviceId,
			List<AccountIdentity> accountsArray, String message) {
		JSONObject req = null;
		prepareShareUrl(method, deviceId);

		if (bEmailNotif) {
			this.requestParams[2] = this.requestParams[2] + "/"
					+ "recipients";
		}

		try {
			JSONArray receivers = new JSONArray();
			int recipientCount = 0;
			Iterator<AccountIdentity> iterator = accountsArray.iterator();
			while (iterator.hasNext()) {
				AccountIdentity account = iterator.next();
				// Accounts with a negative type or a null id are skipped. For types 1, -1 and 0
				// with ids "a", "b" and null, only the first is sent and recipientCount is 1.
				if ((account.getType().intValue()) >= 0
						&& account.getId() != null) {
					receivers.put(account.toJson());
					recipientCount++;
				}
			}

			if (recipientCount > 0) {
				req = new JSONObject();
				req.put("recipients", receivers);

				// With org.json, putting a null value removes the key, so a null message leaves
				// "note" out of the request.
				req.put("note", message);
			} else {
				AppLog.error("RP-URLSharer",
						"preparePartialShareRequest ERROR : no valid recipient found for sharing");
				setLastError(new Exception(
						"no valid recipient found for sharing"));
			}
		} catch (JSONException e) {
			AppLog.error("RP-URLSharer", "preparePartialShareRequest JSONException "
					+ e.getMessage());
			setLastError(e);
		} catch (Exception e) {
			// A null account list, or an account whose getType returns null, ends here through a
			// runtime exception, giving a null result.
			AppLog.error("RP-URLSharer", "preparePartialShareRequest Login Exception "
					+ e.getMessage());
			setLastError(e);
		}

		return req;
	}

	/**
	 * Sets the JSON content headers, the fixed User-Agent and auth headers built from getRpcToken.
	 * requestParams must already describe this request.
	 */
	private void applyJsonHeaders(HttpRequestBase oRequest) {
		oRequest.setHeader("User-Agent", "com.altaver.android_PostJson2");
		oRequest.setHeader("Accept", "application/json");
		oRequest.setHeader("Content-Type", "application/json; charset=utf-8");
		addAuthHeaders(requestParams, oRequest, getRpcToken(), null);
	}

	/**
	 * Sets the same JSON headers but uses a caller-supplied authorisation value and sets no
	 * User-Agent.
	 */
	private void applyJsonHeadersWithAuth(HttpRequestBase oRequest, String auth) {
		oRequest.setHeader("Accept", "application/json");
		oRequest.setHeader("Content-Type", "application/json; charset=utf-8");
		addAuthHeaders(requestParams, oRequest, auth, null);
	}

	/**
	 * Treats 200 through 206 as success and records 200. For example, 204 becomes 200, while 207
	 * or 404 records the raw code and an error. The body is read in both cases and returned, or
	 * null if reading fails.
	 */
	private String readResponseBody(HttpResponse oResponse) {

		String strResult = null;
		try {
			int rc = oResponse.getStatusLine().getStatusCode();

			if (rc >= HttpURLConnection.HTTP_OK && rc < 207) {
				setStatusCode(HttpURLConnection.HTTP_OK);
			} else {
				setLastError(new Exception("Request failed with status code "
						+ oResponse.getStatusLine()));
				setStatusCode(rc);
			}

			strResult = EntityUtils.toString(oResponse.getEntity(), HTTP.UTF_8);

		} catch (ParseException e) {
			setLastError(e);
			e.printStackTrace();
		} catch (IOException e) {
			setLastError(e);
			e.printStackTrace();
		}

		return strResult;
	}

	/**
	 * Writes the method, the path <config path>/media_info/<remoteUrl>/share and an empty slot 3
	 * into requestParams. remoteUrl is inserted as given, without encoding.
	 */
	private void prepareShareUrl(String method, String remoteUrl) {
		this.requestParams[0] = method;

		this.requestParams[2] = this.config.getPath();
		this.requestParams[2] = this.requestParams[2] + "/" + "media_info";

		this.requestParams[2] = this.requestParams[2] + "/"
				+ remoteUrl + "/" + "share";

		this.requestParams[3] = "";
	}

	/**
	 * Used for the bodiless DELETE, so only the User-Agent and auth headers are set, with no
	 * content type.
	 */
	private void applyUserAgent(HttpRequestBase oRequest) {
		oRequest.setHeader("User-Agent", "com.altaver.android_PostJson2");
		addAuthHeaders(requestParams, oRequest, getRpcToken(), null);
	}

	/**
	 * Returns the "id" field of a 200 or 201 reply. getString throws when the field is missing,
	 * which is caught and gives null with the error recorded.
	 */
	private String parseShareId(HttpResponse res) {
		String shareId = null;
		try {
			int rc = res.getStatusLine().getStatusCode();

			if ((rc == HttpURLConnection.HTTP_CREATED)
					|| (rc == HttpURLConnection.HTTP_OK)) {
				setStatusCode(HttpURLConnection.HTTP_OK);
				String strResult = EntityUtils.toString(res.getEntity(),
						HTTP.UTF_8);

				JSONObject ja = new JSONObject(strResult);
				shareId = ja.getString("id");
			} else {
				setStatusCode(rc);
				setLastError(new Exception(
						"Auth link failed with status code: " + rc));
			}

		} catch (ParseException e) {
			setLastError(e);
			e.printStackTrace();
		} catch (IOException e) {
			setLastError(e);
			e.printStackTrace();
		} catch (JSONException e) {
			setLastError(e);
			e.printStackTrace();
		}

		return shareId;
	}

	/**
	 * Builds the path <config path>/media_info/share/auth, which contains no media id, and records
	 * the method.
	 */
	private void prepareAuthUrl(String method) {
		this.requestParams[0] = method;
		this.requestParams[2] = this.config.getPath();
		this.requestParams[2] = this.requestParams[2] + "/" + "media_info";
		this.requestParams[2] = this.requestParams[2] + "/" + "share";
		this.requestParams[2] = this.requestParams[2] + "/" + "auth";
	}

	/**
	 * Returns a MediaItem when asMediaItem is true and otherwise the share id String, so callers
	 * must cast according to that flag; returns null on any failure. The credential is sent as the
	 * auth value "Share " followed by authKey's file name, not the RPC token.
	 */
	public Object authShareLink(URL authKey, CloudDevice device, boolean asMediaItem) {
		Object data = null;
		prepareAuthUrl("GET");

		// The URL is taken from requestParams[2] as set by prepareAuthUrl, so those two steps must
		// stay in this order.
		String url = this.config.getAddress() + this.requestParams[2];
		HttpGet oRequest = new HttpGet(url);
		applyJsonHeadersWithAuth(oRequest, "Share " + authKey.getFileName());

		try {

			HttpResponse res = super.execute(oRequest);

			if (asMediaItem) {
				data = parseMediaItemResponse(res, device);
			} else {
				data = parseShareId(res);
			}

		} catch (UnsupportedEncodingException e) {
			AppLog.error("RP-URLSharer", "authShareLink UnsupportedEncodingException "
					+ e.getMessage());
			setLastError(e);
		} catch (SocketTimeoutException e) {
			AppLog.error("RP-URLSharer", "authShareLink SocketTimeoutException "
					+ e.getMessage());
			setLastError(e);
		} catch (ClientProtocolException e) {
			AppLog.error("RP-URLSharer", "authShareLink ClientProtocolException "
					+ e.getMessage());
			setLastError(e);
		} catch (IOException e) {
			AppLog.error("RP-URLSharer", "authShareLink Login IOException "
					+ e.getMessage());
			setLastError(e);
		} catch (Exception e) {
			AppLog.error("RP-URLSharer", "authShareLink Login Exception "
					+ e.getMessage());
			setLastError(e);
		}

		return data;

	}

	/**
	 * Asks the server for the share URL of one recipient. sharePath must hold "recipientType" and
	 * "recipientId": media m1, type 2 and id u9 give
	 * <path>/media_info/m1/share/recipients/2/u9/url. A missing key is concatenated as the text
	 * null.
	 */
	public String fetchShareLink(String mediaId,
			HashMap<String, String> sharePath, HttpContext context, String token) {
		String shareUrl = null;

		// Clearing the last error first means any error seen after the call belongs to this call.
		setLastError((Exception) null);
		String address = this.config.getAddress();
		this.requestParams[0] = "GET";
		this.requestParams[2] = this.config.getPath();

		this.requestParams[2] = this.requestParams[2] + "/" + "media_info";
		this.requestParams[2] = this.requestParams[2] + "/" + mediaId + "/"
				+ "share/recipients" + "/" + sharePath.get("recipientType")
				+ "/" + sharePath.get("recipientId") + "/" + "url";

		this.requestParams[3] = "";

		String url = address + this.requestParams[2];

		HttpGet oRequest = new HttpGet(url);

		applyJsonHeaders(oRequest);

		// The request is sent through executeToString with the caller's context and token, while
		// the headers above used getRpcToken.
		String jsonLinkAnswer = executeToString(oRequest, context, token, true);
		if (jsonLinkAnswer != null) {
			try {
				// Only a body starting with "{" is parsed. Any other answer simply leaves shareUrl
				// null.
				if (jsonLinkAnswer.startsWith("{")) {
					JSONObject ja = new JSONObject(jsonLinkAnswer);
					if (ja.has("url")) {
						shareUrl = ja.getString("url");
					}
				}
			} catch (JSONException e) {
				setLastError(e);
			}
		}

		// Every failure path ends here, so a JSONException recorded above is replaced by this more
		// general error, which includes the raw answer.
		if (shareUrl == null) {
			AppLog.error("RP-Share", "Couldn't get share link: " + jsonLinkAnswer);
			setLastError(new Exception("Couldn't get shareLink! "
					+ jsonLinkAnswer));
		}

		return shareUrl;
	}

	/**
	 * operation selects the action. 200 and 201 POST the recipient list to .../share/recipients,
	 * 202 deletes the whole share, and 203 sends a DELETE with the recipient list as its body.
	 * Returns the raw response, or null when nothing was sent or execution threw; outcome details
	 * are in the status code and last error.
	 */
	public HttpResponse addAShare(String a_szDeviceId,
			List<AccountIdentity> a_cloudTo, String a_szMessageToBeSent,
			int operation) {

		HttpResponse oResponse = null;

		// -1 remains the status code unless a branch below records one; the 202 and 203 branches
		// do not set it in this method.
		setStatusCode(-1);

		JSONObject objectToSend = null;

		switch (operation) {
		case 200:
			objectToSend = buildPartialShareRequest("POST", true, a_szDeviceId,
					a_cloudTo, a_szMessageToBeSent);
			break;

		case 201:
			objectToSend = buildPartialShareRequest("POST", true, a_szDeviceId,
					a_cloudTo, a_szMessageToBeSent);
			break;

		case 202:
			prepareShareUrl("DELETE", a_szDeviceId);
			break;

		case 203:
			objectToSend = buildPartialShareRequest("DELETE", true,
					a_szDeviceId, a_cloudTo, a_szMessageToBeSent);
			break;
		}

		// A built body is required, so a POST with no valid recipients falls to the final else,
		// and that error replaces the "no valid recipient" one.
		if ((operation == 200
				|| operation == 201)
				&& objectToSend != null) {

			String address = this.config.getAddress();
			String url = address + this.requestParams[2];
			HttpPost oRequest = new HttpPost(url);
			try {
				applyJsonHeaders(oRequest);

				if (objectToSend != null) {
					oRequest.setEntity(new StringEntity(objectToSend
							.toString(), "UTF-8"));
				}

				oResponse = super.execute(oRequest);

				// Only readResponseBody's status and error bookkeeping is used here; the body text
				// is dropped. The response is returned to the caller after its entity has already
				// been read.
				readResponseBody(oResponse);

			} catch (UnsupportedEncodingException e) {
				AppLog.error("RP-URLSharer", "AddAShare UnsupportedEncodingException "
						+ e.getMessage());
				setLastError(e);
			} catch (SocketTimeoutException e) {
				AppLog.error("RP-URLSharer", "AddAShare SocketTimeoutException "
						+ e.getMessage());
				setLastError(e);
			} catch (ClientProtocolException e) {
				AppLog.error("RP-URLSharer", "AddAShare ClientProtocolException "
						+ e.getMessage());
				setLastError(e);
			} catch (IOException e) {
				AppLog.error("RP-URLSharer", "AddAShare Login IOException "
						+ e.getMessage());
				setLastError(e);
			} catch (Exception e) {
				AppLog.error("RP-URLSharer", "AddAShare Login Exception "
						+ e.getMessage());
				setLastError(e);
			}

		} else if (operation == 202) {
			// delete the whole share, without a recipient list
			String address = this.config.getAddress();
			String url = address + this.requestParams[2];
			HttpDelete oRequest = new HttpDelete(url);

			try {
				applyUserAgent(oRequest);

				oResponse = super.execute(oRequest);

				int rc = oResponse.getStatusLine().getStatusCode();

				// For this delete only 204 counts as success; even 200 is recorded as an error.
				if (rc != HttpURLConnection.HTTP_NO_CONTENT) {
					setLastError(new Exception("Request failed with status code: "
							+ rc));
				}
			} catch (UnsupportedEncodingException e) {
				AppLog.error("RP-URLSharer", "AddAShare UnsupportedEncodingException "
						+ e.getMessage());
				setLastError(e);
			} catch (SocketTimeoutException e) {
				AppLog.error("RP-URLSharer", "AddAShare SocketTimeoutException "
						+ e.getMessage());
				setLastError(e);
			} catch (ClientProtocolException e) {
				AppLog.error("RP-URLSharer", "AddAShare ClientProtocolException "
						+ e.getMessage());
				setLastError(e);
			} catch (IOException e) {
				AppLog.error("RP-URLSharer", "AddAShare Login IOException "
						+ e.getMessage());
				setLastError(e);
			} catch (Exception e) {
				AppLog.error("RP-URLSharer", "AddAShare Login Exception "
						+ e.getMessage());
				setLastError(e);
			}

		} else if (operation == 203 && objectToSend != null) {
			String address = this.config.getAddress();
			String url = address + this.requestParams[2];
			// HttpDelete cannot carry an entity, so this subclass is used to send the recipient
			// list in the DELETE body.
			DeleteRequestWithBody oRequest = new DeleteRequestWithBody(url);

			try {
				oRequest.setHeader("User-Agent",
						"com.altaver.android_PostJson2");
				oRequest.setHeader("Content-Type",
						"application/json; charset=utf-8");
				addAuthHeaders(requestParams, oRequest, getRpcToken(), null);

				if (objectToSend != null) {
					oRequest.setEntity(new StringEntity(objectToSend
							.toString(), "UTF-8"));
				}

				oResponse = super.execute(oRequest);

			} catch (Exception e) {
				AppLog.error("RP-URLSharer", e.getMessage());
				setLastError(e);
			}

		} else {

			// Reached for an unknown operation code, or when 200, 201 or 203 could not build a
			// body.
			setLastError(new Exception(
					"Operation that includes HtppClientURLSharer failed!"));
		}

		return oResponse;
	}

}
