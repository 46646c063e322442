/*
 * Saves the Mixpanel account picked in the dialog, name and token together, rebuilds the analytics
 * instance and shows the name in the parent view's tip.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * Listener of account selector
 *
 */
final class MixPanelAccountListener implements DialogHideListener {

	final android.view.View view;

	MixPanelAccountListener(View view) {

		this.view = view;
	}

	@Override
	public void onDialogHidden(BaseDialog dialog, int optionId) {

		// Ids under 1000 are ignored; 1001 takes name and token at index 1, so both arrays must
		// stay aligned.
		if (optionId >= 1000) {
			optionId -= 1000;

			AppUtils.setStringPreference("mixpanel", MixPanelAccountSelector.accountNames[optionId]);
			AppUtils.setStringPreference("mixpanel_token", MixPanelAccountSelector.accountTokens[optionId]);

			MediaAnalytics.recreateInstance();

			if (view != null) {
				TextView textView = (TextView) view.findViewById(R.id.mixpanel_account_tip);
				textView.setVisibility(View.VISIBLE);
				textView.setText(MixPanelAccountSelector.accountNames[optionId]);
			}
		}
	}
}
