/*
 * Runs as cloud task 203: passes the recipients and note from request.params, with code 203, to
 * UrlSharer.addAShare for the item's persistent id, then reports the sharer's error to an
 * OperationCallback.
 */
package unnamed;

import java.util.List;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Removes the recipients in params from the share of request.mediaItem and tells the OperationCallback.
 */
class ShareWithRecipientsTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	ShareWithRecipientsTask( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 203 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		UrlSharer sharer = new UrlSharer( dispatcher.config );
		// Unlike ShareItemTask, the share is keyed by the media item's persistent id rather than
		// request.cloudId.
		sharer.addAShare( request.mediaItem.getPersistentId(), (List<AccountIdentity>)request.params.get( "recipients" ), (String)request.params.get( "note" ), 203 );
		OperationCallback callback = (OperationCallback)request.callback;
		if ( callback != null )
			callback.onComplete( dispatcher.device, sharer.getError() );
	}
}
