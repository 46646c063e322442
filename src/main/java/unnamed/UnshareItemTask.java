/*
 * Runs a share-removal request on the calling thread. A UrlSharer built from the dispatcher's
 * config is given the item's persistent id, no recipients and 202, the same value as the task
 * type. Its error goes to the request's callback together with the dispatcher's device.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Stops sharing request.mediaItem with everyone and tells the OperationCallback.
 */
class UnshareItemTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	UnshareItemTask( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 202 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		UrlSharer sharer = new UrlSharer( dispatcher.config );
		sharer.addAShare( request.mediaItem.getPersistentId(), null, null, 202 );
		// The callback is optional; without one the outcome is dropped.
		OperationCallback callback = (OperationCallback)request.callback;
		if ( callback != null )
			callback.onComplete( dispatcher.device, sharer.getError() );
	}
}
