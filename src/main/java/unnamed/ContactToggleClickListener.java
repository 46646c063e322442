/*
 * Handles a click on a recent-contact toggle. When the user is signed in, it adds or removes that
 * row's contact as a recipient. Otherwise ensureLoggedIn starts sign-in and the toggle's own state
 * change is undone.
 */
package unnamed;

import android.view.View;
import android.widget.ToggleButton;

class ContactToggleClickListener implements View.OnClickListener
{
	/** The dialog. */
	final ShareDialog dialog;

	ContactToggleClickListener(ShareDialog d)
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
		if (dialog.ensureLoggedIn())
		{
			// The tag is the row position that bindContactRow stored, used as an index into
			// dialog.shareItems.
			dialog.setContactSelected((Integer)v.getTag(), ((ToggleButton)v).isChecked());
		}
		else
		{
			((ToggleButton)v).setChecked(false);
		}
	}
}
