/*
 * Continue on the welcome step. On TV devices it asks the Home activity to show a missing-account
 * error; elsewhere it opens the create-account step.
 */
package unnamed;

import android.view.View;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;

class WelcomeClickListener implements View.OnClickListener {
	final FirstRunController controller;

	WelcomeClickListener(FirstRunController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		if (DeviceType.getInstance().isTv()) {
			((Home) App.getInstance().getActivity()).showMissingAccountError();
		} else {
			controller.showCreateAccount();
		}
	}
}
