/*
 * Deferred sign-in handler: calls the fragment's getCurrentGroup, which removes the CloudSignIn
 * action tile.
 */
package unnamed;

class CloudSignInTask implements Runnable 
{	
	final MediaBrowserFragment fragment;
	
	CloudSignInTask(MediaBrowserFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void run() 
	{
		fragment.getCurrentGroup();
	}
	
}
