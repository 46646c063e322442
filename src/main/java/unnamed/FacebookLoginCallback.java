/*
 * Finishes the social-login step of a cloud device sign-in. On failure it clears the device's
 * connecting flag and reports the error. On success it marks the session's account as verified
 * according to the keep-signed-in choice, then starts the connect task on a new thread.
 */
package unnamed;

class FacebookLoginCallback implements DeviceErrorCallback
{
	final CloudDevice device;
	final FacebookDevice session;
	final boolean keepSignedIn;
	final DeviceErrorCallback callback;
	
	FacebookLoginCallback(CloudDevice device, FacebookDevice session, boolean keepSignedIn, DeviceErrorCallback callback)
	{
		this.device = device;
		this.session = session;
		this.keepSignedIn = keepSignedIn;
		this.callback = callback;
	}
	
	@Override
	public void onError(MediaDevice device, Exception ex)
	{
		if (ex != null)
		{
			this.device.mIsConnecting = false;
			// callback is called here without a null check, so it must be non-null for the error
			// path.
			callback.onError(this.device, ex); 
		}
		else 
		{
			AccountInfo user = session.getManager();
			if (user != null) user.setVerified(keepSignedIn);
			// The connect task runs even when the session returns no account, and it receives that
			// null user.
			new Thread(new ConnectTask(this.device, user, "dev.co.login.via.fb")).start();
	    }
	}
}
