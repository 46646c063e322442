/*
 * Deletes the listed children from a collection on the server, then reports one completion to the
 * optional device callback. The dispatcher supplies the server config, the device handed back to
 * the callback, and the action name derived from the request code.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.http.protocol.BasicHttpContext;

public class CollectionRemovalRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	CollectionRemovalRequest( RequestDispatcher dispatcher, TaskParams params )
    {
        super( dispatcher );
        
        this.dispatcher = dispatcher;

        setTaskType( 301 );
        setRequest( params );
        httpContext = new BasicHttpContext();
    }

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	  {
	    EntityDeleteRequest deleteRequest =  new EntityDeleteRequest( dispatcher.config );
	    // Without a CollectionChildren entry no delete is sent, but the callback below still
	    // fires, with the delete request's error.
	    if ( request.params.containsKey( "CollectionChildren" ) )
	    {
	      String collectionId = (String)request.params.get( "collection_ids" );
	      int requestCode = request.code;
	      String actionName = dispatcher.actionName( requestCode );

	      ArrayList children = (ArrayList)request.params.get( "CollectionChildren" );

	      for ( MediaLibraryItem item : ( ArrayList<MediaLibraryItem> )children )
	      {
	        String id = item.getPersistentId();
	        // Children that have no persistent id are skipped.
	        if ( id != null )
	          deleteRequest.deleteEntity( id, collectionId, actionName );
	      }
	    }

	    DeviceCallback callback = ( DeviceCallback )request.callback;
	    if ( callback != null )
	      callback.onComplete( dispatcher.device, deleteRequest.getError() );
	  }
}
