/*
 * Controls what happens when the recipient entry gains or loses focus. On large screens it only
 * makes sure the user is signed in. On small screens it also hides or shows the recent-contacts
 * frame, and it hides the keyboard when focus changed without a touch.
 */
package unnamed;

import android.view.View;

class RecipientFocusListener implements View.OnFocusChangeListener
{
	/** The dialog. */
	final ShareDialog dialog;

	RecipientFocusListener(ShareDialog d)
	{
		dialog = d;
	}

	/**
	 * On focus change.
	 *
	 * @param v the v
	 * @param hasFocus the has focus
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (dialog.isLargeScreen())
		{
			// Focusing without a cloud sign-in starts sign-in and sends focus away to the
			// contacts-add button.
			if ((hasFocus) && (!dialog.ensureLoggedIn()))
			{
				dialog.contactsAddButton.requestFocus();
			}
		}
		else if (hasFocus)
		{
			if (dialog.ensureLoggedIn())
			{
				dialog.recentFrame.setVisibility(View.GONE);
			}
			else if ((dialog.focusedView == null) || (!LibraryUtils.isCloudSignedIn()))
			{
				dialog.contactsAddButton.requestFocus();
			}
			dialog.focusedView = null;
		}
		else
		{
			// When signed in with email sharing on, the recent frame returns unless the message
			// field was touched, since that field's focus listener hides the frame.
			if ((LibraryUtils.isCloudSignedIn()) && (dialog.emailToggle.isChecked()) && (dialog.focusedView != dialog.messageEdit))
			{
				dialog.recentFrame.setVisibility(View.VISIBLE);
			}
			// When not signed in, the frame returns only if this entry itself was the touched
			// view.
			if ((!LibraryUtils.isCloudSignedIn()) && (dialog.emailToggle.isChecked()) && (dialog.focusedView == v))
			{
				dialog.recentFrame.setVisibility(View.VISIBLE);
			}
			if (dialog.focusedView == null)
			{
				dialog.hideKeyboard(0);
			}
		}
	}
}
