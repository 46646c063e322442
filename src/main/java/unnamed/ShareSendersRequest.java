/*
 * Applies the action param to the senders list as a blocked-senders update on the server, then
 * reports the request's error to the optional device callback. The params must hold an ArrayList
 * of strings under senders and a string under action, because both are cast unchecked.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.http.protocol.BasicHttpContext;

public class ShareSendersRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	public ShareSendersRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	  {
        super( paramRequestDispatcher );
        
        dispatcher = paramRequestDispatcher;

	    setTaskType( 208 );
	    setRequest( paramTaskParams );
	    httpContext = new BasicHttpContext();
	  }

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		MediaShareRequest mediaShareRequest = new MediaShareRequest( dispatcher.config );
		DeviceCallback deviceCallback = null;
		
		if (request.callback != null)
			deviceCallback = (DeviceCallback)request.callback;
		
		mediaShareRequest.updateBlockedSenders( (ArrayList<String>)request.params.get( "senders" ), (String)request.params.get( "action" ) );
		if ( deviceCallback != null )
			deviceCallback.onComplete( dispatcher.device, mediaShareRequest.getError() );
	}
}
