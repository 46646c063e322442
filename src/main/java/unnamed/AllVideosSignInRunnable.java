/*
 * Action for the signed-out all-videos overlay, which calls the fragment's navigateHomeBack when
 * run.
 */
package unnamed;

class AllVideosSignInRunnable implements Runnable
{
	final VideoPageFragment fragment;
	
	AllVideosSignInRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run()
	{
		fragment.navigateHomeBack();
	}
}
