package com.altarel.IMP.ui.viewcontroller.firstrun.carrier.partner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.TermsViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.welcome.WelcomeBaseViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirstRunPartnerWelcomeViewController extends WelcomeBaseViewController {
	
	/**
	 * WebView calls these methods on a background thread, so each hands its work to the UI thread.
	 * runOnUiThread drops the work when the fragment has no activity.
	 */
	public class WebAppInterface {
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void partnerLogin() {
			Logger.debug("RP-Application", "FirstRunPartnerWelcomeViewController.mPartnerLoginButton clicked ");
			FirstRunPartnerWelcomeViewController.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FirstRunPartnerWelcomeViewController.this.login(false);
				}
			});
		}

		@JavascriptInterface
		public void realLogin() {
			Logger.debug("RP-Application", "FirstRunPartnerWelcomeViewController.mRealLoginButton clicked");
			FirstRunPartnerWelcomeViewController.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FirstRunPartnerWelcomeViewController.this.login(true);
				}
			});
		}
		
		@JavascriptInterface
		@Deprecated
		public void vivoLogin() {
			// Same behaviour as partnerLogin, under another name visible to script.
			partnerLogin();
		}
	}

	private String url;
	private WebView webView;
	private FadingProgressBar progressBar;
	private ImageView veilView;

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean shouldLoadWeb() {
		// Casts the main activity to Home. Both conditions must hold: not in offline mode and a
		// non-empty URL.
		return !((Home) App.getInstance().getMainActivity()).isOfflineMode() && IMPUtil.isNotEmpty(url);
	}

	/**
	 * Handler for login requests; forwards them to the sign in listener.
	 */
	private void login(boolean signUpWithRealTopUseSubscription) {
		// Gives the content view to the sign-in listener as the clicked view. An
		// IllegalArgumentException from the listener is logged and swallowed.
		try {
			if (signInListener != null) {
				signInListener.onClick(getContentView());
			} else {
				Logger.warn("RP-Application", "FirstRunPartnerWelcomeViewController.login no sign in listener");
			}
		} catch (IllegalArgumentException e) {
			Logger.error("RP-Application", "FirstRunPartnerWelcomeViewController.login INVALID");
		}
	}

	/**
	 * Handler for TOU link click.
	 */
	private void showTerms() {
		// The terms open as their own dismissable modal, with no completion handler, stacked over
		// this screen.
		TermsViewController termsController = new TermsViewController();
		termsController.setDismissable(true);
		termsController.setUrl(IMPUtil.getSupportUrl(3));
		termsController.showModal(null);
	}

	/**
	 * Called for any load error. However the alert closes, its completion handler exits the whole
	 * app.
	 */
	protected void showConnectionError() {
		Logger.error("RP-Application", "WebView.onReceivedError");
		progressBar.hide();
		Resources res = getResources();

		AlertPresenter.showAlert(res.getString(R.string.cloud_no_conn), res.getString(R.string.generic_not_connected_error), res.getString(R.string.ok),
				new PresentationCompletionHandler() {
					@Override
					public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
						App.getInstance().exit();
					}
				});
	}

	@Override
	public boolean onBackKeyPressed() {
		// Back steps through the page history first; only with no history left does the base
		// behaviour run, which dismisses a modal.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onBackKeyPressed();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.carrier_web_only_page_layout, container, false);
		TextView mDebugButton = (TextView)v.findViewById(R.id.debug_settings_button);
		setDebugSettingsButton(mDebugButton);
		
		veilView = (ImageView) v.findViewById(R.id.veil);
		progressBar = (FadingProgressBar) v.findViewById(R.id.fading_progress_bar);

		// Without web loading, no WebView is configured and sign-in starts during view creation.
		// webView then stays null, which onBackKeyPressed checks for.
		if (shouldLoadWeb()) {

			webView = (WebView) v.findViewById(R.id.web_view);
			Logger.debug("RP-Application", "WebView.onCreateContentView");
			final FirstRunPartnerWelcomeViewController fragment = this;
					webView.setWebViewClient(new WebViewClient() {
						@SuppressWarnings("deprecation")
						@Override
						public void onPageFinished(WebView webView, String url) {
							fragment.onPageFinished(webView, url);
						}

						@SuppressWarnings("deprecation")
						@Override
						public void onPageStarted(WebView webView, String url,
								Bitmap favicon) {
							fragment.onPageStarted(webView, url, favicon);
						}

						@SuppressWarnings("deprecation")
						// for older apis
						@Override
						public void onReceivedError(WebView webView,
								int errorCode, String description,
								String failingUrl) {
							showConnectionError();
						}

						@SuppressWarnings("deprecation")
						// for older apis
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							// Returning true stops the WebView from loading these links itself. A
							// terms link opens the terms modal, and an oauth link is consumed with
							// nothing else done. Every other URL loads normally.
							if (url.startsWith("realtimes://terms")) {
								showTerms();
								return true;
							} else if (url.startsWith("realtimes://oauth")) {
								// the URL may carry credentials, so it is not logged
								Logger.debug("RP-Application", "OAUTH FLOW");
								return true;
							} else {
								return false;
							}
						}
					});
					// render the web view in a software layer
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					WebSettings webSettings = webView.getSettings();
					webSettings.setLoadWithOverviewMode(true);
					webSettings.setUseWideViewPort(true);
					webSettings.setJavaScriptEnabled(true);
					webView.setWebChromeClient(new WebChromeClient());
					// The page's script reaches WebAppInterface through the global name "Android".
					webView.addJavascriptInterface(new WebAppInterface(getContext()), "Android");

					if (IMPUtil.isNotEmpty(url)) {
						loadUrl(url);
					}
		} else {
			login(false);
		}

		return v;
	}

	@Override
	protected void onVisible() {
		Logger.debug("RP-Application", "WebView.onVisible");
		super.onVisible();
	}

	/**
	 * Requires the WebView set up in onCreateContentView. Example: a default locale language of
	 * "en" sends the header Accept-Language: en, while an empty language sends no extra header.
	 */
	public void loadUrl(final String url) {
		progressBar.show();
		Map<String, String> extraHeaders = new HashMap<String, String>();
		String language = Locale.getDefault().getLanguage();

		if (language.length() != 0) {
			extraHeaders.put("Accept-Language", language);
		}

		webView.loadUrl(url, extraHeaders);
	}

	protected void onPageStarted(WebView webView, String url, Bitmap favicon) {
		Logger.debug("RP-Application", "WebView.onPageStarted(" + url + ")");

		progressBar.show();
		// The veil covers the page while it loads and is removed in onPageFinished.
		setVeilVisible(true);
	}

	protected void onPageFinished(WebView webView, String url) {
		Logger.debug("RP-Application", "WebView.onPageFinished(" + url + ")");

		progressBar.hide();
		setVeilVisible(false);
	}

	public void setVeilVisible(boolean visible) {
		// Does nothing when the layout has no veil view.
		if (veilView != null) {
			if (visible) {
				veilView.setVisibility(View.VISIBLE);
			} else {
				veilView.setVisibility(View.GONE);
			}
		}
	}

}
