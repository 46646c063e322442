/*
 * Extends the Apache HTTP client to send signed requests to a cloud service and to keep each
 * call's status code and last error. The config flavor picks one of two signing schemes. One is an
 * HMAC-SHA256 signature over a seven-slot parameter array plus an Authorization token. The other
 * is a SHA-1 token built from device time, server id, URL and user id. A static clock, set from
 * the Date header of pings and some responses, lets signatures carry server time, and
 * executeByType turns exceptions into status codes and errors that callers read after a null
 * response.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Base64;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class CloudDeviceClient extends DefaultHttpClient {

	/**
	 * Cleared at the start of each executeByType call, so it only describes the most recent
	 * request.
	 */
	private Exception lastError = null;
	/**
	 * Seven slots used by the signers: 1 device id, 2 URL path, 3 query string, 4 formatted date,
	 * 5 client id, 6 lowercased authorization line.
	 */
	protected String[] requestParams = null;
	protected ConnectionConfig config;
	public static int requestCount = 0;

	/**
	 * Holds either an HTTP status or one of the internal codes set on failure (1, 4, -1 or the
	 * 78000xx values).
	 */
	private int statusCode;
	private String loginMessage;

	// RPC auth token
	static String rpcToken;
	// basic AUTH
	static String basicAuth;
	// shared cache path
	public static String cachePath = "/data/data/com.altarel.IMP/cache";

	/**
	 * A null or empty userpass keeps the previous value, and a null type falls back to the Basic
	 * prefix.
	 */
	protected static synchronized void setBasicAuth(AuthType type, String userpass) {
		// for basic auth
		if (userpass != null && !userpass.isEmpty()) {
			if (type != null && type.equals(AuthType.EXTAUTH)) {
				basicAuth = "EXTAUTH " + userpass;
			} else {
				basicAuth = "Basic " + userpass;
			}
		}
	}

	/**
	 * An empty or null token clears the stored value to null rather than keeping the old one.
	 */
	protected static synchronized void setRpcToken(String token) {
		// for rpc auth
		if (token != null && !token.isEmpty()) {
			rpcToken = "RPCToken " + token;
		} else {
			rpcToken = null;
		}
	}

	public static synchronized String getRpcToken() {
		return rpcToken;
	}

	public static synchronized String getBasicAuth() {
		return basicAuth;
	}

	/**
	 * Returns null when the MAC cannot be built, after logging which step failed.
	 */
	public static String hmacSha256Hex(String header, String secret) {
		String sha256Hex = null;
		try {
			// create a binary message digest using the HMAC SHA256 algorithm
			Key secretKey = new SecretKeySpec(secret.getBytes("UTF-8"),
					"HmacSHA256");
			Mac mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);
			byte[] digest = mac.doFinal(header.getBytes("UTF-8"));
			sha256Hex = toHex(digest);
		} catch (NoSuchAlgorithmException e) {
			AppLog.error("RP-CloudDevice",
					"error building signature, no such algorithm in device ");
		} catch (InvalidKeyException e) {
			AppLog.error("RP-CloudDevice",
					"error building signature, invalid key ");
		} catch (IllegalStateException e) {
			AppLog.error("RP-CloudDevice",
					"error building signature, unexpected type 1 ");
		} catch (UnsupportedEncodingException e) {
			AppLog.error("RP-CloudDevice",
					"error building signature, unexpected type 2 ");
		}

		return sha256Hex;
	}

	/**
	 * Masking with 0xff keeps negative bytes to two digits, so (byte) -1 becomes "ff" rather than
	 * a sign-extended value.
	 */
	public static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The date written to slot 4 is both signed and sent as the Date header, so the server can
	 * rebuild the same text. The hex MAC is turned back into bytes before Base64, so the header
	 * carries the raw 32-byte digest. Returns -1 and sets no headers when the authorization is
	 * empty, otherwise 0.
	 */
	public static synchronized int signRpcRequest(String[] requestParams,
			HttpRequestBase request, String authorizationParam) {
		if (authorizationParam != null && !authorizationParam.isEmpty()) {
			// The signed text uses the lowercased token, while the Authorization header below
			// keeps its original case.
			requestParams[6] = "authorization:" + authorizationParam.toLowerCase();
			requestParams[4] = RpcHeaders.formatDate(currentServerDate());
			String headerText = RpcHeaders
					.buildHeaderText(requestParams);
			String sha256Hex = hmacSha256Hex(headerText, RpcHeaders.getSecret());
			byte[] bytes = hexToBytes(sha256Hex);
			String encodedSecret = Base64.encodeToString(bytes, Base64.NO_WRAP);
			request.setHeader("X-RPC-AUTHORIZATION", RpcHeaders.getClientId()
					+ ":" + encodedSecret);
			request.setHeader("Authorization", authorizationParam);
		} else {
			return -1;
		}

		// date header
		request.setHeader("Date", requestParams[4]);

		return 0;
	}

	/**
	 * Flavor 8 signs with the RPC scheme and the given token, and any other flavor signs with the
	 * device scheme using curDevName as server id. Flavor 16 also adds device id and hub port
	 * headers, and every path adds the client version header. Returns the signer's result: 0 on
	 * success, -1 on failure.
	 */
	public synchronized int addAuthHeaders(String[] params, HttpRequestBase req,
			String specificToken, String curDevName) {
		int retVal = +1;
		if (this.config.getFlavor() == 8) {
			retVal = signRpcRequest(params, req, specificToken);
		} else {
			retVal = signDeviceRequest(params, req, curDevName);
		}

		if (this.config.getFlavor() == 16) {
			String deviceID = DeviceInfo.getDeviceId();
			req.setHeader("RPDeviceID", deviceID);

			MediaServer mediaServer = MediaServer.getInstance();
			// The hub port header is skipped when no media server instance exists.
			if (mediaServer != null) {
				req.setHeader("RPHubPort", mediaServer.getPort() + "");
			}
		}
		req.setHeader("X-RPC-CLIENT-VERSION", getClientVersion());
		return retVal;
	}

	/**
	 * Each pair of hex digits becomes one byte, e.g. "7f0a" gives {0x7f, 0x0a}. The input must
	 * have even length, since charAt(i + 1) is read for every pair.
	 */
	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
					.digit(hex.charAt(i + 1), 16));
		}
		return data;
	}

	public static String sha1Base64(String deviceId) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		messageDigest.update(deviceId.getBytes("UTF-8"));
		String encryptedString = Base64.encodeToString(
				messageDigest.digest(), Base64.NO_WRAP);
		return encryptedString;
	}

	/**
	 * Returns -1 when request is null even if signing succeeded, because both conditions must hold
	 * before headers are set.
	 */
	public static synchronized int signDeviceRequest(String[] requestParams,
			HttpRequestBase request, String serverId) {
		HashMap<String, String> hs = new HashMap<String, String>();
		if (signDeviceHeaders(requestParams, hs, serverId) == 0 && request != null) {
			request.setHeader("ServerID", serverId);
			request.setHeader("Authorization", hs.get("Authorization"));
			request.setHeader("Date", hs.get("Date"));
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Example: path "/a" with query "x=1" gives "/a?x=1" as the URL that goes into the hashed
	 * text. The hash input concatenates device time for this server, server id, URL, current user
	 * id and a table string with no separators, so any change in order alters the token. Results
	 * go into inParams under the same three header names signDeviceRequest copies.
	 */
	public static synchronized int signDeviceHeaders(String[] requestParams,
			HashMap<String, String> inParams, String serverId) {
		String url = requestParams[2];

		if (requestParams[3] != null && !requestParams[3].isEmpty()) {
			String queryString = requestParams[3];
			url = url + "?" + queryString;
		}

		DeviceTimeKeeper fs = DeviceTimeKeeper.getInstance();
		String tt = fs.getFormattedDeviceTime(serverId);

		String headerText = tt + serverId + url
				+ CloudDevice2.getCurrentUserId() + EncodedStringTable.getString();

		String rfcFloe = null;
		try {
			rfcFloe = sha1Base64(headerText);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return -1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}

		String authStr = "RPDToken " + rfcFloe;
		inParams.put("ServerID", serverId);
		inParams.put("Authorization", authStr);
		inParams.put("Date", tt);
		return 0;
	}

	/**
	 * Same signing steps as signRpcRequest, but the headers go into a map. Returns the
	 * "clientId:signature" value, or null with the map untouched when the authorization is empty.
	 */
	public static synchronized String signRpcHeaders(String[] requestParams,
			HashMap<String, String> request, String authorizationParam) {

		String header = null;
		if (authorizationParam != null && !authorizationParam.isEmpty()) {
			requestParams[6] = "authorization:" + authorizationParam.toLowerCase();
			requestParams[4] = RpcHeaders.formatDate(currentServerDate());
			String headerText = RpcHeaders
					.buildHeaderText(requestParams);
			String sha256Hex = hmacSha256Hex(headerText, RpcHeaders.getSecret());
			byte[] bytes = hexToBytes(sha256Hex);
			String encodedSecret = Base64.encodeToString(bytes, Base64.NO_WRAP);
			request.put("X-RPC-AUTHORIZATION", RpcHeaders.getClientId()
					+ ":" + encodedSecret);
			request.put("Authorization", authorizationParam);

			// date header
			request.put("Date", requestParams[4]);
			for (Map.Entry<String, String> entry : request.entrySet()) {
			}
			header = RpcHeaders.getClientId() + ":" + encodedSecret;
		}

		return header;
	}

	/**
	 * Skips the ping that the address-based constructor does, so the date slot is left for later
	 * signing to fill.
	 */
	public CloudDeviceClient(ConnectionConfig config) {
		// 15 seconds applies to both the connect and the socket read timeout.
		this.setTimeout(15000);
		this.config = config;
		this.createRequestParams();
		this.fillDeviceParams(requestParams);
	}

	public CloudDeviceClient(String address, String path, int flavor) {
		this.setTimeout(15000);
		this.config = new ConnectionConfig(address, path, flavor);
		this.init();

	}

	/**
	 * Slot 1 caches the device id, so it is refreshed here or later signatures would use the old
	 * id. Does nothing when no config exists.
	 */
	public synchronized void updateConfig(String ip, String myDeviceId, int flavor) {
		if (this.config != null) {
			this.config.update(ip, myDeviceId, flavor);
			this.requestParams[1] = this.config.getDeviceId();
		}
	}

	/**
	 * The ping must run before fillPingParams so that slot 4 is formatted from the freshly synced
	 * server time.
	 */
	private void init() {
		this.createRequestParams();

		// flavor 8 pings the server first, which also syncs the server date
		if (this.config.getFlavor() == 8) {
			String pingUrl = config.getBaseUrl() + "/ping";
			HttpHead req = new HttpHead(pingUrl);
			this.executePing(req);
			this.fillPingParams(this.requestParams);
		} else {
			this.fillDeviceParams(requestParams);
		}
	}

	private void createRequestParams() {
		this.requestParams = new String[7];
		for (String string : this.requestParams) {
		}
	}

	protected synchronized void fillPingParams(String[] out) {
		out[1] = this.config.getDeviceId(); // device id
		out[4] = RpcHeaders.formatDate(currentServerDate());
		out[5] = RpcHeaders.getClientId();
	}

	protected synchronized void fillDeviceParams(String[] out) {
		out[1] = this.config.getDeviceId(); // device id
		out[5] = RpcHeaders.getClientId();
	}

	/**
	 * Unlike the instance fillers, this puts the caller's header value into slot 1 instead of a
	 * device id.
	 */
	public static synchronized void fillRequestParams(String[] out, String headerToUse) {
		out[1] = headerToUse;
		out[4] = RpcHeaders.formatDate(currentServerDate());
		out[5] = RpcHeaders.getClientId();
	}

	/**
	 * Adds time elapsed on the monotonic clock since the last sync to the server time seen then,
	 * so device wall-clock changes do not shift it. Example: server time 1,000,000 synced at
	 * elapsedRealtime 5,000, read at elapsedRealtime 8,000, gives 1,003,000. A zero value means no
	 * sync has happened yet.
	 */
	public static synchronized long currentServerTimeMillis() {
		if (serverDateMillis != 0) {
			return serverDateMillis
					+ (SystemClock.elapsedRealtime() - syncElapsedMillis);
		}

		// fallback to device time
		return (new Date()).getTime();
	}

	public static synchronized Date currentServerDate() {
		return new Date(currentServerTimeMillis());
	}

	private static long serverDateMillis = 0L;
	private static long syncElapsedMillis = 0L;
	private static long syncWallMillis = 0L;

	/**
	 * Parses with the Date(String) constructor. A value it cannot parse is logged and leaves the
	 * previous sync in place.
	 */
	public static synchronized void setServerDate(String dateHeaderValue) {
		if (dateHeaderValue != null) {
			try {
				Date date = new Date(dateHeaderValue);
				serverDateMillis = date.getTime();
				syncElapsedMillis = SystemClock.elapsedRealtime();
				syncWallMillis = System.currentTimeMillis();
			} catch (Exception e) {
				AppLog.warn("RP-CloudDevice",
						"Failed to parse date header: " + dateHeaderValue, e);
			}
		}
	}

	/**
	 * Same update as setServerDate, taken from the response's first Date header; a missing header
	 * changes nothing.
	 */
	public static synchronized void syncServerDate(HttpResponse response) {
		if (response != null) {
			Header dateHeader = response.getFirstHeader("Date");
			if (dateHeader != null) {
				String dateString = dateHeader.getValue();
				if (dateString != null) {
					try {
						Date date = new Date(dateString);
						serverDateMillis = date.getTime();
						syncElapsedMillis = SystemClock.elapsedRealtime();
						syncWallMillis = System.currentTimeMillis();
					} catch (Exception e) {
						AppLog.warn("RP-CloudDevice",
								"Failed to parse date header: " + dateString, e);
					}
				}
			}
		}
	}

	public synchronized int getFlavor() {
		return this.config.getFlavor();
	}

	public synchronized String getConfigName() {
		return (this.config != null ? this.config.getName() : null);
	}

	public synchronized String getBaseUrl() {
		return this.config.getBaseUrl();
	}

	public synchronized ConnectionConfig getConfig() {
		return this.config;
	}

	/**
	 * Subclasses that return true receive all response headers through onResponseHeaders during
	 * executeForString.
	 */
	protected boolean wantsResponseHeaders() {
		return false;
	}

	public static String getClientVersion() {
		App app = App.getInstance();
		String appVersion = "";
		try {
			appVersion = app.getPackageManager().getPackageInfo(
					app.getPackageName(), 0).versionName.toString();
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.error("RP-Other", "Unable to get the package name!");
		}

		// pad the version to four dot-separated parts
		int count = appVersion.length()
				- appVersion.replace(".", "").length();
		StringBuffer versionBuffer = new StringBuffer(appVersion);
		for (int i = count; i < 3; i++) {
			versionBuffer.append(".0");
		}
		appVersion = versionBuffer.toString();

		return RpcHeaders.getClientId() + "/" + appVersion;
	}

	public HttpResponse executeRequest(HttpUriRequest httpUriRequest, HttpContext httpContext) {
		return this.executeByType(httpUriRequest, httpContext, 0);
	}

	/**
	 * Records the HTTP status on success; exceptions propagate to executeByType, which maps them.
	 */
	public HttpResponse executeCore(HttpUriRequest httpUriRequest, HttpContext httpContext)
			throws IOException {
		HttpResponse response = super.execute(httpUriRequest, httpContext);
		this.setStatusCode(response.getStatusLine().getStatusCode());
		return response;
	}

	/**
	 * Only hosts whose name contains the current environment string may update the server clock.
	 * The entity is consumed so the connection is released, and the method always returns null,
	 * leaving the result in the status code.
	 */
	public HttpResponse executePingCore(HttpUriRequest httpUriRequest) throws IOException {
		HttpResponse response = super.execute(httpUriRequest);

		int responseStatusCode = response.getStatusLine().getStatusCode();

		// only take the date header from hosts of the current environment
		String currentHost = httpUriRequest.getURI().getHost();
		if (currentHost.contains(AppUtils.getEnvironment())) {
			syncServerDate(response);
		}

		// should not have entity back, consume it
		if (response.getEntity() != null) {
			response.getEntity().consumeContent();
			AppLog.debug("RP-CloudDevice",
					"ERROR: executePingReqCore Entity should be null for this request");
		}

		this.setStatusCode(responseStatusCode);
		return null;
	}

	public HttpResponse executePost(HttpUriRequest httpUriRequest) {
		return this.executeByType(httpUriRequest, null, 3);
	}

	public HttpResponse executeHead(HttpUriRequest httpUriRequest) {
		return this.executeByType(httpUriRequest, null, 2);
	}

	public HttpResponse executePing(HttpUriRequest httpUriRequest) {
		this.executeByType(httpUriRequest, null, 1);
		return null;
	}

	/**
	 * Status starts at -1, so a null response leaves either -1 or the code set by executeByType.
	 * When enforceFailure is set on flavor 8, the response's Date header also resyncs the server
	 * clock.
	 */
	public String executeForString(HttpUriRequest request, HttpContext httpContext,
			String stackTrace, boolean enforceFailure) {
		String responseString = null;
		this.setStatusCode(-1);
		HttpEntity entity = null;
		try {
			HttpResponse response = this.executeRequest(request, httpContext);
			if (response == null) {
				return null;
			}

			entity = response.getEntity();
			if ((entity != null)) {
				if (response.getStatusLine().toString() != null) {

					this.setStatusCode(response.getStatusLine().getStatusCode());

					if (this.wantsResponseHeaders()) {
						Header[] headers = response.getAllHeaders();
						this.onResponseHeaders(headers);
					}

					 if ((this.config.getFlavor() == 8) && enforceFailure) {
						 syncServerDate(response);
					 }
				}

				responseString = EntityUtils.toString(entity, "UTF-8");
			}

		} catch (Exception e) {
			// setLastError runs after status 4 is set and replaces it for IO errors (7800004) or
			// other non-device exceptions (1). Status 4 survives only for a DeviceException.
			if (this.getLastError() == null) {
				this.setStatusCode(4);
				this.setLastError(e);
			}
		} finally {
			// Runs even when reading the body fails, so the connection goes back to the pool.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					// ignored
				}
			}
		}

		return responseString;
	}
	
	protected void onResponseHeaders(Header[] headers) {
	}

	// 1 = ping, 2 = head, 3 = post, anything else = plain request
	public HttpResponse executeByType(HttpUriRequest request, HttpContext httpContext,
			int requestType) {
		// Never assigned, so every failure path returns null after setting the status code and
		// last error.
		HttpResponse localhttpResponse = null;
		// Clearing first means getLastError after the call refers to this request alone.
		setLastError(null);
		String operation = null;
		try {
			switch (requestType) {
			case 1:
				operation = "executeReqPing";
				return this.executePingCore(request);
			case 2:
				operation = "executeReqHead";
				return this.executeCore(request, httpContext);
			case 3:
				operation = "executeReqPost";
				return this.executeCore(request, httpContext);
			default:
				operation = "executeReq";
				return this.executeCore(request, httpContext);
			}

		} catch (SocketTimeoutException e) {
			AppLog.info("RP-CloudDevice", operation + " SocketTimeoutException "
					+ e.getMessage());
			setStatusCode(7800001);
			// A DeviceException is stored as is by setLastError, so this fixed English message is
			// kept instead of the localized one.
			setLastError(new DeviceException(7800001, "", "SocketTimeoutException"));
		} catch (ConnectTimeoutException e) {
			AppLog.info("RP-CloudDevice", operation + " ConnectTimeoutException "
					+ e.getMessage());
			setStatusCode(7800005);
			setLastError(new DeviceException(7800005, "", "ConnecttTimeoutException"));
		} catch (ClientProtocolException e) {
			AppLog.info("RP-CloudDevice", operation + " ClientProtocolException "
					+ e.getMessage());
			setStatusCode(7800002);
			setLastError(e);
		} catch (UnknownHostException e) {
			AppLog.info("RP-CloudDevice", operation + " UnknownHostException "
					+ e.getMessage());
			setStatusCode(7800003);
			setLastError(new DeviceException(7800003, "", "No access to server please verify your internet connection or phone network"));
		} catch (IOException e) {
			AppLog.info("RP-CloudDevice", operation + " IOException "
					+ e.getMessage());
			setStatusCode(7800004);
			setLastError(new DeviceException(7800004, "", "Communication not possible between source and destination"));
		} catch (Exception e) {
			AppLog.error("RP-CloudDevice", operation + " Exception "
					+ e.getMessage());
			setStatusCode(1);
			setLastError(e);
		}

		return localhttpResponse;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public Exception getLastError() {
		return this.lastError;
	}

	public String getLastErrorMessage() {
		return (this.getLastError() != null ? this.getLastError().getMessage() : null);
	}

	public void setStatusCode(int i) {
		this.statusCode = i;
	}

	/**
	 * Null clears the error. Raw network exceptions are replaced by DeviceException with
	 * localized text and a matching status code. A passed DeviceException is stored as is and
	 * leaves the status code untouched. Resources are read even for null, so App must be
	 * initialized.
	 */
	protected void setLastError(Exception error) {
		Resources res = App.getInstance().getResources();
		if (error == null) {
			this.lastError = null;
		} else {
			AppLog.info("RP-CloudDevice",
					" setLastError : " + error.getMessage());
			// SocketTimeoutException, ConnectTimeoutException, ClientProtocolException and
			// UnknownHostException are all IOExceptions, so they must be tested before the
			// IOException branch or they would get its code and text.
			if (error instanceof SocketTimeoutException) {
				this.setStatusCode(7800001);
				this.lastError = new DeviceException(7800001, "", res
						.getString(R.string.generic_error_no_response)
						+ "\n"
						+ res.getString(R.string.generic_not_connected_error));
			} else if (error instanceof ConnectTimeoutException) {
				this.setStatusCode(7800005);
				this.lastError = new DeviceException(7800005, "", res
						.getString(R.string.generic_error_no_response)
						+ "\n"
						+ res.getString(R.string.generic_not_connected_error));
			} else if (error instanceof ClientProtocolException) {
				this.setStatusCode(7800002);
				this.lastError = error;
			} else if (error instanceof UnknownHostException) {
				this.setStatusCode(7800003);
				this.lastError = new DeviceException(7800003, "", res
						.getString(R.string.generic_not_connected_error));
			} else if (error instanceof IOException) {
				this.setStatusCode(7800004);
				this.lastError = new DeviceException(7800004, "", res
						.getString(R.string.generic_no_communication_possible));
			} else if ((error instanceof DeviceException)) {
				this.lastError = error;
			} else {
				this.setStatusCode(1);
				this.lastError = error;
			}
		}
	}

	/**
	 * Stale checking tests a pooled connection before reuse, which costs a short read per request.
	 */
	public void setTimeout(int timeoutMS) {
		HttpParams params = this.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMS);
		HttpConnectionParams.setSoTimeout(params, timeoutMS);
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
	}

	public void setLoginMessage(String message) {
		this.loginMessage = message;
	}

}
