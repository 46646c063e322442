/*
 * Used only on small screens. While the message field has focus with email sharing on, it hides
 * the recent contacts, buttons, title and media image, and it brings them back when focus leaves.
 */
package unnamed;

import android.view.View;

class MessageFocusListener implements View.OnFocusChangeListener
{
	/** The dialog. */
	final ShareDialog dialog;

	MessageFocusListener(ShareDialog d)
	{
		this.dialog = d;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			if (dialog.emailToggle.isChecked())
			{
				dialog.recentFrame.setVisibility(View.GONE);
				dialog.buttonFrame.setVisibility(View.GONE);
				dialog.itemTitle.setVisibility(View.GONE);
				dialog.mediaImage.setVisibility(View.GONE);
			}
			// Cleared so the next focus loss can tell whether a touch on another view caused it.
			dialog.focusedView = null;
		}
		else
		{
			// A null value means no touch moved focus, so the keyboard is hidden here.
			if (dialog.focusedView == null)
			{
				dialog.hideKeyboard(0);
			}
			if (dialog.emailToggle.isChecked())
			{
				dialog.mediaImage.setVisibility(View.VISIBLE);
				dialog.itemTitle.setVisibility(View.VISIBLE);
				dialog.buttonFrame.setVisibility(View.VISIBLE);
				// The recent frame stays hidden when the recipient entry was touched, because that
				// entry is taking focus.
				if (dialog.focusedView != dialog.receiverEntry)
				{
					dialog.recentFrame.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
