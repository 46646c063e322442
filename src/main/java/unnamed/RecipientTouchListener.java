/*
 * Records the recipient entry as the last touched view and returns false, so the touch still
 * reaches the entry's normal handling.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class RecipientTouchListener implements View.OnTouchListener
{
	/** The dialog. */
	final ShareDialog dialog;

	RecipientTouchListener(ShareDialog d)
	{
		super();
		dialog = d;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		dialog.focusedView = v;
		return false;
	}
}
