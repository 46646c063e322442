/*
 * Fragment base class whose content appears either inline in a container or modally inside a
 * Dialog. showModal adds the fragment through the activity's support FragmentManager, marks it
 * modal, pushes it on a static stack and posts a will-show notification. onActivityCreated then
 * wraps the content view in a Dialog, which onStart shows and onStop hides. dismiss(int) reports
 * the result to the completion handler, closes the dialog, removes the fragment and takes it off
 * the stack with a will-hide notification. onDestroyView repeats that cleanup when the dialog
 * still exists, and Back, B or Escape key-downs from the dialog reach onBackKeyPressed.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.NotificationCenter;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewController extends Fragment implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {
	/**
	 * Counter behind generateViewId, shared by every instance; it starts at 1, so the first id
	 * handed out is 1.
	 */
	private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	/**
	 * Modal controllers in the order they were shown. showModal pushes onto it, and dismiss(int)
	 * and onDestroyView remove from it.
	 */
	private static Stack<ViewController> sActiveDialogs = new Stack<ViewController>();

	public interface PresentationCompletionHandler {
		void viewControllerDidFinishPresentation(ViewController viewController, int resultCode);
	}
	
	public static final String NOTIFICATION_MODAL_DIALOG_WILL_HIDE = "dialog.will.hide";
	public static final String NOTIFICATION_MODAL_DIALOG_WILL_SHOW = "dialog.will.show";
	
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_OK = 1;

	protected int mContainerViewId;
	private Dialog mDialog;
	private View mContentView;
	private int mId;
	private boolean mIsShownModally;
	private PresentationCompletionHandler mPresentationHandler;
	private ViewController mParentViewController;
	private Handler mShowVirtualKeyboardTimer;
	
	public ViewController() {
		// The id becomes the content view's id in initUI and the fragment tag in showModal.
		mContainerViewId = generateViewId();
	}
	
	private void cancelShowVirtualKeyboardTimer() {
		if (mShowVirtualKeyboardTimer != null) {
			mShowVirtualKeyboardTimer.removeCallbacksAndMessages(null);
			mShowVirtualKeyboardTimer = null;
		}
	}

	/**
	 * Popping before dismiss() makes every pass shrink the stack, whatever dismiss does to it.
	 */
	public static void dismissActiveDialogs() {
		while (!sActiveDialogs.isEmpty()) {
			sActiveDialogs.pop().dismiss();
		}
	}
	
	/**
	 * Lock-free allocation: read the counter, then compareAndSet the next value, retrying if
	 * another thread changed it in between. Example: a counter at 0x00FFFFFF returns 0x00FFFFFF
	 * and stores 1, so ids stay in 1..0x00FFFFFF.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();

			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Most recently shown modal still on the stack, or null when none is.
	 */
	public static ViewController getActiveDialog() {
		return sActiveDialogs.isEmpty() ? null : sActiveDialogs.peek();
	}

	/**
	 * Called from onActivityCreated only for modals, after onCreateView has set getView(). The
	 * dismiss listener sends any close of the dialog back through onDismiss into dismiss().
	 */
	protected Dialog createDialog(Bundle savedInstanceState) {
		Dialog result = onCreateDialog(savedInstanceState);
		result.setContentView(getView());
		result.setOwnerActivity(getActivity());
		result.setOnDismissListener(this);

		return result;
	}

	public void dismiss() {
		dismiss(RESULT_CANCEL);
	}
	
	public final View getContentView() {
		return mContentView;
	}

	/**
	 * Returns this view controller's identifier. The identifier can be used to
	 * tell apart several nested view controllers of the same class.
	 * 
	 * @return the identifier of this view controller
	 * @see #setIdentifier
	 */
	public final int getIdentifier() {
		return mId;
	}

	public int getModalTheme() {
		return isTablet() || isTv() ? R.style.Theme_RPC_Light_Dialog : R.style.Theme_RPC_Light_Dialog_Phone;
	}

	/**
	 * Returns the navigation controller that is associated with this view
	 * controller. A view controller is associated with a navigation controller
	 * if any of its parent views is a NavigationController. The method returns
	 * NULL if no NavigationController is present in the parent chain.
	 * 
	 * @return the navigation controller that is associated with this view
	 *         controller
	 */
	public final NavigationController getNavigationController() {
		// The search starts at the parent, so a NavigationController never finds itself.
		ViewController vc = getParentViewController();
		while (vc != null) {
			if (vc instanceof NavigationController) {
				return (NavigationController) vc;
			}
			vc = vc.getParentViewController();
		}
		return null;
	}

	public final ViewController getParentViewController() {
		return mParentViewController;
	}

	public final void hideVirtualKeyboard() {
		if (mContentView != null) {
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			// Also drops any pending delayed show, so a queued request cannot reopen the keyboard
			// afterwards.
			mgr.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);
			cancelShowVirtualKeyboardTimer();
		}
	}

	/**
	 * Subclasses supply the view via onCreateContentView; when it returns null, the fragment has
	 * no view and no id is set.
	 */
	protected View initUI(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = onCreateContentView(inflater, container, savedInstanceState);
		if (mContentView != null) {
			mContentView.setId(mContainerViewId);
		}

		return mContentView;
	}

	protected boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	protected boolean isPhone() {
		return AppSettings.getInstance().isPhone();
	}

	public final boolean isShownModally() {
		return mIsShownModally;
	}

	protected boolean isTablet() {
		return AppSettings.getInstance().isTablet();
	}

	protected boolean isTv() {
		return AppSettings.getInstance().isTv();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog is built here because getView() is ready by now; non-modal controllers never
		// get one.
		if (mIsShownModally) {
			mDialog = createDialog(savedInstanceState);
			mDialog.setOnKeyListener(this);
		}
	}

	public boolean onBackKeyPressed() {
		if (isShownModally()) {
			dismiss();
			return true;
		}
		
		return false;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getModalTheme());
		// Not cancelable, so Back is left to onKey, which dismisses through dismiss() with
		// RESULT_CANCEL.
		dialog.setCancelable(false);
		
		return dialog;
	}

	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initUI(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		cancelShowVirtualKeyboardTimer();
		
		// Runs when the view is destroyed while the dialog still exists. remove returns true only
		// if this controller was still stacked, so this path posts will-hide at most once.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog.setOnKeyListener(null);
			mDialog = null;
			mIsShownModally = false;
			if (sActiveDialogs.remove(this)) {
				NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
			}
		}
		
		mContentView = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Ignores dialogs this controller no longer holds, such as one already cleared by
		// dismiss(int) or onDestroyView.
		if (mDialog == dialog) {
			dismiss();
		}
	}

	protected void onHidden() {
		cancelShowVirtualKeyboardTimer();
	}

	protected void onVisible() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Keeps the user-visible hint in step with hide and show before the subclass hooks run.
		setUserVisibleHint(!hidden);
		
		if (!hidden) {
			onVisible();
		} else {
			onHidden();
		}
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		switch (event.getAction()) {
			case KeyEvent.ACTION_UP: {
				return onKeyUp(keyCode, event);
			}
			case KeyEvent.ACTION_DOWN:
			case KeyEvent.ACTION_MULTIPLE: {
				return onKeyDown(keyCode, event);
			}
		}

		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BUTTON_B) || (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			// Only the first event of a held key counts, so holding Back triggers a single back
			// action.
			return (event.getRepeatCount() == 0) ? onBackKeyPressed() : false;
		}
		
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// An exception from a subclass hook is printed, not rethrown, so the modal dialog is still
		// shown.
		try {
			onVisible();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (mIsShownModally) {
			// mDialog was created in onActivityCreated, which runs before onStart.
			mDialog.show();
		}
	}
	
	@Override
	public void onStop() {
		if (mDialog != null) {
			// hide rather than dismiss, so the same dialog reappears on the next onStart.
			mDialog.hide();
		}
		
		try {
			onHidden();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onStop();
	}

	public final void runOnUiThread(Runnable runnable) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(runnable);
		}
	}
	
	public final void safeRunOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		
		// Unlike runOnUiThread, this also drops the runnable when the fragment is not currently
		// added.
		if (activity != null && isAdded()) {
			activity.runOnUiThread(runnable);
		}
		
	}
	
	public final void setIdentifier(int id) {
		mId = id;
	}
	
	protected void setParentViewController(ViewController parentViewController) {
		mParentViewController = parentViewController;
	}
	
	public void showModal(PresentationCompletionHandler handler) {
		// Requires the app's current activity to be a FragmentActivity. The modal flag is set
		// before the commit so that onActivityCreated sees it. The stack push and notification
		// happen at once, though the transaction itself commits later.
		FragmentManager manager = ((android.support.v4.app.FragmentActivity) App.getInstance().getActivity()).getSupportFragmentManager();
		mPresentationHandler = handler;
		mIsShownModally = true;

		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(ViewController.this, String.valueOf(mContainerViewId));
		transaction.commitAllowingStateLoss();
		
		sActiveDialogs.push(ViewController.this);
		NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_SHOW, getTag(), this);
	}

	public boolean shouldFitSystemWindows() {
		return false;
	}

	public final void showVirtualKeyboard(final View view, final int flags) {
		// Needs both a target view and a content view. A new request replaces any pending one, and
		// the keyboard opens 150 ms later. The runnable clears the field itself once it has run.
		if ((view != null) && (mContentView != null)) {
			cancelShowVirtualKeyboardTimer();

			mShowVirtualKeyboardTimer = new Handler();
			mShowVirtualKeyboardTimer.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	
					mgr.showSoftInput(view, flags);
					mShowVirtualKeyboardTimer = null;
				}
			}, 150);
		}
	}

	protected void willDismiss(int result) {
	}

	/**
	 * Order for modals: the subclass hook first, then hiding the keyboard, then one call to the
	 * completion handler, which is cleared so it never fires twice. Non-modal controllers are only
	 * removed, and only while attached to a FragmentManager.
	 */
	public final void dismiss(int result) {
		if (mIsShownModally) {
			willDismiss(result);
			hideVirtualKeyboard();
			if (mPresentationHandler != null) {
				mPresentationHandler.viewControllerDidFinishPresentation(this, result);
				mPresentationHandler = null;
			}
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
	
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			
			transaction.remove(ViewController.this);
			// Allowing state loss lets dismissal happen even after the activity has saved its
			// state.
			transaction.commitAllowingStateLoss();
			mIsShownModally = false;
			// Will-hide is posted whenever the stack holds any entry, even when this controller
			// was not among them.
			if (!sActiveDialogs.isEmpty()) {
				sActiveDialogs.remove(this);
				NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);				
			}
		} else {
			FragmentManager fragmentManager = getFragmentManager();
			
			if (fragmentManager != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(ViewController.this);
				transaction.commit();
			}
		}
	}
}
