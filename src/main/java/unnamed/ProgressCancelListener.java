/*
 * Cancelling the loading ProgressDialog cancels the whole OAuth sign-in, reporting
 * Activity.RESULT_CANCELED through finishWithResult.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final OAuthDialog dialog;

	ProgressCancelListener(OAuthDialog d)
	{
		dialog = d;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		this.dialog.finishWithResult(Activity.RESULT_CANCELED);
	}
}
