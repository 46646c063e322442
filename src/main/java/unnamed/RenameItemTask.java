/*
 * Task type 5 has MetadataUpdateRequest send request.values for the library item's persistent id
 * under the dispatcher's session id, then passes its error to the OperationCallback if one is set.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Sends a library item's new title (request.values) and tells the OperationCallback.
 */
class RenameItemTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	RenameItemTask( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 5 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		MetadataUpdateRequest update = new MetadataUpdateRequest( dispatcher.config );
		// For renames, SaveCompletionCallback fills these values with a single title entry.
		update.updateMetadata( request.libraryItem.getPersistentId(), request.values, dispatcher.sessionId );
		OperationCallback callback = (OperationCallback)request.callback;
		if ( callback != null )
			callback.onComplete( dispatcher.device, update.getError() );
	}
}
