/*
 * Task type 7 has StopSessionClient stop the session named by the sid value on the media item's
 * device, then hands the client's error to the callback.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Ends a PC hub playback session (request.values holds its sid) and tells the OperationCallback.
 */
class ReadSessionTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	ReadSessionTask( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 7 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		StopSessionClient client = new StopSessionClient( dispatcher.config );
		client.stopSession( request.values.getAsString( "sid" ), request.mediaItem.getDeviceId() );
		// The request's callback is cast to OperationCallback, so a type 7 request must carry one
		// or none.
		OperationCallback callback = (OperationCallback)request.callback;
		if ( callback != null )
			callback.onComplete( dispatcher.device, client.getError() );
	}
}
