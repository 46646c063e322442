/*
 * Brings a device online in a fixed order. It restores saved device info and refreshes the HTTP
 * client, then either logs in or creates a request dispatcher. Only when that succeeds does it
 * start the device's content values, listeners and services, and sync the share policy if stale.
 */
package unnamed;

class ConnectTask implements Runnable
{
	final CloudDevice device; 
	
	AccountInfo credentials;
    String loginType;
    

    /**
     * Credentials and login type are kept only for type 8 devices, and a null type falls back to
     * the default login type. Other devices ignore the account.
     */
    public ConnectTask( CloudDevice device, AccountInfo account, String type )
    {
        this.device = device;
         
        credentials = null;
        loginType = "dev.co.login";

        if ( device.getType() == 8 )
        {
          credentials = account;
          if ( type == null )
            type = "dev.co.login";
          loginType = type;
        }
    }

	@Override
	public void run()
    {
        device.restoreDeviceInfo();
        device.updateHttpClient();
        boolean ok = true;
        if ( device.getType() == 8 )
          ok = device.handleLogin( credentials, loginType );
        else
          device.mRequestHandler = new RequestDispatcher( device.mHttpSession, device );

        if ( ok )
        {
          device.initContentValues();
          device.registerListeners();
          device.startServices();
          SharePolicyRegistry.syncIfStale();
        }
    }
}
