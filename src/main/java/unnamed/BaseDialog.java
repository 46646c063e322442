/*
 * Hosts a fragment's content inside a themed android.app.Dialog and tracks open dialogs on a
 * static stack. showDialog marks the instance shown, adds it to the application's fragment
 * manager, pushes it on the stack and posts a will-show notification. The fragment lifecycle then
 * builds the frame in onCreateView, wraps it in the Dialog in onActivityCreated, and shows or
 * hides that Dialog in onStart and onStop. dismissDialog reverses this: it reports the result to
 * the hide listener, dismisses the Dialog, removes the fragment and the stack entry, and posts a
 * will-hide notification. When isLargeScreen holds, the content is sized by per-orientation ratios
 * and resized after each orientation-change notification while shown.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseDialog extends Fragment implements OnDismissListener, OnKeyListener, Observer
{
	private final static String NOTIFKEY_DIALOG_WILL_SHOW = "dialog.will.show";
	private final static String NOTIFKEY_DIALOG_WILL_HIDE = "dialog.will.hide";
	/**
	 * Dialogs shown and not yet dismissed, newest on top; shared by every instance and accessed
	 * without locking.
	 */
	private static Stack<BaseDialog> openDialogs = new Stack<BaseDialog>();
	/**
	 * Starts at 1, so generated ids are never 0.
	 */
	private static final AtomicInteger fragmentIdCounter = new AtomicInteger(1);

	/**
	 * Fixed per instance; it is the content frame's view id and, as a string, the fragment tag
	 * used by showDialog.
	 */
	protected int containerId;
	private BaseDialog parentDialog;
	private Dialog dialog;
	/**
	 * Index 0 is used for every orientation except landscape, index 1 for landscape; a ratio of 0
	 * or less leaves that dimension wrap_content, so the defaults give 85% width in portrait, 60%
	 * in landscape and wrapped heights.
	 */
	private float[] widthRatios;
	private float[] heightRatios;
	private int requestCode;
	View contentView;
	/**
	 * True from showDialog until dismissDialog or onDestroyView; onCreateView, onActivityCreated
	 * and onStart build and show the Dialog only while it is set.
	 */
	private boolean shown;
	private DialogHideListener hideListener;

	public BaseDialog()
	{
		containerId = generateId();
		widthRatios = new float[] { 0.85f, 0.6f };
		heightRatios = new float[] { 0.0f, 0.0f };
	}

	// Ids wrap around to 1 so they stay within 24 bits
	public static int generateId()
	{

		// Compare-and-set retry: if another thread moves the counter between get and
		// compareAndSet, the loop re-reads. Example: with 0x00FFFFFF stored, 1 is stored and
		// 0x00FFFFFF is returned.
		while (true)
		{
			final int result = fragmentIdCounter.get();

			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1;
			if (fragmentIdCounter.compareAndSet(result, newValue))
				return result;
		}
	}
	public static BaseDialog getTopDialog()
	{
		return openDialogs.isEmpty() ? null : openDialogs.peek();
	}

	private Dialog setupDialog(Bundle savedInstanceState)
	{
		// getView is the frame from onCreateView, so this must run after the view exists, as it
		// does from onActivityCreated.
		View frame = getView();
		Dialog dialog = createDialog(savedInstanceState);

		dialog.setContentView(frame);
		dialog.setOwnerActivity(getActivity());
		// Dismissals of the Dialog come back through onDismiss, which routes them into
		// dismissDialog.
		dialog.setOnDismissListener(this);

		return dialog;
	}

	// Sizes the content view as a fraction of the visible display frame
	@SuppressWarnings("deprecation")
	private void sizeContentView()
	{
		// Otherwise the content keeps the match_parent size set in onCreateView.
		if (contentView != null && isLargeScreen() && getThemeId() != android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
		{
			Configuration cfg = getResources().getConfiguration();
			FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) contentView.getLayoutParams();
			// -2 equals LayoutParams.WRAP_CONTENT and is kept for any dimension whose ratio is 0
			// or less.
			float width = -2;
			float height = -2;
			Rect viewRect = new Rect();

			// Example: a 1280x752 frame in landscape with widthRatios[1] 0.6 and heightRatios[1] 0
			// gives width 768 and height wrap_content.
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(viewRect);

			width = viewRect.right - viewRect.left;
			height = viewRect.bottom - viewRect.top;

			if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if (widthRatios[1] > 0)
					width = width * widthRatios[1];
				else
					width = -2;

				if (heightRatios[1] > 0)
					height = height * heightRatios[1];
				else
					height = -2;
			}
			else
			{
				if (widthRatios[0] > 0)
					width = width * widthRatios[0];
				else
					width = -2;

				if (heightRatios[0] > 0)
					height = height * heightRatios[0];
				else
					height = -2;
			}

			// The cast drops any fraction of a pixel.
			lp.width = (int) width;
			lp.height = (int) height;

			// The params object is changed in place, so a layout pass must be requested for the
			// new size to apply.
			contentView.requestLayout();
		}
	}

	public Dialog createDialog(Bundle savedInstanceState)
	{
		// Needs an attached activity. Not cancelable, so the back key does not cancel it; closing
		// goes through dismissDialog.
		Dialog dialog = new Dialog(getActivity(), getThemeId());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Returning null leaves the frame empty and disables sizing.
	 */
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState)
	{
		return null;
	}

	/**
	 * Resizes at once if the content view exists.
	 */
	public void setWidthRatio(float ratio, int orientation)
	{
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			widthRatios[1] = ratio;
		else
			widthRatios[0] = ratio;

		sizeContentView();
	}

	public void dismissDialog(int resultCode)
	{
		// Teardown order: stop orientation updates, hide the keyboard while contentView is still
		// attached, call the listener once and clear it, then dismiss the Dialog and remove the
		// fragment.
		if (shown)
		{
			NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");

			hideKeyboard(0);

			if (hideListener != null)
			{
				hideListener.onDialogHidden(this, resultCode);
				hideListener = null;
			}

			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}

			FragmentTransaction fTrans = getFragmentManager().beginTransaction();
			fTrans.remove(this);
			// Allowing state loss lets removal proceed even after the activity has saved its
			// state, where a plain commit would throw.
			fTrans.commitAllowingStateLoss();

			shown = false;

			if (!openDialogs.isEmpty())
			{
				// Removes this entry wherever it sits in the stack, not only from the top.
				openDialogs.remove(this);

				NotificationCenter.getInstance().postNotification(NOTIFKEY_DIALOG_WILL_HIDE, getTag(), this);
			}
		}
		else
		{
			// Never shown: the fragment is only removed if it is still attached to a manager.
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null)
			{
				FragmentTransaction fTrans = fragmentManager.beginTransaction();
				fTrans.remove(this);
				fTrans.commit();
			}
		}
	}

	protected void setParentDialog(BaseDialog dialog)
	{
		parentDialog = dialog;
	}

	public void showDialog(DialogHideListener listener)
	{
		// Uses the application's fragment manager rather than one from a caller's activity.
		FragmentManager fm = App.getInstance().getFragmentManager();

		hideListener = listener;

		// Set before the commit so the lifecycle callbacks that the transaction triggers see it.
		shown = true;

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(this, String.valueOf(containerId));
		transaction.commitAllowingStateLoss();

		openDialogs.push(this);
		NotificationCenter.getInstance().postNotification(NOTIFKEY_DIALOG_WILL_SHOW, getTag(), this);

		NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");
	}

	@Override
	public void handleNotification(String name, Object data, Object sender)
	{
		onNotification(name, data, sender);
	}

	public void onNotification(String name, Object data, Object sender)
	{
		// Resizing is deferred to a later message on the calling thread's looper, so it reads the
		// display frame after the current work finishes.
		if (name == "app.screen_orientation_changed" && shown)
		{
			(new Handler()).post(new Runnable()
			{
				@Override
				public void run()
				{
					sizeContentView();
				}
			});
		}
	}

	public boolean onKeyPressed(int keyCode, KeyEvent event)
	{
		return false;
	}

	public boolean onKeyReleased(int keyCode, KeyEvent event)
	{
		return false;
	}

	public void dismissAll()
	{
		// Empties the shared stack top-down, dismissing every open dialog, not just this one.
		while (!openDialogs.isEmpty())
			openDialogs.pop().dismiss();
	}

	public final boolean isShown()
	{
		return shown;
	}

	public final BaseDialog getParentDialog()
	{
		return parentDialog;
	}

	public final View getContentView()
	{
		return contentView;
	}

	public final int getRequestCode()
	{
		return requestCode;
	}

	protected boolean isLargeScreen()
	{
		return DeviceType.getInstance().isTablet();
	}

	protected boolean isSmallScreen()
	{
		return DeviceType.getInstance().isTv();
	}

	public int getThemeId()
	{
		// Large and small screens get the windowed theme; all others get its fullscreen variant.
		return (isLargeScreen() || isSmallScreen()) ? R.style.Theme_Custom_Holo_VerticalSlidingDialog : R.style.Theme_Custom_Holo_VerticalSlidingDialog_Fullscreen;
	}

	public void setHeightRatio(float ratio, int orientation)
	{
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			heightRatios[1] = ratio;
		else
			heightRatios[0] = ratio;

		sizeContentView();
	}

	public boolean isBackAllowed()
	{
		return false;
	}

	protected void onVisible()
	{
	}

	protected void onHidden()
	{
	}

	protected void onResumed()
	{
	}

	protected void onPaused()
	{
	}

	protected void onDetached()
	{
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The Dialog exists only for shown instances; key events on it reach onKey.
		if (shown)
		{
			dialog = setupDialog(savedInstanceState);
			dialog.setOnKeyListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = (container != null) ? container.getContext() : getActivity();

		DialogContentLayout frame = new DialogContentLayout(context);
		// Shown dialogs without the platform fullscreen theme wrap their content; otherwise the
		// frame fills its parent.
		frame.setLayoutParams(shown && getThemeId() != android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen ? new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY) : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
		frame.setId(containerId);

		contentView = createContentView(inflater, context, savedInstanceState);

		if (contentView != null)
		{
			// Fills the frame until sizeContentView overrides the size with the ratios.
			contentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
			frame.addView(contentView);
		}

		if (shown)
			sizeContentView();

		return frame;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The Dialog holds the destroyed frame as content, so it is released with the view;
		// clearing shown keeps a recreated view from being shown again.
		if (dialog != null)
		{
			dialog.dismiss();
			dialog.setOnKeyListener(null);
			dialog = null;

			shown = false;
		}

		contentView = null;
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();

		onDetached();

		setTargetFragment(null, 0);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Only the Dialog still held in this.dialog is routed to dismiss; once dismissDialog or
		// onDestroyView clears the field, a later callback is ignored.
		if (this.dialog == dialog)
			dismiss();
	}

	@Override
	public final void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);

		if (!hidden)
			onVisible();
		else
			onHidden();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public final void onPause()
	{
		// The subclass hook runs before the platform pause.
		onPaused();

		super.onPause();
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		try
		{
			// Exceptions from the subclass hook are printed and swallowed so the lifecycle
			// continues.
			onResumed();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public final void onStart()
	{
		super.onStart();

		try
		{
			onVisible();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Pairs with the hide in onStop, so the Dialog reappears on each restart while shown.
		if (shown)
			dialog.show();
	}

	@Override
	public final void onStop()
	{
		super.onStop();

		if (dialog != null)
			dialog.hide();

		try
		{
			onHidden();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void dismiss()
	{
		dismissDialog(Activity.RESULT_CANCELED);
	}

	public final void showKeyboard(final View view, final int flags)
	{
		if (view != null && contentView != null)
		{
			// Runs 150 ms later on the view's queue; contentView is read when the runnable runs,
			// not when it is posted.
			view.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					InputMethodManager imr = (InputMethodManager) contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imr.showSoftInput(view, flags);
				}

			}, 150);
		}
	}

	public final void postToApp(Runnable runnable)
	{
		App.getInstance().runOnActivity(runnable);
	}

	public final void hideKeyboard(int flags)
	{
		if (contentView != null)
		{
			InputMethodManager imr = (InputMethodManager) contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			imr.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		}
	}

	public final void setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
	}

}
