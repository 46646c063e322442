/*
 * Runs as cloud task 207: marks a received share as viewed through MediaSenderClient, then reports
 * the client's error, if any, to the request's callback.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Marks a share someone sent to this account as viewed and tells the OperationCallback.
 */
class SenderRecipientUpdater extends CloudTask
{
	final RequestDispatcher dispatcher;

	SenderRecipientUpdater( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 207 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		MediaSenderClient client = new MediaSenderClient( dispatcher.config );
		client.markViewed( request.mediaItem.getPersistentId(), request.mediaItem.getSharedFrom() );
		// The request's callback must be an OperationCallback; it is told after every run, whether
		// the call failed or not.
		OperationCallback callback = (OperationCallback)request.callback;
		if ( callback != null )
			callback.onComplete( dispatcher.device, client.getError() );
	}
}
