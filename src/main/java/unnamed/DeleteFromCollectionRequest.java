/*
 * Deletes the request's media item from the given collection, using the action name for the
 * request code. The server's reply text decides whether the callback sees success or failure.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

public class DeleteFromCollectionRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	DeleteFromCollectionRequest( RequestDispatcher requestDispatcher, TaskParams params )
    {
        super( requestDispatcher );

        dispatcher = requestDispatcher;
        
   
        setTaskType( 2 );
        setRequest( params );
        httpContext = new BasicHttpContext();
    }

	/**
	 * A reply counts as success when it contains 204 anywhere; a null reply counts as failure.
	 */
	private boolean isNoContent(String result) 
	{
        return (result != null) && (result.contains("204"));
    }

	@SuppressWarnings("unused")
	@Override
	public void run()
	{
		EntityDeleteRequest remover =  new EntityDeleteRequest( dispatcher.config );
		String result = remover.deleteEntity( request.mediaItem.getPersistentId(), (String)request.params.get( "collection_ids" ), dispatcher.actionName( request.code ) );
		
		DeviceCallback callback = (DeviceCallback)request.callback;
		
		if ( isNoContent( result ) )
		{
			if ( callback != null )
				callback.onComplete( dispatcher.device, null );
		}
		else
		{	
			// The failure exception carries the raw reply text as its message.
			if ( callback != null )
				callback.onComplete( dispatcher.device, new Exception( result ) );
		}
	}
}
