package com.altarel.IMP.ui.viewcontroller.firstrun.carrier.vodafone;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the welcome page's load events to its controller: start and finish move the progress bar
 * and the veil, an error shows the no-connection alert.
 */
class WelcomeWebViewClient extends WebViewClient {
    final FirstRunVodafoneWelcomeViewController outer;
    final FirstRunVodafoneWelcomeViewController page;

    WelcomeWebViewClient(FirstRunVodafoneWelcomeViewController outer, FirstRunVodafoneWelcomeViewController page) {
        this.outer = outer;
        this.page = page;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        page.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        page.onPageFinished(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        page.onReceivedError();
    }
}
