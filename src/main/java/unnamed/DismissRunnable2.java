/*
 * Dismisses the given OAuth dialog when run; finishWithResult hands it to App.runOnActivity.
 */
package unnamed;

class DismissRunnable2 implements Runnable
{
	final OAuthDialog dialog;

	DismissRunnable2(OAuthDialog d)
	{
		dialog = d;
	}

	@Override
	public void run()
	{
		dialog.dismiss();
	}
}
