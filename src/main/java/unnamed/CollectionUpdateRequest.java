/*
 * Calls deleteFromCollection for the item id in the params, passing the raw request code. It then
 * reports the request's error to the optional device callback, naming the dispatcher's device.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

class CollectionUpdateRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	CollectionUpdateRequest( RequestDispatcher dispatcher, TaskParams params )
    {
        super( dispatcher );
        this.dispatcher = dispatcher; 
   
        setTaskType( 302 );
        setRequest( params );
        httpContext = new BasicHttpContext();
    }
	
	@Override
	public void run()
	{
		CollectionRequest collectionRequest =  new CollectionRequest( dispatcher.config );
		collectionRequest.deleteFromCollection( (String)request.params.get( "id" ), request.code );
		
		DeviceCallback callback = (DeviceCallback)request.callback;
		if ( callback != null ) {
			callback.onComplete( dispatcher.device, collectionRequest.getError() );
		}
	}
}
