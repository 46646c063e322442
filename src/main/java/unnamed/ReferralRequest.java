/*
 * Requests the list of offerings from the server's system/offerings endpoint and returns the
 * storage allowed by the entry coded "referral", or -1. initialize must call resetHeaders before
 * buildRequest, because sendRequest passes requestParams to addAuthHeaders. Sending the request
 * and reading the body as a string are handled by executeToString.
 */
package unnamed;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReferralRequest extends CloudClient
{
	private static final String LOG_TAG = "RP-Referral";

	public ReferralRequest(ServerObject ctx)
	{
		super(ctx);
	}

	private void logRequest(HttpGet get)
	{
		AppLog.verbose(LOG_TAG, "Request URL: " + get.getURI().toString());

		// header values may carry credentials, so only the names are logged
		for (Header header : get.getAllHeaders())
		{
			AppLog.verbose(LOG_TAG, "Header -> " + header.getName() + " : <hidden>");
		}
	}

	private void sendRequest(HttpRequestBase get)
	{
		get.setHeader("User-Agent", "com.example.android_PostJson2");
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-Type", "application/json; charset=utf-8");
		addAuthHeaders(requestParams, get, getRpcToken(), null);
	}

	/**
	 * Returns allowed_storage of the first array element whose code is "referral"; for example,
	 * [{"code":"base"},{"code":"referral","allowed_storage":500}] gives 500. No match, or any
	 * parse error, gives -1.
	 */
	private long parseReferralStorage(String json) {
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject stats = jsonArray.getJSONObject(i);
				if("referral".equals(stats.getString("code"))) {
					return stats.getLong("allowed_storage");
				}
			}
		} catch (Exception e) {
			AppLog.warning("RP-CloudDevice", "There was a problem parsing offerings response", e);
		}

		return -1;
	}

	private void resetHeaders()
	{
		requestParams[0] = "GET";
		requestParams[2] = getOfferingsPath();
		requestParams[3] =  "";
	}

	private HttpGet buildRequest()
	{
		HttpGet get = new HttpGet(buildUrl());
		sendRequest(get);

		// The request is logged only when AppLog allows level 2 for this tag, since building the
		// log walks every header.
		if (AppLog.isLoggable(LOG_TAG, 2))
		{
			logRequest(get);
		}

		return get;
	}

	private String buildUrl()
	{
		return config.getAddress() + getOfferingsPath();
	}

	private String getOfferingsPath()
	{
		return config.getPath() + "/system/offerings";
	}

	public long initialize()
	{
		resetHeaders();
		String response = executeToString(buildRequest(), new BasicHttpContext(), AuthTokenProvider.getToken(), true);
		if (AppLog.isLoggable(LOG_TAG, 2))
		{
			AppLog.verbose(LOG_TAG, "Answer: " + response);
		}
		// A null answer from executeToString yields -1 without parsing.
		return (response != null) ? parseReferralStorage(response) : -1;
	}
}
