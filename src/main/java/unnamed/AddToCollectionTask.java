/*
 * Adds items to one or more collections as task type 303. run() turns CollectionChildren into ids,
 * sends them by POST to each entry of collection_ids, then passes the CollectionRequest's error to
 * the DeviceCallback's onError.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Adds items (params CollectionChildren) to a collection (params collection_ids) and tells the DeviceCallback.
 */
class AddToCollectionTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	AddToCollectionTask( RequestDispatcher dispatcher, TaskParams params )
	{
		super( dispatcher );
		this.dispatcher = dispatcher;
		setTaskType( 303 );
		setRequest( params );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		CollectionRequest collections = new CollectionRequest( dispatcher.config );
		List<String> ids = new ArrayList<String>();
		List<?> children = (List<?>)request.params.get( "CollectionChildren" );
		if ( children != null )
			for ( Object child : children )
				ids.add( child instanceof MediaItem ? ((MediaItem)child).getPersistentId() : String.valueOf( child ) );
		Object collectionIds = request.params.get( "collection_ids" ); // the device hands a list of ids
		// A single collection_ids value is wrapped in a one-element list, so one id and a list of
		// ids go through the same loop.
		for ( Object collectionId : collectionIds instanceof List ? (List<?>)collectionIds : java.util.Collections.singletonList( collectionIds ) )
			collections.addItemsToCollection( String.valueOf( collectionId ), "POST", ids );
		DeviceCallback callback = (DeviceCallback)request.callback;
		if ( callback != null )
			callback.onError( dispatcher.device, collections.getError() );
	}
}
