/*
 * Pushes the request's values as a metadata update for its media item under the dispatcher's
 * session id, and calls no callback. The request must carry a media item, because its persistent
 * id is read unconditionally.
 */
package unnamed;

import org.apache.http.protocol.BasicHttpContext;

public class SyncRequest extends CloudTask
{	
	final RequestDispatcher dispatcher;
	
	SyncRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
    {
        super( paramRequestDispatcher );
        
        dispatcher = paramRequestDispatcher;
    
        setTaskType( 6 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
    }

	@SuppressWarnings("unused")
	@Override
	public void run()
	{
		MetadataUpdateRequest metadataUpdateRequest = new MetadataUpdateRequest( dispatcher.config );
		metadataUpdateRequest.updateMetadata( request.mediaItem.getPersistentId(), request.values, dispatcher.sessionId );
	
		if ( metadataUpdateRequest.getStatusCode() == 200 )
		{
			
		}
	}
}
