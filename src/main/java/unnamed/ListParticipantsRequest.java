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
		MediaShareRequest localMediaShareRequest = new MediaShareRequest( dispatcher.config );
		ShareParticipantsListener localShareParticipantsListener = null;
		
		if ( request.callback != null )
			localShareParticipantsListener = (ShareParticipantsListener)request.callback;
		
		// The request runs even without a listener. The listener receives the list together with
		// the request's error.
		List<MediaShareParticipant> localList = localMediaShareRequest.initialize();
		if ( localShareParticipantsListener != null )
			localShareParticipantsListener.onSharesLoaded( dispatcher.device, localList, localMediaShareRequest.getError() );
	}
}
