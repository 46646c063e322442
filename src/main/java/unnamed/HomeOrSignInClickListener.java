/*
 * On TV the click shows the missing-account error on the Home activity. Elsewhere it opens a
 * CreateAccountDialog whose back action imports through the camera roll dialog and whose close
 * action only dismisses it. In both cases the sign-in dialog is then dismissed.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;

class HomeOrSignInClickListener implements View.OnClickListener {
	final CameraRollDialog cameraRollDialog;
	final MediaDevice device;
	final Activity activity;
	final SignInDialog signInDialog;

	HomeOrSignInClickListener(CameraRollDialog callback, MediaDevice cloudDevice, Activity activity,
	                          SignInDialog signInDialog) {
		this.cameraRollDialog = callback;
		this.device = cloudDevice;
		this.activity = activity;
		this.signInDialog = signInDialog;
	}

	@Override
	public void onClick(View v) {
		if (DeviceType.getInstance().isTv()) {
			Home activity = (Home) App.getInstance().getActivity();
			activity.showMissingAccountError();
		} else {
			CreateAccountDialog cad = new CreateAccountDialog();
			cad.setBackAction(new SignInSuccessRunnable(HomeOrSignInClickListener.this, cad));
			cad.setCloseListener(new DismissDialogRunnable(HomeOrSignInClickListener.this, cad));
			cad.showDialog(null);
		}
		signInDialog.dismiss();
	}
}
