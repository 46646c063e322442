/*
 * Action for the signed-in empty downloads overlay, which opens the download how-to cloud page in
 * a new WebDialogFragment.
 */
package unnamed;

class DownloadHowToRunnable implements Runnable
{
	final VideoPageFragment fragment;
	
	DownloadHowToRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run()
	{
		new WebDialogFragment().loadUrl(AppUtils.buildCloudUrl("howto/download?dest=app"), null);
	}
}
