/*
 * Closes the device's HTTP session when one exists; the field itself stays set.
 */
package unnamed;

class CloseTask implements Runnable {
	
	final CloudDevice device;

    CloseTask( CloudDevice device )
    {
        this.device = device;
    }

	@Override
	public void run() 
	{
        if ( device.mHttpSession != null )
        {
          device.mHttpSession.close();
        }
	}
}
