package unnamed;

import java.util.ArrayList;

import org.apache.http.protocol.BasicHttpContext;

public class CollectionRemovalRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	CollectionRemovalRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
    {
        super( paramRequestDispatcher );
        
        dispatcher = paramRequestDispatcher;

        setTaskType( 301 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
    }

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	  {
	    EntityDeleteRequest localEntityDeleteRequest =  new EntityDeleteRequest( dispatcher.config );
	    // Without CollectionChildren nothing is deleted, but the callback still runs.
	    if ( request.params.containsKey( "CollectionChildren" ) )
	    {
	      String collectionId = (String)request.params.get( "collection_ids" );
	      int requestCode = request.code;
	      String localName = dispatcher.actionName( requestCode );

	      ArrayList localArrayList = (ArrayList)request.params.get( "CollectionChildren" );

	      for ( MediaLibraryItem localMediaLibraryItem : ( ArrayList<MediaLibraryItem> )localArrayList )
	      {
	        String id = localMediaLibraryItem.getPersistentId();
	        // Items without a persistent id are skipped. Each delete is sent separately, and the
	        // callback sees only the error held at the end.
	        if ( id != null )
	          localEntityDeleteRequest.deleteEntity( id, collectionId, localName );
	      }
	    }

	    DeviceCallback localDeviceCallback = ( DeviceCallback )request.callback;
	    if ( localDeviceCallback != null )
	      localDeviceCallback.onComplete( dispatcher.device, localEntityDeleteRequest.getError() );
	  }
}
