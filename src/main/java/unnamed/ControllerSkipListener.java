/*
 * Skip on the welcome step opens the sign-in step without the Facebook-conflict flag.
 */
package unnamed;

import android.view.View;

class ControllerSkipListener implements View.OnClickListener {
	final FirstRunController controller;

	ControllerSkipListener(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.showSignInDialog(false);
	}
}
