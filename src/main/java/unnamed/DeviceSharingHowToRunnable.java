/*
 * Action for the signed-in empty home-network overlay, which opens the device-sharing how-to cloud
 * page in a new WebDialogFragment.
 */
package unnamed;

class DeviceSharingHowToRunnable implements Runnable
{
	final VideoPageFragment fragment;
	
	DeviceSharingHowToRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run()
	{
		new WebDialogFragment().loadUrl(AppUtils.buildCloudUrl("howto/devicesharing?dest=app"), null);
	}
}
