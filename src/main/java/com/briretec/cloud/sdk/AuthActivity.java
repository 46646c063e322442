/*
 * Runs a browser-based OAuth sign-in and hands the resulting tokens to a caller-supplied listener.
 * A caller first calls createIntent, which stores the keys and listeners in static fields, and
 * then starts the returned intent; onCreate moves those values into instance fields and clears the
 * statics. A WebView loads the authorization page, and its client watches each navigation for an
 * access_denied error or for an authorization code on the redirect URI. A code is exchanged for
 * tokens by a TokenRequestTask, which reports back through onTokensReceived or onError on this
 * activity, and each of those finishes it.
 */
package com.briretec.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.briretec.cloud.core.auth.TokenRequestTask;
import com.briretec.cloud.core.auth.listener.AuthTokenListener;
import com.briretec.cloud.sdk.exception.CloudAPIException;
import com.briretec.cloud.sdk.listener.AuthErrorListener;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import sdk.cloud.android.common.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthActivity extends Activity implements AuthTokenListener {
	
	private static final String TAG = "AuthorizationActivity";

	/** Setting: the partner sign-in server (scheme://host[:port][/path]). */
	public static final String AUTH_SERVER_SETTING = "partner.auth.server";
	
	/**
	 * Static hand-off slots filled by createIntent and emptied by onCreate, so listener objects
	 * need not be packed into the intent; only one pending sign-in fits, and a second createIntent
	 * before onCreate overwrites the first.
	 */
	private static String pendingAppKey;
	private static String pendingAppSecret;
	private static String pendingRedirectUri;
	private static AuthTokenListener pendingListener;
	private static AuthErrorListener pendingErrorListener;
	
	private String appKey;
	private String appSecret;
	private String redirectUri;
	private AuthTokenListener listener;
	private AuthErrorListener errorListener;
	/**
	 * Set once the redirect carrying the code is caught; while it is true, page progress events no
	 * longer move or hide the progress bar.
	 */
	private boolean redirected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appKey = pendingAppKey;
		appSecret = pendingAppSecret;
		redirectUri = pendingRedirectUri;
		listener = pendingListener;
		errorListener = pendingErrorListener;
		// Clearing the statics right away means a recreated activity finds nothing pending and
		// finishes instead of reusing old values.
		storePendingParams(null, null, null, null, null);
		
		// createIntent does not check redirectUri, so a null one ends up here and closes the
		// activity without any callback.
		if(appKey == null || appSecret == null || redirectUri == null) {
			finish();
		} else {
			loadAuthPage();
		}
	}

	@Override
	public void onTokensReceived(String accessToken, String refreshToken) {
		redirected = false;
		listener.onTokensReceived(accessToken, refreshToken);
		finish();
	}
	
	public static void storePendingParams(String appKey, String appSecret,
			String redirectUri, AuthTokenListener listener,
			AuthErrorListener errorListener) {
		
		pendingAppKey = appKey;
		pendingAppSecret = appSecret;
		pendingRedirectUri = redirectUri;
		pendingListener = listener;
		pendingErrorListener = errorListener;
	}

	private String buildUserAgent() {
		String appName = "";
		try {
			// get name of the application being integrated with BrireTec
			ApplicationInfo info = getApplicationInfo();
			int stringId = info.labelRes;
			// When the label has no resource id the literal label is used; if that is missing too,
			// the exception is caught and the name stays empty.
			appName = stringId == 0 ? info.nonLocalizedLabel.toString()
					: getString(stringId);
		} catch (Exception e) {
			Logger.info(TAG, "app name could not be retrieved");
		}

		String applicationVersion = "";
		try {
			// get application version
			applicationVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			if (applicationVersion == null) {
				applicationVersion = "";
			}
		} catch (Exception e) {
			Logger.info(TAG, "app version could not be retrieved");
		}

		// operating system and version
		String os = Build.VERSION.RELEASE;
		if (os == null) {
			os = "";
		}

		// device id
		String deviceId = NetworkUtils.getDeviceId(this);
		if (deviceId == null) {
			deviceId = "";
		}

		// device model
		String deviceModel = Build.MODEL;
		if (deviceModel == null) {
			deviceModel = "";
		}

		// device manufacturer
		String deviceManufacturer = Build.MANUFACTURER;
		if (deviceManufacturer == null) {
			deviceManufacturer = "";
		}

		// Produces appName(version;Android;osRelease;deviceId;model;manufacturer) followed by an
		// API tag holding appKey, with every missing part left empty; for example, version "2.1"
		// on OS "10" gives "MyApp(2.1;Android;10;...".
		return appName + "(" + applicationVersion + ";" + "Android;" + os
				+ ";" + deviceId + ";" + deviceModel + ";"
				+ deviceManufacturer + ")" + "/VerizonCloudAPI(" + appKey
				+ ";Android;1.7)";
	}
	
	public static Intent createIntent(Context context,
			String appKey, String appSecret, String redirectUri,
			AuthTokenListener authTokenListener,
			AuthErrorListener authErrorListener) {
		
		// confirm if the parameters are valid
		if (appKey == null)
			throw new IllegalArgumentException("'appKey' can't be null");

		if (appSecret == null)
			throw new IllegalArgumentException("'appSecret' can't be null");

		if (authTokenListener == null)
			throw new IllegalArgumentException(
					"'authTokenListener' can't be null");

		// The values are parked before the intent is returned, so the caller must start this
		// intent next for onCreate to pick them up.
		storePendingParams(appKey, appSecret, redirectUri,
				authTokenListener, authErrorListener);
		return new Intent(context, AuthActivity.class);
	}

	private void loadAuthPage() {
		setContentView(R.layout.activity_authorization);

		final WebView webView = (WebView) findViewById(R.id.webView);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (!redirected) {
					progressBar.setProgress(newProgress * 100);
					// The bar hides once the page reports 100, unless the redirect has already
					// taken over.
					if (newProgress == 100) {
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Clear the WebView cache after every loaded page.
				view.clearCache(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				String message = "";
				// The inline page tells a missing network apart from any other load failure.
				if (!NetworkUtils.isNetworkAvailable(AuthActivity.this)) {
					message = AuthActivity.this
							.getString(R.string.error_message_no_network);

				} else {
					message = AuthActivity.this
							.getString(R.string.error_message_generic);
				}
				view.loadData("<HTML><BODY><center><H4>" + message
						+ "</H4></center></BODY></HTML>", "text/html", "utf-8");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);

				// handle authorization error
				String error = uri.getQueryParameter("error");
				// An error parameter of access_denied, in any letter case, ends the flow: loading
				// stops, the error listener (if one was given) gets REQUEST_DENIED, and the
				// WebView is destroyed before finish.
				if (!TextUtils.isEmpty(error)
						&& "access_denied".equalsIgnoreCase(error)) {
					view.stopLoading();
					Logger.error(TAG,
							"Request denied - User denied the app to access the cloud");
					if (errorListener != null) {
						errorListener.onError(new CloudAPIException(
								CloudAPIException.ErrorCode.REQUEST_DENIED, "Request Denied"));
					}
					view.destroy();
					finish();
					return true;
				}

				// Every other navigation restarts the bar at zero.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				String code = uri.getQueryParameter("code");
				// A code counts only if the URL contains the redirect URI as a substring; stopping
				// the WebView keeps the redirect target from loading, and the code goes on to the
				// token exchange.
				if (code != null && url.contains(redirectUri)) {
					redirected = true;
					view.stopLoading();
					progressBar.setProgress(1000);
					requestTokens(code);
					return true;
				}

				// Returning false lets the WebView keep handling any other URL itself.
				return false;
			}
		});

		try {
			webSettings.setUserAgentString(buildUserAgent());

			// Only redirect_uri is URL-encoded; client_id and deviceid are appended as they are.
			// The partner sign-in server is taken from a setting, the resource being its default.
			webView.loadUrl(AppSettings.getString(AUTH_SERVER_SETTING, AuthActivity.this
					.getString(R.string.BRIRETEC_SERVER_URL))
					+ "/cloud/1/oauth2/authorize?prompt=login&response_type=code&redirect_uri="
					+ URLEncoder.encode(redirectUri, "UTF-8")
					+ "&client_id="
					+ appKey + "&deviceid="
					+ NetworkUtils.getDeviceId(AuthActivity.this));

			Logger.info(TAG, "Loading authorization page...");
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);

		} catch (UnsupportedEncodingException e) {
			Logger.error(
					TAG,
					"UnsupportedEncodingException: "
							+ e);
			errorListener.onError(new CloudAPIException(CloudAPIException.ErrorCode.ERROR_NETWORK,
					e));
		}
	}

	private void requestTokens(String authCode) {
		Logger.info(TAG, "Retrieving tokens");
		TokenRequestTask task = new TokenRequestTask(authCode, appKey,
				appSecret, redirectUri, this, this);
		task.execute();
	}

	@Override
	public void onError(CloudAPIException error) {
		// Token-exchange failures are reported to the token listener before the activity closes.
		listener.onError(error);
		finish();
	}
}
