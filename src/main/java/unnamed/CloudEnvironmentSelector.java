/*
 * Lists the configured environment labels in a dialog, flags the one whose value matches the
 * stored "environment" preference, and hands the choice to an EnvironmentSelectionListener.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows selection of the Cloud environment
 *
 */
public final class CloudEnvironmentSelector {

	/**
	 * Read by the listener by row index; must stay index-aligned with the labels.
	 */
	static String[] environmentValues = AppConfig.cloudUrlSetting;
	private static String[] environmentLabels = AppConfig.environmentSetting;

	/**
	 * presents an alert dialog to allow selection of an Cloud environment
	 */
	public static void showEnvironmentPicker(Context context, View parentView) {

		// Defaults to the first value when unset.
		String env = AppUtils.getStringPreference("environment", environmentValues[0]);

		List<ListEntry> options = new ArrayList<ListEntry>(environmentLabels.length);
		for (int i = 0; i < environmentLabels.length; ++i) {
			String envValue = environmentValues[i];
			String envLabel = environmentLabels[i];

			ListEntry entry;
			if (envValue.equals(env)) {
				entry = new ListEntry(envLabel, true);
			} else {
				entry = new ListEntry(envLabel, false);
			}

			options.add(entry);
		}

		// Tells the listener whether to reset the cloud connection after a change.
		Boolean reloadCloud = FirstRunController.isFirstRunDone();
		AlertDialogFragment.show("Environment Selection", options, true, new EnvironmentSelectionListener(reloadCloud, parentView));
	}
}
