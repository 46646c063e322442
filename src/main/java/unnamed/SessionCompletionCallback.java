/*
 * On completion, first clears the session item's pending state, then tells the optional device
 * callback. The callback gets the stored media device instead of the library, plus the exception
 * unchanged.
 */
package unnamed;

@SuppressWarnings("all")
class SessionCompletionCallback implements CompletionCallback2 {
	
	final CloudDevice device; 
	final MediaLibraryItem session;
	final DeviceCallback callback;
	final MediaDevice request;
	
	SessionCompletionCallback( CloudDevice paramCloudDevice, MediaLibraryItem paramMediaLibraryItem, DeviceCallback paramDeviceCallback, MediaDevice paramMediaDevice )
    {
		device = paramCloudDevice; session = paramMediaLibraryItem; callback = paramDeviceCallback; request = paramMediaDevice; 
    }

	@Override
	public void onComplete( MediaLibrary paramMediaLibrary, Exception paramException )
    {
		session.resetPendingState();
        if ( callback != null )
          callback.onComplete( request, paramException );
    }

}
