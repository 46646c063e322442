/*
 * Forwards a click anywhere on a recent-contact row to that row's toggle, so tapping the row
 * selects the contact just as tapping the toggle does.
 */
package unnamed;

import android.view.View;

class ContactRowClickListener
	implements View.OnClickListener
{
	/** The dialog. */
	final ShareDialog dialog;

	ContactRowClickListener(ShareDialog d)
	{
		super();
		this.dialog = d;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		((ContactViewHolder)v.getTag()).checkBox.performClick();
	}
}
