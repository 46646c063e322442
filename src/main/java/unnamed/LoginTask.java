/*
 * Refreshes the HTTP client, then validates the device's session with the auth helper, which is
 * created on first use. The outcome goes to the optional callback.
 */
package unnamed;

class LoginTask implements Runnable 
{
    final CloudDevice device; 
    final DeviceCallback callback;
    
    LoginTask( CloudDevice cloudDevice, DeviceCallback deviceCallback )
    {
        device = cloudDevice; callback = deviceCallback;
    }

	@Override
	public void run() {
        device.updateHttpClient();
        if ( device.mAuthHelper == null )
          device.mAuthHelper = new CloudUserManager();

        int resultCode = device.mAuthHelper.validateSession( device.mHttpSession );
        if ( this.callback != null )
        {
          Exception error = null;
          // An error is built only when the session's last error has a non-empty message; the code
          // returned by validateSession becomes its code.
          if ( ( this.device.mHttpSession.getLastError() != null ) && ( !this.device.mHttpSession.getLastError().getMessage().isEmpty() ) )
          {
            error = new ServiceException( resultCode, "", this.device.mHttpSession.getLastError().getMessage() );
            AppLog.error( "RP-CloudDevice", "LOGIN ERROR : " + error.getMessage() );
          }
          // Like the callback, the manager update happens only when a callback was given.
          this.device.setManager( this.device.mAuthHelper.getCurrentUser() );
          this.callback.onComplete( this.device, error );
        }

	}
}
