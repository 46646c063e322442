/*
 * Back action for the create-account step; it pops only the top fragment off the controller's
 * navigation stack.
 */
package unnamed;

import android.view.View;

class CreateAccountClickListener implements View.OnClickListener {
	final FirstRunController controller;

	CreateAccountClickListener(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.stack.popFragment(false);
	}
}
