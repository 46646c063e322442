/*
 * Action for the signed-in home-network no-devices overlay, which opens the device-sharing how-to
 * cloud page in a new WebDialogFragment.
 */
package unnamed;

class NoDevicesHowToRunnable implements Runnable
{
	final VideoPageFragment fragment;
	
	NoDevicesHowToRunnable(VideoPageFragment f)
	{
		fragment = f;
	}
	
	public void run()
	{
		new WebDialogFragment().loadUrl(AppUtils.buildCloudUrl("howto/devicesharing?dest=app"), null);
	}
}
