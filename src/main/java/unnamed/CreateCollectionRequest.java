/*
 * Creates a collection from the title and collection_ids params, then hands the new id to the
 * optional data callback along with the request's error.
 */
package unnamed;

import java.util.HashMap;

import org.apache.http.protocol.BasicHttpContext;

public class CreateCollectionRequest extends CloudTask 
{	
	final RequestDispatcher dispatcher;
	
	CreateCollectionRequest( RequestDispatcher dispatcher, TaskParams params )
    {
        super( dispatcher );
        this.dispatcher = dispatcher;
   
        setTaskType( 300 );
        setRequest( params );
        httpContext = new BasicHttpContext();
    }
	
	@Override
	public void run()
	{
		CollectionRequest collectionRequest =  new CollectionRequest( dispatcher.config );
		HashMap<String, Object> result = null;
		
		String creationId = collectionRequest.createCollection( (String)request.params.get( "title" ), ( String )request.params.get( "collection_ids" ) );

		// A null or empty id leaves the result map null, so the callback gets null data. An id
		// such as "abc" yields the map {id=abc}.
		if ( ( creationId != null ) && ( !creationId.isEmpty() ) )
		{
			result = new HashMap<String, Object>();
			result.put( "id", creationId );
		}
		
		DeviceDataCallback callback = (DeviceDataCallback)request.callback;
		if ( callback != null )
			callback.onComplete( dispatcher.device, result, collectionRequest.getError() );
	}
}
