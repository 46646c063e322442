/*
 * Back action for the sign-in step. With the Facebook-conflict flag it pops the navigation stack
 * to its root; otherwise it pops only the top fragment.
 */
package unnamed;

import android.view.View;

class ConflictClickListener implements View.OnClickListener {
	final FirstRunController controller;
	final boolean facebookConflict;

	ConflictClickListener(FirstRunController controller, boolean facebookConflict) {
		this.controller = controller;
		this.facebookConflict = facebookConflict;
	}

	@Override
	public void onClick(View v) {
		if (facebookConflict) {
			controller.stack.popToRoot(false);
		} else {
			controller.stack.popFragment(false);
		}
	}
}
