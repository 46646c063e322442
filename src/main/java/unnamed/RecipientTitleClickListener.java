/*
 * Tapping the recipient title moves focus to the recipient entry, which runs
 * RecipientFocusListener's sign-in check; the keyboard is shown only when the user is
 * cloud-signed-in.
 */
package unnamed;

import android.view.View;

class RecipientTitleClickListener implements View.OnClickListener
{
	/** The dialog. */
	final ShareDialog dialog;

	RecipientTitleClickListener(ShareDialog d)
	{
		super();
		dialog = d;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		dialog.receiverEntry.requestFocus();
		if (LibraryUtils.isCloudSignedIn())
		{
			dialog.showKeyboard(dialog.receiverEntry, 0);
		}
	}
}
