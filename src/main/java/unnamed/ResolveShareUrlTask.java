/*
 * Task type 4 has UrlSharer fetch a share link for the media item's persistent id, using the
 * recipient path values and the shared RPC token, and reports a Url or null.
 */
package unnamed;

import java.util.HashMap;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Fetches the share link of request.mediaItem for one recipient (extras recipientType and recipientId) and hands it to the FileCallback.
 */
class ResolveShareUrlTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	ResolveShareUrlTask( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 4 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@Override
	public void run()
	{
		UrlSharer sharer = new UrlSharer( dispatcher.config );
		HashMap<String, String> sharePath = new HashMap<String, String>();
		// Both extras are cast to String, so each must hold a String or be absent.
		sharePath.put( "recipientType", (String)request.extras.get( "recipientType" ) );
		sharePath.put( "recipientId", (String)request.extras.get( "recipientId" ) );
		String link = sharer.fetchShareLink( request.mediaItem.getPersistentId(), sharePath, httpContext, CloudDeviceClient.getRpcToken() );
		FileCallback callback = (FileCallback)request.callback;
		if ( callback != null )
			callback.onFile( link != null ? new Url( link ) : null, sharer.getError() );
	}
}
