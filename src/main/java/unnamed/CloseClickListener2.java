/*
 * Click listener that cancels the given OAuth dialog, reporting Activity.RESULT_CANCELED through
 * finishWithResult.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

class CloseClickListener2 implements View.OnClickListener
{
	final OAuthDialog dialog;

	CloseClickListener2(OAuthDialog d)
	{
		dialog = d;
	}

	@Override
	public void onClick(View v)
	{
		dialog.finishWithResult(Activity.RESULT_CANCELED);
	}
}
