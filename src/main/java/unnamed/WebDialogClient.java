/*
 * WebViewClient for WebDialogFragment: every finished load or error hides the spinner, and the
 * title follows the page unless the load failed.
 */
package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebDialogClient extends WebViewClient {
   final WebDialogFragment owner;
   /**
    * Set by onReceivedError and cleared by the next onPageFinished, so the failed page's title
    * never replaces the empty title.
    */
   private boolean failed;

   WebDialogClient(WebDialogFragment that) {
      owner = that;
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      owner.progressView.hide();

      if (failed) {
         failed = false;
      } else {
         owner.titleView.setText(view.getTitle());
      }
   }

   @Override
   public void onReceivedError(WebView view, int code, String message, String url) {
      owner.progressView.hide();

      failed = true;
      owner.titleView.setText("");
   }
}
