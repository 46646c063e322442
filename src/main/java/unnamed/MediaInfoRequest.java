/*
 * Authorizes the share link in the KEY_URL param for the dispatcher's device. The request action
 * decides whether the result is a media item or a URL string.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import org.apache.http.protocol.BasicHttpContext;

public class MediaInfoRequest extends CloudTask
{
	final RequestDispatcher dispatcher;
	
	public MediaInfoRequest( RequestDispatcher paramRequestDispatcher, TaskParams paramTaskParams )
	  {
        super( paramRequestDispatcher );
        dispatcher = paramRequestDispatcher;

        setTaskType( 205 );
        setRequest( paramTaskParams );
        httpContext = new BasicHttpContext();
      }

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
	    // MEDIA_INFO asks authShareLink for a media item (true) and needs a
	    // MediaItemResultCallback. Any other action asks for a string (false) and needs a
	    // StringResultCallback. The callback is used without a null check, so it must be set and
	    // of the matching type.
	    if ( request.action == HttpClientBase.RequestType.MEDIA_INFO )
	    {
	      UrlSharer localUrlSharer = new UrlSharer( dispatcher.config );
	      MediaItemResultCallback localMediaItemResultCallback = (MediaItemResultCallback)request.callback;
	      MediaItem resultMediaItem = (MediaItem)localUrlSharer.authShareLink( (URL)request.params.get( "KEY_URL" ), dispatcher.device, true );
	      localMediaItemResultCallback.onResult( resultMediaItem, localUrlSharer.getError() );
	    }
	    else
	    {
	      UrlSharer localUrlSharer = new UrlSharer( dispatcher.config );
	      StringResultCallback localStringResultCallback = (StringResultCallback)request.callback;
	      String resultUrl = (String)localUrlSharer.authShareLink( (URL)request.params.get( "KEY_URL" ), dispatcher.device, false );
	      localStringResultCallback.onResult( resultUrl, localUrlSharer.getError() );
	    }
	}
}
