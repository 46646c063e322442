/*
 * Loads the media share participants from the server and passes them, with any request error, to
 * the optional ShareParticipantsListener.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.List;

import org.apache.http.protocol.BasicHttpContext;

public class ListParticipantsRequest extends CloudTask
{
	final RequestDispatcher dispatcher;
	
	public ListParticipantsRequest( RequestDispatcher requestDispatcher, TaskParams taskParams )
	  {
        super( requestDispatcher );

        dispatcher = requestDispatcher;
        
	    setTaskType( 209 );
	    setRequest( taskParams );
	    httpContext = new BasicHttpContext();
	  }
	
	@Override
	public void run()
	{
		MediaShareRequest shareRequest = new MediaShareRequest( dispatcher.config );
		ShareParticipantsListener listener = null;
		
		if ( request.callback != null )
			listener = (ShareParticipantsListener)request.callback;
		
		// The load runs even when no listener is set; its result is then dropped.
		List<MediaShareParticipant> participants = shareRequest.initialize();
		if ( listener != null )
			listener.onSharesLoaded( dispatcher.device, participants, shareRequest.getError() );
	}
}
