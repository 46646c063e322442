/*
 * Loads the current share participants on a background thread, converts each one to a CloudItem,
 * and then, on the UI thread, puts the result into the dialog's recent-contacts list and recipient
 * autocomplete. If the dialog is no longer shown when the task finishes, the result is dropped.
 */
package unnamed;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.ArrayList;
import java.util.List;

class LoadRecentContactsTask2 extends AsyncTask<Void, Void, ArrayList<CloudItem>>
{
	final ShareDialog dialog;

	LoadRecentContactsTask2(ShareDialog d)
	{
		super();
		dialog = d;
	}

	@Override
	protected ArrayList<CloudItem> doInBackground(Void[] params)
	{
		return loadParticipants(params);
	}

	protected ArrayList<CloudItem> loadParticipants(Void... params)
	{
		ArrayList<CloudItem> items = new ArrayList<CloudItem>();
		// Runs inside doInBackground, off the UI thread; an empty participant list yields an empty
		// result that still replaces the old contents.
		List<MediaShareParticipant> records = ParticipantUtils.getCurrentParticipants();
		for (MediaShareParticipant participant : records)
		{
			String displayName = participant.getDisplayName();
			String firstName = participant.getFirstName();
			String lastName = participant.getLastName();
			String email = participant.getEmail();
			String userName = participant.getUsername();
			com.altarel.util.URL imageUrl = participant.getImageUrl();
			CloudItem item = CloudItem.fromParticipant(displayName, firstName, lastName, email, userName, imageUrl);
			items.add(item);
		}
		return items;
	}

	@Override
	protected void onPostExecute(ArrayList<CloudItem> result)
	{
		onContactsLoaded(result);
	}

	protected void onContactsLoaded(ArrayList<CloudItem> result)
	{
		// Results that arrive after the dialog is hidden are ignored, so views that are gone are
		// never touched.
		if (dialog.isShown())
		{
			dialog.shareItems.clear();
			dialog.shareItems.addAll(result);
			// The autocomplete adapter is given the same list that backs the recent-contacts rows.
			dialog.receiverAdapter.setItems(dialog.shareItems);
			dialog.progressView.hide();
			// Makes the recent list, whose adapter is the dialog, re-query its count and rows.
			dialog.dataObservable.notifyChanged();
		}
	}
}
