/*
 * Installed on the recipient entry by setupViews. On the Done action, or on an Enter key-down, it
 * moves focus to the contacts-add button and reports the event as handled.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class MessageEditorActionListener
	implements TextView.OnEditorActionListener
{
	final ShareDialog dialog;

	MessageEditorActionListener(ShareDialog d)
	{
		this.dialog = d;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean handled = false;
		// && binds tighter than ||, so the test is Done, or a non-null Enter key-down event; event
		// is only dereferenced after the null check.
		if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			dialog.contactsAddButton.requestFocus();
			handled = true;
		}
		return handled;
	}
}
