package unnamed;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Removes a share someone sent to this account (the item and its sender) and tells the OperationCallback.
 */
class SenderRecipientRemover extends CloudTask
{
	final RequestDispatcher dispatcher;

	SenderRecipientRemover( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 206 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		MediaSenderClient client = new MediaSenderClient( dispatcher.config );
		client.deleteSenderShare( request.mediaItem.getPersistentId(), request.mediaItem.getSharedFrom() );
		OperationCallback callback = (OperationCallback)request.callback;
		if ( callback != null )
			callback.onComplete( dispatcher.device, client.getError() );
	}
}
