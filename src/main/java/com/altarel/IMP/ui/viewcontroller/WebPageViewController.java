package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altarel.util.URL;

/**
 * Shows one web page in a WebView, modally or inside a navigation controller. Links of the page
 * open in the same view; the back key goes back in the page's history first.
 */
public class WebPageViewController extends ViewController {
    private String url;
    private CharSequence title;
    private boolean modal;
    private WebView webView;

    /**
     * The page to load, as text or as a URL.
     */
    public void setUrl(Object url) {
        this.url = url != null ? url.toString() : null;
        if (webView != null && this.url != null) {
            webView.loadUrl(this.url);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * Loads url and shows the page (modally when set so).
     */
    public void showUrl(URL url, CharSequence title) {
        this.title = title;
        setUrl(url);
        if (modal) {
            showModal(null);
        }
    }

    public CharSequence getTitle() {
        return title;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public boolean onBackKeyPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackKeyPressed();
    }
}
