/*
 * Drives the OAuth dialog from WebView events: each started URL is checked for an oauth_verifier
 * or denied query parameter to end sign-in, the progress dialog is shown on start and dismissed on
 * finish, the page and close button are revealed once loading finishes, and load errors cancel.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class OAuthWebViewClient extends WebViewClient
{
	final OAuthDialog dialog;

	OAuthWebViewClient(OAuthDialog d)
	{
		dialog = d;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		// Only dismissed while attached, matching dismiss() in the dialog.
		if(!dialog.detached) dialog.progressDialog.dismiss();
		// Clears the container's background now that the page is shown.
		dialog.container.setBackgroundColor(Color.TRANSPARENT);
		dialog.webView.setVisibility(View.VISIBLE);
		dialog.closeButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Logs the URL with its query removed.
		AppLog.debug("RP-Twitter", "LOADING URL: " + Uri.parse(url).buildUpon().clearQuery().build());

		Uri uri = Uri.parse(url);
		dialog.verifier = uri.getQueryParameter("oauth_verifier");

		if (dialog.verifier != null)
		{
			view.stopLoading();

			AppLog.debug("RP-Twitter", "VERIFIER FOUND, FINISHING SIGN-IN ACTIVITY");

			// Success is reported as 1, distinct from Activity.RESULT_CANCELED (0).
			dialog.finishWithResult(1);
		}
		else
		{
			String hasDenied = uri.getQueryParameter("denied");
			if (hasDenied != null)
			{
				view.stopLoading();
				AppLog.debug("RP-Twitter", "Denied, FINISHING SIGN-IN ACTIVITY");
				dialog.finishWithResult(Activity.RESULT_CANCELED);
				// Returns so the progress dialog is not shown for a finished sign-in.
				return;
			}
		}
		// Shown only while attached, so a detached dialog never opens a new window.
		if(!dialog.detached) dialog.progressDialog.show();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
	                            String description, String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
		dialog.finishWithResult(Activity.RESULT_CANCELED);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Loads every navigation in this same WebView, so redirects also pass through
		// onPageStarted and its parameter checks.
		view.loadUrl(url);
		return true;
	}
}
