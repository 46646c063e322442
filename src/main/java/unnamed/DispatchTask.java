/*
 * Builds a type-0 cloud task with a fresh HTTP context; when run, it passes the request, the RPC
 * token, the dispatcher's config and device to RequestDispatcher.resolveUrl.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Resolves the playback or download URL of request.mediaItem (request 0).
 */
class DispatchTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	DispatchTask( RequestDispatcher requestDispatcher, TaskParams params )
	{
		super( requestDispatcher );
		dispatcher = requestDispatcher;
		setTaskType( 0 );
		setRequest( params );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		RequestDispatcher.resolveUrl( request, CloudDeviceClient.getRpcToken(), dispatcher.config, dispatcher.device, httpContext );
	}
}
