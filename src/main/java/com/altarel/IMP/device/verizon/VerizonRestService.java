package com.altarel.IMP.device.verizon;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Interface to Verizon REST services.
 */
public class VerizonRestService
{

	/**
	 * URL scheme for Verizon services.
	 */
	private static final String					SCHEME					= "https";

	/**
	 * Host name of the Verizon cloud API.
	 */
	private static final String					REAL_VERIZON_HOST		= "api.cloudapi.verizon.com";
	/**
	 * Setting: the Verizon cloud server to use, "scheme://host[:port]"; the real host when unset.
	 */
	public static final String					SERVER_SETTING			= "verizon.rest.server";

	/**
	 * URL path for authorization.
	 */
	private static final String					AUTH_URL_PATH			= "cloud/1/oauth2/authorize";

	/**
	 * URL Path to get an access token.
	 */
	private static final String					TOKEN_URL_PATH			= "cloud/1/oauth2/token";

	/**
	 * URL path to get account information.
	 */
	private static final String					ACCOUNT_URL_PATH		= "cloud/1/account";

	/**
	 * Base URL path to get files.
	 */
	private static final String					BASE_URL_PATH_TO_FILE	= "cloud/1/files/";

	/**
	 * URL path to get file thumbnails.
	 */
	private static final String					THUMBNAIL_URL_PATH		= "cloud/1/thumbnails/";

	/**
	 * URL param for authorization URL for client id.
	 */
	private static final String					AUTH_PARAM_CLIENT_ID	= "client_id";

	/**
	 * URL param for authorization.
	 */
	private static final String					AUTH_PARAM_RESP_TYPE	= "response_type";

	/**
	 * URL param for authorization.
	 */
	private static final String					AUTH_PARAM_REDIRECT_URI	= "redirect_uri";

	private static final String					TAG						= "RP-Verizon";

	/**
	 * Access token for the Verizon cloud API.
	 */
	private String								accessToken;

	private String								refreshToken;

	private String								accountId;

	private String								accountAlias;

	/**
	 * Guards the token writes in exchangeAuthorizationCode and the read in hasAccessToken.
	 */
	private final Object						tokenLock				= new Object();

	/**
	 * Client id for accessing cloud api.
	 */
	private String								clientId;

	/**
	 * Client secret for accessing cloud api.
	 */
	private String								clientSecret;

	/**
	 * Redirect URI sent with the authorization and token requests.
	 */
	private String								redirectUri;

	/**
	 * Size categories for thumbnails that Verizon api will return.
	 */
	public enum VerizonThumbnailSize
	{
		SIZE_128_128("w128h128", 128, 128), SIZE_640_480("w640h480", 640, 480), SIZE_1024_768("w1024h768", 1024, 768);

		private String	mStringSize;
		private int		mLowerValue;
		private int		mHigherValue;

		VerizonThumbnailSize(String size, int lowerValue, int higherValue)
		{
			mStringSize = size;
			mLowerValue = higherValue;
			mHigherValue = lowerValue;
		}

		public int getLowerValue()
		{
			return mLowerValue;
		}

		public int getHigherValue()
		{
			return mHigherValue;
		}

	};

	/**
	 * Create rest service for Verizon REST services
	 */
	public VerizonRestService(String clientId, String clientSecret, String redirectUri)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	private static java.net.URI server()
	{
		return java.net.URI.create(AppSettings.getString(SERVER_SETTING, SCHEME + "://" + REAL_VERIZON_HOST));
	}

	private static String scheme()
	{
		return server().getScheme();
	}

	private static String host()
	{
		return server().getHost();
	}

	private static int port()
	{
		return server().getPort();
	}

	/**
	 * Get Verizon authorization URL.
	 */
	public URL getAuthorizationUrl()
	{
		return new URL(scheme(), host(), port(), AUTH_URL_PATH, AUTH_PARAM_CLIENT_ID, clientId, AUTH_PARAM_RESP_TYPE, "code",
				AUTH_PARAM_REDIRECT_URI, redirectUri);
	}

