/*
 * Runs as cloud task 200: reads the recipients and note from request.params, shares the uploaded
 * item through UrlSharer, then reports to a ChildrenCallback.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

import org.apache.http.protocol.BasicHttpContext;

/**
 * Shares an uploaded item (request.cloudId) with the recipients and note in params, then tells the ChildrenCallback.
 */
class ShareItemTask extends CloudTask
{
	final RequestDispatcher dispatcher;

	ShareItemTask( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	{
		super( paramRequestDispatcher );
		dispatcher = paramRequestDispatcher;
		setTaskType( 200 );
		setRequest( paramTaskParams );
		httpContext = new BasicHttpContext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		UrlSharer sharer = new UrlSharer( dispatcher.config );
		// The "recipients" and "note" keys must hold a List of AccountIdentity and a String; the
		// share code 200 matches the task type.
		sharer.addAShare( request.cloudId, (List<AccountIdentity>)request.params.get( "recipients" ), (String)request.params.get( "note" ), 200 );
		ChildrenCallback callback = (ChildrenCallback)request.callback;
		if ( callback != null )
		{
			// The callback gets the item's cloudId in a map under "cloudId", along with the
			// sharer's error.
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put( "cloudId", request.cloudId );
			callback.onChildren( dispatcher.device, result, sharer.getError() );
		}
	}
}
