/*
 * Records the message field as the last touched view before focus moves. The focus listeners
 * compare focusedView against it.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class MessageTouchListener implements View.OnTouchListener
{
	/** The dialog. */
	final ShareDialog dialog;

	MessageTouchListener(ShareDialog d)
	{
		super();
		this.dialog = d;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		dialog.focusedView = v;
		// Returning false lets the touch reach the field's normal handling, such as taking focus.
		return false;
	}
}