	/**
	 * After the user authorizes to Verizon an authorize code is sent back to
	 * the application. This is exchanged for an access token. This method
	 * exchanges the authorization code for an access and refresh token for use
	 */
	public void exchangeAuthorizationCode(String authCode)
	{
		BufferedReader result = null;
		BufferedWriter writer = null;
		OutputStream os = null;
		HttpURLConnection con = null;
		StringBuffer queryString = new StringBuffer();
		URL url = null;

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
		postParams.add(new BasicNameValuePair("code", authCode));
		postParams.add(new BasicNameValuePair(AUTH_PARAM_CLIENT_ID, clientId));
		postParams.add(new BasicNameValuePair("client_secret", clientSecret));
		postParams.add(new BasicNameValuePair(AUTH_PARAM_REDIRECT_URI, redirectUri));

		url = new URL(scheme(), host(), port(), TOKEN_URL_PATH);
		try
		{
			con = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream, or HttpURLConnection throws a
			// ProtocolException.
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			// The body is form-encoded by buildQueryString to match this content type.
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setRequestProperty("Accept", "application/json");
			con.setConnectTimeout(5000);

			os = con.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(buildQueryString(postParams));
			writer.flush();

			con.connect();

			result = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String line = null;
			while ((line = result.readLine()) != null)
			{
				queryString.append(line);
			}

			con.getResponseCode();

			// Extract from authorization response. Response is JSON and access
			// token and refresh token are found
			JSONObject json = new JSONObject(queryString.toString());

			// Both tokens are written inside tokenLock, the same lock hasAccessToken reads under.
			synchronized (tokenLock)
			{
				// The access token is stored before the refresh token is read. If "refresh_token"
				// is missing, the new access token stays set and the exception path runs.
				setAccessToken(json.get("access_token").toString());
				setRefreshToken(json.get("refresh_token").toString());
			}

		}
		catch (Exception e)
		{
			Logger.log(TAG, "Exception while connecting to Verizon services");
			// Any failure, including a missing JSON key, reaches the caller as an undeclared
			// IOException. Only the message of e is carried over.
			throw sneakyThrow(new IOException((e.getMessage())));

		}
		finally
		{
			try
			{
				if (writer != null)
				{
					writer.close();
				}
				if (os != null)
				{
					os.close();
				}
				if (result != null)
				{
					result.close();
				}
				if (con != null)
				{
					con.disconnect();
				}
			}
			catch (Exception e)
			{
				Logger.log(TAG, "Problem closing IO streams");
				throw sneakyThrow(new IOException());

			}
		}

	}

