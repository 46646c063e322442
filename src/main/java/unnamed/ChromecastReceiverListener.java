/*
 * Saves the receiver picked in the dialog as the "receiver" preference and shows its name in the
 * parent view's tip, if a view was given.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * Sets the selected Chromecast receiver 
 *
 */
final class ChromecastReceiverListener implements DialogHideListener {

	final View parentView;

	ChromecastReceiverListener(View parentView) {

		this.parentView = parentView;
	}

	@Override
	public void onDialogHidden(BaseDialog dialog, int optionId) {

		// Ids under 1000 are ignored; 1002 maps to index 2, the third receiver.
		if (optionId >= 1000) {
			optionId -= 1000;

			AppUtils.setStringPreference("receiver", AppConfig.getReceiverIds()[optionId]);

			if (parentView != null) {
				TextView textView = (TextView) parentView.findViewById(R.id.chromecast_settings_receiver_tip);
				textView.setVisibility(View.VISIBLE);
				textView.setText(AppConfig.getReceiverNames()[optionId]);
			}
		}
	}
}
