/*
 * Performs one refresh pass of the cloud device and re-arms the periodic refresh when the device
 * is available. The connected flag acts as a guard, so an overlapping pass returns early. The flag
 * is cleared on both the normal and the exception path.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class DeviceUpdateTask implements Runnable
{	
	final CloudDevice device;
	
	private Context context = null;
	
	DeviceUpdateTask( CloudDevice cloudDevice, Context appContext )
    {
        device = cloudDevice;
        context = appContext;
    }

	@Override
	public void run() 
	{
		try
	    {
		  if ( device.isConnected() )
		    return;

		  device.setConnected( true );
	      if ( device.mHttpSession != null )
	      {
	         // A full refresh runs when mNeedRefresh and mForceSync are both set, or when
	         // mOldLastMediaUpdate is 0. Otherwise a delta runs after the access check, and a
	         // negative delta result falls back to a full refresh.
	         if ( ( device.mNeedRefresh && device.mForceSync ) || ( device.mOldLastMediaUpdate == 0 ) )
	         {
	        	device.checkAccessToDevice();
	            device.fullRefreshCloudMovies();
	         }
	         else if ( device.checkAccessToDevice() )
	         {
	            if ( device.reconcileDelta() < 0 )
	            {
	              device.fullRefreshCloudMovies();
	            }
	         }
	             
	         // From now on, a pass that finds mNeedRefresh set takes the full-refresh branch.
	         device.mForceSync = true;
	       }

	       if ( device.isAvailable() )
	         device.setScheduledFuture( device.mScheduler.schedule( device.mRefreshGroupTask, device.getPollInterval(), TimeUnit.MILLISECONDS ) );

	        device.setConnected( false );
	      }
	      catch( Exception e )
	      {
	         AppLog.warning( "RP-CloudDevice", "Failed to update the device", e );
	         device.setConnected( false );
	         if ( device.isAvailable() )
	           device.setScheduledFuture( device.mScheduler.schedule( device.mRefreshGroupTask, device.getPollInterval(), TimeUnit.MILLISECONDS ) );
	      }
	}
}
