/*
 * Sends a metadata update with the request's values for its media item, tagged with the
 * dispatcher's session id. The update's error goes to the optional device callback. The request
 * must carry a media item, because its persistent id is read unconditionally.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

public class RemoveRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	RemoveRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
    {
        super( paramRequestDispatcher );
        
        dispatcher = paramRequestDispatcher;
        
        setTaskType( 1 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
    }

	@Override
	public void run()
	  {
	    MetadataUpdateRequest metadataUpdateRequest =  new MetadataUpdateRequest( dispatcher.config );
	    metadataUpdateRequest.updateMetadata( request.mediaItem.getPersistentId(), request.values, dispatcher.sessionId );

	    DeviceCallback deviceCallback = (DeviceCallback)request.callback;
	    if ( deviceCallback != null )
	      deviceCallback.onComplete( dispatcher.device, metadataUpdateRequest.getError() );
	  }
}
