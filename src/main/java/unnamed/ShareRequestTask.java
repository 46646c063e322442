/*
 * Resolves the file URL for a request against a fresh /v1 config built from buildServerUrl(1),
 * with no candidate authorization and no HTTP context. Only a KEY_AUTH param can supply
 * authorization.
 */
package unnamed;

class ShareRequestTask implements Runnable {
	
	final CloudDevice device; 
	
	private TaskParams request;  

    public ShareRequestTask( CloudDevice paramCloudDevice, TaskParams paramTaskParams )
    {
        device = paramCloudDevice; request = paramTaskParams;  
    }

	@Override
	public void run() {
        ServerObject serverObject = new ServerObject( CloudDevice.buildServerUrl( 1 ), "/v1", device.getType() );
        RequestDispatcher.resolveUrl( this.request, null, serverObject, this.device, null );
	}

}
