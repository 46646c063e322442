/*
 * Sign-in action for the signed-out home-network no-devices overlay, which runs the fragment's
 * navigateHomeBack.
 */
package unnamed;

class HomeNetworkSignInRunnable implements Runnable
{
	final VideoPageFragment fragment;
	
	HomeNetworkSignInRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run()
	{
		fragment.navigateHomeBack();
	}
}
