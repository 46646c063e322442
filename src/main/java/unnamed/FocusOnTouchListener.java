/*
 * Gives a touched group row focus before its click is handled, and returns false so the click
 * still reaches CollectionsDialog.onClick.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener implements View.OnTouchListener {
	final CollectionsDialog owner;

	FocusOnTouchListener(CollectionsDialog collectionsDialog) {
		owner = collectionsDialog;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.requestFocus();
		return false;
	}
}
