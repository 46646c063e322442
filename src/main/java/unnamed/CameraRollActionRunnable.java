/*
 * Action for the empty camera-roll overlay, which calls the fragment's hideHomeNavigation when
 * run.
 */
package unnamed;

class CameraRollActionRunnable implements Runnable
{
	final VideoPageFragment fragment;
	
	CameraRollActionRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run()
	{
		fragment.hideHomeNavigation();
	}
}
