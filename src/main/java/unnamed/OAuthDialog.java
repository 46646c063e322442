/*
 * Full-screen translucent dialog that shows an OAuth sign-in page in a WebView and reports the
 * outcome to an optional callback. onCreate builds a padded FrameLayout holding a dark-framed
 * WebView and a close button, both hidden until OAuthWebViewClient sees a page finish, while a
 * separate ProgressDialog covers loading. The close button, both cancel listeners, page errors and
 * a verifier or denial in a URL all end in finishWithResult, which calls the callback and then
 * dismisses on the activity. The detached flag, kept by the window attach and detach hooks, keeps
 * dismiss and the progress handling away from windows once the dialog has left its window.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public class OAuthDialog extends Dialog
{
	/**
	 * Loading indicator created in onCreate, shown on page start and dismissed on page finish.
	 */
	ProgressDialog progressDialog;
	private OAuthCallback callback;
	FrameLayout container;
	ImageView closeButton;
	WebView webView;
	/**
	 * Overwritten by OAuthWebViewClient on every page start with that URL's oauth_verifier, so it
	 * is null if the latest URL had none.
	 */
	String verifier;
	/**
	 * True between onDetachedFromWindow and the next onAttachedToWindow.
	 */
	boolean detached = false;

	/**
	 * Without a callback, results are dropped and finishing only dismisses.
	 */
	public OAuthDialog()
	{
		this(null);
	}
	
	public OAuthDialog(OAuthCallback callback)
	{
		// Built on the app's current activity with a translucent, title-less theme.
		super(App.getInstance().getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		this.callback = callback;
	}
	
	/**
	 * Share of each screen dimension the content keeps at 1024dp and wider: 0.95 when wider than
	 * tall, 0.67 when portrait or square; only orientation matters.
	 */
	private double computeScale(int width, int height)
	{
		double dimensionRatio = 0.95;
		if(width <= height)
		{
			dimensionRatio = 0.67;
		}
		return dimensionRatio;
	}

	private Pair<Integer, Integer> getPadding()
	{
		Context context = getContext();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Width in density-independent pixels, e.g. 1600 px at density 2.0 gives 800dp.
		int dWidth = (int) (width / metrics.density);
		double pad;

		// Small screens use the full size, large ones a fixed share; in between the share is interpolated
		if (dWidth <= 512)
		{
			pad = 1.0;
		}
		else
		{
			if (dWidth >= 1024)
			{
				pad = computeScale(width, height);
			}
			else
			{
				double maxPad = computeScale(width, height);
				double baseMaxPad = computeScale(width, height);
				// Both scale values are equal, so pad runs linearly from 1.0 at 512dp to the scale
				// at 1024dp; landscape 1600x900 px at density 2.0 gives 224/512*0.05+0.95 =
				// 0.971875.
				pad = (1024 - dWidth) / 512.0 * (1.0 - baseMaxPad) + maxPad;
			}
		}

		// Per-side padding is half the unused share of each dimension, truncated: with pad
		// 0.971875 that is 0.028125*1600/2 = 22 px horizontally and 0.028125*900/2 = 12 px
		// vertically.
		return new Pair<Integer, Integer>((int) ((1.0 - pad) * width / 2), (int) ((1.0 - pad) * height / 2));
	}
	
	private void createCloseButton()
	{
		closeButton = new ImageView(getContext());
	    closeButton.setOnClickListener(new CloseClickListener2(this));

	    Drawable close = getContext().getResources().getDrawable(R.drawable.icn_dialog_close);
	    closeButton.setImageDrawable(close);
	    // Stays hidden until onPageFinished reveals it together with the WebView.
	    closeButton.setVisibility(View.INVISIBLE);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void addWebView(int padding)
	{
		LinearLayout webLayout = new LinearLayout(getContext());
		
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
	    webView.setHorizontalScrollBarEnabled(false);
	    webView.setWebViewClient(new OAuthWebViewClient(this));
	    // Sign-in pages may rely on scripts, so JavaScript is on.
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setLayoutParams(new FrameLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    // Hidden until the first page finishes, so the half-loaded page is never seen.
	    webView.setVisibility(View.INVISIBLE);
	    // Stops the WebView from offering to store passwords typed into the page.
	    webView.getSettings().setSavePassword(false);
	    
	    webLayout.setPadding(padding, padding, padding, padding);
	    webLayout.addView(webView);
	    // Semi-transparent black (alpha 0xCC) frames the page inside the padding.
	    webLayout.setBackgroundColor( 0xCC000000);
	    
	    container.addView(webLayout);
	}
	
	/**
	 * The callback runs first, on the calling thread; dismissal is then handed to
	 * App.runOnActivity rather than done here.
	 */
	public void finishWithResult(final int result)
	{
		if(callback != null)
			callback.onResult(verifier, result);
		
		App.getInstance().runOnActivity(new DismissRunnable2(this));
	}
	
	public void loadUrl(String url)
	{
		// Has effect only after onCreate has built the WebView; earlier URLs are dropped.
		if(webView != null)
			webView.loadUrl(url);
	}

	@Override
	public void dismiss()
	{		
		// Loading stops even when detached, so no further client events follow.
		if(webView != null)
			webView.stopLoading();
		
		// The progress and dialog windows are touched only while attached to a window.
		if(!detached)
		{
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			super.dismiss();
		}
	}
	
	@Override
	public void onAttachedToWindow()
	{
		detached = false;
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Any cancel of this dialog becomes a RESULT_CANCELED finish.
		setOnCancelListener(new DialogCancelListener(this));
		
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getContext().getString(R.string.dialog_text_loading));
		// Cancelling the spinner also ends sign-in as cancelled.
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		
		// Window features must be requested before content is added, so this precedes
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		container = new FrameLayout(getContext());
		Pair<Integer, Integer> padding = getPadding();
		container.setPadding(padding.first, padding.second, padding.first, padding.second);
		
		// Must precede addWebView, whose padding comes from the close icon's intrinsic width.
		createCloseButton();
		addWebView(closeButton.getDrawable().getIntrinsicWidth() / 2 + 1);

		// Added after the web layout so the button draws above it.
		container.addView(closeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		detached = true;
		super.onDetachedFromWindow();
	}
}
