/*
 * Handles cancellation of the OAuth dialog by reporting Activity.RESULT_CANCELED through
 * finishWithResult, which notifies the callback and schedules dismissal.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final OAuthDialog dialog;

	DialogCancelListener(OAuthDialog d)
	{
		dialog = d;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		dialog.finishWithResult(Activity.RESULT_CANCELED);
	}
}