	/**
	 * Queries Verizon for account information.
	 */
	public void fetchAccountInfo()
	{
		BufferedReader result = null;
		HttpURLConnection con = null;
		URL url = null;
		StringBuffer queryStrBuff = new StringBuffer();

		url = new URL(scheme(), host(), port(), ACCOUNT_URL_PATH);
		try
		{
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Accept", "application/json");
			con.setConnectTimeout(5000);

			// A status other than 200 aborts before the body is read. The previous accountId and
			// alias stay as they were.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException();
			}
			result = new BufferedReader(new InputStreamReader(con.getInputStream()));

			String line = null;
			while ((line = result.readLine()) != null)
			{
				queryStrBuff.append(line);
			}
			JSONObject json = new JSONObject(queryStrBuff.toString());

			if (json != null)
			{
				// "id" is required, and its absence throws. "alias" is optional; when it is
				// absent, any alias from an earlier call is kept.
				accountId = json.get("id").toString();

				if (json.has("alias"))
				{
					accountAlias = json.get("alias").toString();
				}
			}

		}
		catch (Exception e)
		{
			Logger.log(TAG, "Problem getting account info");
			throw sneakyThrow(new IOException(e.getMessage()));

		}
		finally
		{
			try
			{
				if (result != null)
				{
					result.close();
				}
				if (con != null)
				{
					con.disconnect();
				}
			}
			catch (Exception e)
			{
				Logger.log(TAG, "Problem closing IO streams");
				throw sneakyThrow(new IOException());
			}
		}

	}

	public boolean hasAccessToken()
	{
		synchronized (tokenLock)
		{
			// An empty string counts the same as no token.
			return (accessToken != null && !accessToken.isEmpty());
		}
	}

	private String buildQueryString(List<NameValuePair> params)
	{
		try
		{
			StringBuilder encodedParams = new StringBuilder();

			boolean first = true;
			for (NameValuePair parameterNameValue : params)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					// "&" goes before every pair but the first, so an empty list gives "".
					encodedParams.append("&");
				}
				// URLEncoder applies form encoding, so "a b" becomes "a+b" and "&" becomes "%26".
				// A value cannot break the pair separators.
				encodedParams.append(URLEncoder.encode(parameterNameValue.getName(), "UTF-8"));
				encodedParams.append("=");
				encodedParams.append(URLEncoder.encode(parameterNameValue.getValue(), "UTF-8"));
			}

			return encodedParams.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			// Java platforms must support UTF-8, so this branch is not expected to run.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Builds the URL for the requested resource (identified by fileId)
	 * 
	 * @param fileId
	 *            - The ID for resource of interest
	 * @return The URL for the resource, or null if no valid URI could be built
	 */
	public static URL getFileUrl(String fileId)
	{

		// if fileId is null can't do much, throwing exception and let the
		// caller handle it
		if (fileId == null)
		{
			// A null id is rejected before any URI is built.
			throw new IllegalArgumentException();
		}

		URL url = null;

		try
		{

			// The URI is built from its individual components so that the
			// path gets encoded.
			URI uri = null;
			String pathToFile;
			// Only one leading slash is removed: "/abc" becomes "abc", but "//abc" becomes "/abc".
			if (fileId != null && fileId.startsWith("/"))
			{
				pathToFile = fileId.substring(1);
			}
			else
			{
				pathToFile = fileId;
			}

			// The multi-argument URI constructor quotes characters that are illegal in a path, and
			// toASCIIString escapes non-ASCII ones. For example, "my photo.jpg" ends as
			// ".../cloud/1/files/my%20photo.jpg".
			uri = new URI(scheme(), null, host(), port(), "/" + BASE_URL_PATH_TO_FILE + pathToFile, null, null);
			url = new URL(uri.toASCIIString());
		}
		catch (URISyntaxException e)
		{
			// On a syntax error, null is returned instead of a URL.
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * URL to get thumbnails for item identified by fileId and with given size
	 */

	public static URL getThumbnailUrl(String fileId, VerizonThumbnailSize categorySize)
	{
		URL url = null;

		// if fileId is null can't do much, throwing exception and let the
		// caller handle it
		if (fileId == null)
		{
			throw new IllegalArgumentException();
		}

		// Strip a leading "/" that might be passed into this method
		String pathToFile = ((fileId.startsWith("/")) ? fileId.substring(1) : fileId);

		// "th" takes getHigherValue and "td" takes getLowerValue. For SIZE_640_480 the constructor
		// stores them so that th=640 and td=480.
		url = new URL(scheme(), host(), port(), THUMBNAIL_URL_PATH + pathToFile, "th", Integer.toString(categorySize.getHigherValue()), "td",
				Integer.toString(categorySize.getLowerValue()));

		return url;
	}

	/**
	 * Clear authentication information for Verizon.
	 */
	public void clearSession()
	{
		accountId = null;
		accountAlias = null;
		setAccessToken(null);
		setRefreshToken(null);
	}

	/*
	 * Getters setters below.
	 */

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public String getAccountAlias()
	{
		return accountAlias;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public void setAccountAlias(String accountAlias)
	{
		this.accountAlias = accountAlias;
	}

	/**
	 * Throws the given throwable without declaring it in the caller's
	 * signature.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the checked exception propagates although no
		// caller declares it. The RuntimeException return type lets callers write "throw
		// sneakyThrow(...)" so the compiler treats that path as ending.
		throw (T) thrown;
	}

}
