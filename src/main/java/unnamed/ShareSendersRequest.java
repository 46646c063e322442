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
		MediaShareRequest localMediaShareRequest = new MediaShareRequest( dispatcher.config );
		DeviceCallback localDeviceCallback = null;
		
		if (request.callback != null)
			localDeviceCallback = (DeviceCallback)request.callback;
		
		// senders and action are passed through as given. The callback gets only the request's
		// error afterwards.
		localMediaShareRequest.updateBlockedSenders( (ArrayList<String>)request.params.get( "senders" ), (String)request.params.get( "action" ) );
		if ( localDeviceCallback != null )
			localDeviceCallback.onComplete( dispatcher.device, localMediaShareRequest.getError() );
	}
}
