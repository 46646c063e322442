/*
 * Callback for the email sign-in that ensureLoggedIn starts; after a successful sign-in it reloads
 * the recent contacts, and a failed one does nothing.
 */
package unnamed;

class EmailAuthCallback implements AuthCallback
{
	final ShareDialog dialog;

	EmailAuthCallback(ShareDialog d)
	{
		super();
		dialog = d;
	}

	@Override
	public void onResult(boolean signedIn)
	{
		if (signedIn)
		{
			dialog.loadRecentContacts();
		}
	}
}
