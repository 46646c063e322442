package unnamed;

import org.apache.http.protocol.BasicHttpContext;

class CollectionUpdateRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	CollectionUpdateRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
    {
        super( paramRequestDispatcher );
        dispatcher = paramRequestDispatcher; 
   
        setTaskType( 302 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
    }
	
	@Override
	public void run()
	{
		CollectionRequest localCollectionRequest =  new CollectionRequest( dispatcher.config );
		// The request code is passed as the delete mode. The callback gets only the request's
		// error and no data.
		localCollectionRequest.deleteFromCollection( (String)request.params.get( "id" ), request.code );
		
		DeviceCallback localDeviceCallback = (DeviceCallback)request.callback;
		if ( localDeviceCallback != null ) {
			localDeviceCallback.onComplete( dispatcher.device, localCollectionRequest.getError() );
		}
	}
}
