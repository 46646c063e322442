/*
 * Points the device's HTTP session at the URL from buildServerUrl(3) under /v1, sets its timeouts
 * to 1000 and connects; without a session it does nothing.
 */
package unnamed;

class ConnectSessionTask implements Runnable {
	
	final CloudDevice device; 
	
	ConnectSessionTask( CloudDevice device )
    {
        this.device = device; 
    }

	@Override
	public void run() 
	{
        if ( device.mHttpSession != null )
        {
          device.mHttpSession.updateConfig( CloudDevice.buildServerUrl( 3), "/v1", device.getType() );
          device.mHttpSession.setTimeouts( 1000 );
          device.mHttpSession.connect();
        }
	}
}
