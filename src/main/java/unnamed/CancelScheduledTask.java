package unnamed;

import java.util.concurrent.ScheduledFuture;

class CancelScheduledTask implements Runnable 
{
	final CloudDevice device;
	
	CancelScheduledTask( CloudDevice paramCloudDevice )
    {
        device = paramCloudDevice; 
    }

	@Override
	public void run() 
	{
        ScheduledFuture<?> localScheduledFuture = device.getScheduledFuture();
        if ( localScheduledFuture != null )
          localScheduledFuture.cancel( false );
        device.setScheduledFuture( null );
	}
}
