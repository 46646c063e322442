/*
 * Shows the Mixpanel account names in a dialog, flagging the one equal to the current Mixpanel
 * key, and passes the choice to a MixPanelAccountListener.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows account selection for Mixpanel
 *
 */
public final class MixPanelAccountSelector {

	/**
	 * Picked once at class load: debuggable builds use the alternate name and token lists, and the
	 * listener reads them by row index.
	 */
	static String[] accountNames = AppUtils.isDebuggable() ? AppConfig.mixpanelAccountAlt : AppConfig.mixpanelAccount;
	static String[] accountTokens = AppUtils.isDebuggable() ? AppConfig.mixpanelTokenAlt : AppConfig.mixpanelToken;

	/**
	 * presents an alert dialog to allow selection of a Mixpanel account
	 */
	public static void showMixPanelAccountPicker(Context context, View parentView) {

		String account = AppUtils.getMixpanelKey();

		List<ListEntry> options = new ArrayList<ListEntry>(accountNames.length);
		for (String accountName : accountNames) {
			ListEntry entry;
			// Matching is by name, not by token.
			if (accountName.equals(account)) {
				entry = new ListEntry(accountName, true);
			} else {
				entry = new ListEntry(accountName, false);
			}

			options.add(entry);
		}

		AlertDialogFragment.show("MixPanel Account Selection", options, true, new MixPanelAccountListener(parentView));
	}
}
