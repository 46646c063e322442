/*
 * Dialog that shows one web page. showUrl stores the URL and shows the dialog, and
 * createContentView inflates the layout, attaches a WebDialogClient that updates the title and
 * spinner, and loads the URL. Back and the Done button dismiss with result 0. With fullscreenBack
 * set, back first steps through the page history. The URL must be set through showUrl, show or
 * loadUrl before the content view is created, because createContentView loads it directly.
 */
package unnamed;

import com.altarel.util.URL;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebDialogFragment extends BaseDialog {
   private String url;
   private WebView webView;
   private boolean fullscreenBack;
   TextView titleView;
   FadingProgressBar progressView;
   private TextView doneButton;

   public WebDialogFragment() {
      // Two width and height ratio pairs are set, each keyed by the second argument.
      setWidthRatio(0.6F, 2);
      setHeightRatio(0.85F, 2);
      setWidthRatio(0.8F, 1);
      setHeightRatio(0.55F, 1);
   }

   @Override
   public View createContentView(LayoutInflater inflater, Context context, Bundle state) {
      View view = inflater.inflate(R.layout.webview_dialog, null);

      // view title bar

      titleView = (TextView)view.findViewById(R.id.title);

      // show progress on title

      progressView = (FadingProgressBar)view.findViewById(R.id.progress_bar);
      progressView.show();

      // create and configure web view

      webView = (WebView)view.findViewById(R.id.web_view);
      // The client is set before loading so the first page's title and errors reach it.
      webView.setWebViewClient(new WebDialogClient(this));

      WebSettings settings = webView.getSettings();
      settings.setLoadWithOverviewMode(true);
      settings.setUseWideViewPort(true);
      settings.setBuiltInZoomControls(true);
      settings.setJavaScriptEnabled(true);

      // open page in current language, if possible

      Map<String, String> headers = new HashMap<>();
      String lang = Locale.getDefault().getLanguage();
      // The Accept-Language header is sent only when the default locale has a language; an empty
      // language leaves the header map empty.
      if (lang.length() != 0) {
         headers.put("Accept-Language", lang);
      }

      webView.loadUrl(url, headers);

      // done button

      doneButton = (TextView)view.findViewById(R.id.done);
      doneButton.setOnClickListener(new WebDialogDoneListener(this));

      return view;
   }

   /**
    * show and loadUrl both route here, so all three store the URL and then show the dialog.
    */
   public void showUrl(URL detailsUrl, DialogHideListener listener) {
      url = detailsUrl.toString();

      showDialog(listener);
   }

   public void show(URL detailsUrl, DialogHideListener listener) {
      showUrl(detailsUrl, listener);
   }

   public void loadUrl(URL detailsUrl, DialogHideListener listener) {
      showUrl(detailsUrl, listener);
   }

   public void setFullscreenBack(boolean fullscreenBack) {
      this.fullscreenBack = fullscreenBack;
   }

   @Override
   public boolean onKey(DialogInterface alertDialog, int keyCode, KeyEvent event) {
      // Only a back key-down is consumed, and it is always consumed; every other key event returns
      // false.
      if (event != null) {
         int action = event.getAction();

         if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // With fullscreenBack set, each back press steps one page back until there is no
            // history, and only then dismisses.
            if (fullscreenBack && webView.canGoBack()) {
               webView.goBack();
            } else {
               dismissDialog(0);
            }

            return true;
         }
      }

      return false;
   }
}
