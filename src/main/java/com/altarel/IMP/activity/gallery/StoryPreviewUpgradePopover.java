package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.altarel.IMP.ui.view.Popover;
import com.altarel.RealPlayerCloud.R;

/**
 * Upgrade prompt anchored on a view. A non-null CompletionHandler must be given, because each
 * button and the dismissal report to it.
 */
public final class StoryPreviewUpgradePopover implements Popover.OnDismissListener, View.OnClickListener
{
	//======================================================================================
	// Instance data members

	private Popover mPopover;
	private CompletionHandler mCompletionHandler;

	private View mUpgradeButton;
	private View mResetButton;
	private View mCloseButton;

	public interface CompletionHandler
	{
		//======================================================================================
		// Public interfaces

		/**
		 * Sent to the delegate when the popover has been dismissed.
		 *
		 * @param popover The popover that sent the message.
		 */
		void onDismissed(StoryPreviewUpgradePopover popover);

		/**
		 * Sent to the delegate when the user presses the Reset button.
		 *
		 * @param popover The popover that sent the message.
		 */
		void onReset(StoryPreviewUpgradePopover popover);

		/**
		 * Sent to the delegate when the user presses the Upgrade button.
		 *
		 * @param popover The popover that sent the message.
		 */
		void onUpgrade(StoryPreviewUpgradePopover popover);
	}

    //======================================================================================
    // Public interface

	/**
	 * Dismisses the popover window.
	 */
	public void dismiss()
	{
		// Does nothing when the popover is not showing.
		if (mPopover != null)
			mPopover.dismiss();
	}

	/**
	 * Handles clicks on the popover buttons.
	 */
    @Override
    public void onClick(View view)
    {
    	// Close only dismisses; the handler hears of it through onDismiss. Reset and Upgrade
    	// report without dismissing.
    	if (view == mCloseButton)
    		dismiss();
    	else if (view == mResetButton)
            mCompletionHandler.onReset(this);
    	else if (view == mUpgradeButton)
            mCompletionHandler.onUpgrade(this);
    }

    /**
     * Called when the popover is dismissed.
     */
    @Override
	public void onDismiss()
	{
		if (mPopover != null)
		{
			// Nulling the popover first makes onDismissed fire at most once per presentation, and
			// it makes dismiss() a no-op afterwards.
			mPopover = null;

			mCompletionHandler.onDismissed(this);
		}
	}

	/**
	 * Presents the story preview upgrade popover anchored to the specified view.
	 * 
	 * @param view The view to which the popover is anchored.
	 * @param completionHandler The interface to which delegate messages are sent.
	 */
	public void presentFromView(View view, CompletionHandler completionHandler)
	{
		Context context = view.getContext();
		View contentView;

		mPopover = new Popover(context);
		mPopover.setOnDismissListener(this);
		mPopover.showLayoutResource(R.layout.gallery_preview_story_upgrade_layout);
		mPopover.setBackgroundRes(R.drawable.popover_white);
		mPopover.setIgnoreOutsideTouch(true);
		mPopover.setConsumeBackKey(true);

		// Get the anchor view and set the button click listeners.
		contentView = mPopover.getAnchorView();
		mCloseButton = contentView.findViewById(R.id.close);
		mCloseButton.setOnClickListener(this);
		mResetButton = contentView.findViewById(R.id.reset);
		mResetButton.setOnClickListener(this);
		mUpgradeButton = contentView.findViewById(R.id.upgrade);
		mUpgradeButton.setOnClickListener(this);

		// Set before showAt so the handler exists before any button or dismissal can report.
		mCompletionHandler = completionHandler;

		// Show the popover centered on the given view.
		mPopover.showAt(view, 0, 0, Gravity.CENTER, null);
	}
}
