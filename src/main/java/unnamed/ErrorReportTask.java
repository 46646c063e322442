/*
 * Signs the device out, then shows an error dialog for the stored code. The stored error must be a
 * non-null Exception, because it is cast and its message is read.
 */
package unnamed;

class ErrorReportTask implements Runnable {
	
	final CloudDevice device; 
	boolean retry;
    Object error;
    int errorCode;

    public ErrorReportTask( CloudDevice cloudDevice, boolean retryRequest, Object errorObject, int code )
    {
        device = cloudDevice;
        retry = retryRequest;
        error = errorObject;
        errorCode = code;
           
    }

	@Override
	public void run() {
        CloudDevice.signOutDevice( device, retry, this.error );
        Exception localException = (Exception)this.error;
        CloudErrors.showErrorDialog( errorCode, localException.getMessage() );  
	}

}
