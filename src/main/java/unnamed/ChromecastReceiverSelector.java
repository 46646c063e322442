/*
 * Builds one dialog row per configured receiver name, flagging the row whose id equals the stored
 * choice, and shows it with a ChromecastReceiverListener that saves the new pick.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows selection of the Chromecast Receiver ids
 *
 */
public final class ChromecastReceiverSelector {

	/**
	 * presents an alert dialog to allow selection of a Chromecast Receiver id
	 */
	public static void showChromecastReceiverPicker(Context context, View parentView) {

		// With no stored preference the first receiver id counts as current.
		String receiverId = AppUtils.getStringPreference("receiver", AppConfig.getReceiverIds()[0]);

		List<ListEntry> options = new ArrayList<ListEntry>(AppConfig.getReceiverNames().length);
		for (int i = 0; i < AppConfig.getReceiverNames().length; ++i) {
			// Ids and names share an index, so both arrays must stay aligned.
			String recId = AppConfig.getReceiverIds()[i];
			String recName = AppConfig.getReceiverNames()[i];

			ListEntry entry;
			if (recId.equals(receiverId)) {
				entry = new ListEntry(recName, true);
			} else {
				entry = new ListEntry(recName, false);
			}

			options.add(entry);
		}

		AlertDialogFragment.show("Chromecast Receiver Selection", options, true, new ChromecastReceiverListener(parentView));
	}
}
