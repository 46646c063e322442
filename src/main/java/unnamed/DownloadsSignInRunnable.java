/*
 * Sign-in action for the signed-out downloads overlay, which runs the fragment's navigateHomeBack.
 */
package unnamed;

class DownloadsSignInRunnable implements Runnable
{
	final VideoPageFragment fragment;
	
	DownloadsSignInRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run()
	{
		fragment.navigateHomeBack();
	}
}
