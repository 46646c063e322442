/*
 * Hides or shows the system bars of one view through its system UI flags, and mirrors what the
 * system then reports. The constructor installs a callback only when UIUtils.hasNavigationBar()
 * holds; that callback sets mIsVisible and tells the listener. setNavBarVisibility changes the
 * flags, and the system answers through that callback. doCleanUp detaches the callback and drops
 * both references, after which setNavBarVisibility does nothing.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.altarel.IMP.ui.viewcontroller.UIUtils;

public class NavigationBarVisibilityController
{
	/**
	 * Starts true and changes only in the callback, so on a device without a navigation bar it
	 * stays true.
	 */
	protected boolean mIsVisible = true;

	// ===========================================================================
	// listener. Any class which will be interested for the nav bar visibility must implement this
	// interface
	public interface NavigationBarVisibilityChangeListener
	{
		void onNavBarDidHide();

		void onNavBarDidShow();
	}

	private View mView;
	private NavigationBarVisibilityChangeListener mListener;

	// --------------------------------------------------------------------
	public NavigationBarVisibilityController(View view, NavigationBarVisibilityChangeListener listener)
	{
		mView = view;
		mListener = listener;

		if (UIUtils.hasNavigationBar())
		{
			mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// Visibility is judged by the FULLSCREEN bit alone, which setNavBarVisibility
					// sets only when hiding.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
					{
						mIsVisible = true;
						mListener.onNavBarDidShow();
					}
					else
					{
						mIsVisible = false;
						mListener.onNavBarDidHide();
					}
				}
			});
		}
	}

	// ---------------------------------------------------------------------------
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setNavBarVisibility(boolean on)
	{
		if (UIUtils.hasNavigationBar() && mView != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				int visibility;
				if (!on)
				{
					visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
				}
				else
				{
					// The layout flags are kept when showing, so content keeps its full-screen
					// layout and does not shift as the bars come and go.
					visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				}
				mView.setSystemUiVisibility(visibility);
			}
		}
	}

	// ---------------------------------------------------------------------------
	public boolean isNavBarVisible()
	{
		return mIsVisible;
	}

	// ---------------------------------------------------------------------------
	/**
	 * Releases the references to the view and the listener.
	 */
	public void doCleanUp()
	{
		if (UIUtils.hasNavigationBar() && mView != null)
		{
			mView.setOnSystemUiVisibilityChangeListener(null);
		}
		mView = null;
		mListener = null;
	}
}
