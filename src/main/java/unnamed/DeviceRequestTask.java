/*
 * Refreshes the user token against the /v1 API, but only for type 8 devices that already have an
 * auth helper.
 */
package unnamed;

class DeviceRequestTask implements Runnable
{
	final CloudDevice device;
	
	DeviceRequestTask( CloudDevice cloudDevice )
    {
        device = cloudDevice;
        }

	@Override
	public void run() 
	{
        if ( ( device.mAuthHelper != null ) && ( device.getType() == 8 ) )
          device.mAuthHelper.refreshUserToken( device.getManager(), device.mHttpSession, CloudDevice.buildServerUrl( 3 ), "/v1" );

	}
}
