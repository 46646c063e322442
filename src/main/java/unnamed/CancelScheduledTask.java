/*
 * Cancels the device's pending scheduled refresh, if any, and always clears the stored future.
 * Passing false to cancel lets a refresh that is already running finish.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;

class CancelScheduledTask implements Runnable 
{
	final CloudDevice device;
	
	CancelScheduledTask( CloudDevice device )
    {
        this.device = device; 
    }

	@Override
	public void run() 
	{
        ScheduledFuture<?> future = device.getScheduledFuture();
        if ( future != null )
          future.cancel( false );
        device.setScheduledFuture( null );
	}
}
