/*
 * Hosts a first-run welcome page as a web page in a WebView and lets that page choose a sign-in
 * path through two JavaScript-callable methods. setUrl stores the address, and onStart loads it
 * with the device language header. onCreateView must run before any loading, since loadUrl and the
 * page callbacks use the views it looks up. The page start, finish and error methods drive the
 * progress bar, the veil and a no-connection alert. The back key steps through web history before
 * leaving the page.
 */
package com.altarel.IMP.ui.viewcontroller.firstrun.carrier.vodafone;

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
import android.widget.ImageView;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.WebPageViewController;
import com.altarel.IMP.ui.viewcontroller.firstrun.FirstRunPageViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirstRunVodafoneWelcomeViewController extends FirstRunPageViewController {
    private WebView webView;
    private FadingProgressBar progressBar;
    private ImageView veil;
    private String url;

    /**
     * Only stores the address; nothing loads until onStart, so a URL set after the page has
     * started waits for the next start.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sends the default locale's language code, for example "en", as Accept-Language; an empty
     * language code sends no header. Needs the views from onCreateView, or progressBar and webView
     * are null.
     */
    public void loadUrl(String url) {
        this.progressBar.show();
        Map<String, String> headers = new HashMap<>();
        String currentLocale = Locale.getDefault().getLanguage();
        if (currentLocale.length() != 0)
            headers.put("Accept-Language", currentLocale);
        this.webView.loadUrl(url, headers);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.carrier_web_only_page_layout, container, false);
        this.veil = (ImageView)view.findViewById(R.id.veil);
        this.progressBar = (FadingProgressBar)view.findViewById(R.id.progress_bar);
        this.webView = (WebView)view.findViewById(R.id.web_view);
        this.webView.setWebViewClient(new WelcomeWebViewClient(this, this));
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        this.webView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach this object as window.Android, so the page calls
        // Android.vodafoneLogin() or Android.realLogin().
        this.webView.addJavascriptInterface(new WebAppInterface(getContext()), "Android");
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skips loading when IMPUtil.isNotEmpty rejects the stored url, for example before setUrl
        // has been called.
        if (IMPUtil.isNotEmpty(this.url))
            loadUrl(this.url);
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = true;

        // Returns true when web history took the press, so in-page navigation goes back first;
        // only at the first page does the superclass decide.
        if (this.webView.canGoBack())
            this.webView.goBack();
        else
            consumed = super.onBackPressed();

        return consumed;
    }

    /**
     * The progress bar and veil stay up from here until onPageFinished hides them.
     */
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.d("RP-Application", "WebView.onPageStarted(" + url + ")");
        this.progressBar.show();
        setVeilVisible(true);
    }

    protected void onPageFinished(WebView view, String url) {
        Logger.d("RP-Application", "WebView.onPageFinished(" + url + ")");
        this.progressBar.hide();
        setVeilVisible(false);
    }

    /**
     * Hides only the progress bar; the veil is left as it was, so the page stays covered behind
     * the alert.
     */
    protected void onReceivedError() {
        Logger.e("RP-Application", "WebView.onReceivedError");
        this.progressBar.hide();

        Resources res = this.getResources();
        AlertViewController.show(res.getString(R.string.cloud_no_conn), res.getString(R.string.generic_not_connected_error), res.getString(R.string.ok), new NoConnectionDialogListener(this));
    }
    
    @Override
    public void setVeilVisible(boolean veil) {
    	// The null check covers calls made before onCreateView has found the veil; GONE rather
    	// than INVISIBLE frees its layout space.
    	if (this.veil != null)
        	if (veil)
        		this.veil.setVisibility(View.VISIBLE);
        	else
        		this.veil.setVisibility(View.GONE);
    }

    /**
     * WebView runs these methods on a background thread, so each one posts its work to the main
     * thread before touching the controller's fields or the listener.
     */
    public class WebAppInterface {
        Context mContext;

        // Instantiate the interface and set the context
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void vodafoneLogin() {
            Logger.d("RP-Application", "FirstRunVodafoneWelcomeViewController.mVodafoneLoginButton clicked");
    
            App.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The two JavaScript methods differ only in this flag; both then pass the
                    // content view to the same signInClickListener, which can read useRealLogin to
                    // tell the paths apart.
                    FirstRunVodafoneWelcomeViewController.this.useRealLogin = false;

                    if (FirstRunVodafoneWelcomeViewController.this.signInClickListener != null)
                        FirstRunVodafoneWelcomeViewController.this.signInClickListener.onClick(FirstRunVodafoneWelcomeViewController.this.getContentView());
                    else
                        Logger.w("RP-Application", "FirstRunVodafoneWelcomeViewController.vodafoneLogin no sign in litener set");
                }
            });
        }
        
        @JavascriptInterface
        public void realLogin() {
            Logger.d("RP-Application", "FirstRunVodafoneWelcomeViewController.mRealLoginButton clicked");

            App.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FirstRunVodafoneWelcomeViewController.this.useRealLogin = true;

                    if (FirstRunVodafoneWelcomeViewController.this.signInClickListener != null)
                        FirstRunVodafoneWelcomeViewController.this.signInClickListener.onClick(FirstRunVodafoneWelcomeViewController.this.getContentView());
                    else
                        Logger.w("RP-Application", "FirstRunVodafoneWelcomeViewController.realLogin no sign in litener set");
                }
            });
        }
    }
    
    /**
     * Creates a modal WebPageViewController and asks it to show the URL from
     * IMPUtil.getSupportUrl(3).
     */
    final void openSignIn() {
        WebPageViewController vc = new WebPageViewController();

        URL url = IMPUtil.getSupportUrl(3);
        vc.setModal(true);
        vc.showUrl(url, null);
    }
}
