package unnamed;

import java.util.HashMap;

import org.apache.http.protocol.BasicHttpContext;

public class CreateCollectionRequest extends CloudTask 
{	
	final RequestDispatcher dispatcher;
	
	CreateCollectionRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
    {
        super( paramRequestDispatcher );
        dispatcher = paramRequestDispatcher;
   
        setTaskType( 300 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
    }
	
	@Override
	public void run()
	{
		CollectionRequest localCollectionRequest =  new CollectionRequest( dispatcher.config );
		HashMap<String, Object> localHashMap = null;
		
		String creationId = localCollectionRequest.createCollection( (String)request.params.get( "title" ), ( String )request.params.get( "collection_ids" ) );

		// A null or empty id leaves the map null. The callback then gets null data and the
		// request's error. When set, the map's only key is "id".
		if ( ( creationId != null ) && ( !creationId.isEmpty() ) )
		{
			localHashMap = new HashMap<String, Object>();
			localHashMap.put( "id", creationId );
		}
		
		DeviceDataCallback localDeviceDataCallback = (DeviceDataCallback)request.callback;
		if ( localDeviceDataCallback != null )
			localDeviceDataCallback.onComplete( dispatcher.device, localHashMap, localCollectionRequest.getError() );
	}
}
