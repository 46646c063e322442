/*
 * Callback for the Twitter sign-in started by startTwitterAuth. On success it clicks the Twitter
 * toggle on and unchecks email when the user is not cloud-signed-in.
 */
package unnamed;

class TwitterAuthCallback
	implements AuthCallback
{
	final ShareDialog dialog;

	TwitterAuthCallback(ShareDialog sd)
	{
		this.dialog = sd;
	}

	@Override
	public void onResult(boolean authenticated)
	{
		if (authenticated)
		{
			dialog.twitterToggle.performClick();
			if ((!LibraryUtils.isCloudSignedIn()) && (dialog.emailToggle.isChecked()))
			{
				dialog.emailToggle.performClick();
			}
		}
		// Cleared on success and failure alike, so another sign-in can be scheduled.
		dialog.pendingHandler = null;
	}
}
