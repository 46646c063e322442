/*
 * Resolves a share URL into a media item for the device and reports it to the item callback. A URL
 * the device does not support fails at once. Otherwise the URL is normalized, authorized through a
 * UrlSharer for the /v1 API, and the result goes back through a ResolveCallback.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

class ResolveUrlTask implements Runnable {
	
	final CloudDevice device; 
	
	private URL url;
    ItemFetchCallback callback;
	
    public ResolveUrlTask( CloudDevice paramCloudDevice, URL paramUrl, ItemFetchCallback paramItemCallback )
    {
        device = paramCloudDevice;
        url = paramUrl;  
        callback = paramItemCallback;
    }

	@Override
	public void run() {
        AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL(" + url + ")" );
        if ( !device.supportsDevice( url ) )
        {
          AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL(" + url + ") failed" );
          // On this path the callback gets no device and no item, only the exception.
          callback.onItem( null, null, new Exception( "The cloud device is not ready yet or the it does not support this link." ) );
        }
        else
        {
          AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL(" + url + ") doing OK" );

          URL correctedUrl = url;
          if ( url.getScheme().equals( "rpcloud" ) )
          {
            correctedUrl = new URL( "http", url.getHost(), url.getPath() );
          }
          AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL correctedUrl : " + correctedUrl );

          	MediaItemResultCallback resultCallback = new ResolveCallback(this);
          	UrlSharer urlSharer = new UrlSharer( CloudDevice.buildServerUrl( 1 ), "/v1", device.getType() );
          
          	MediaItem mediaItem = (MediaItem)urlSharer.authShareLink( correctedUrl, device, true );
          	// A resolved item records the corrected URL as its asset URL and is marked favorite. A
          	// null item is passed on unchanged, with the sharer's error.
          	if ( mediaItem != null )
          	{
          		mediaItem.setAssetUrl( correctedUrl );
          		mediaItem.setFavorite( true );
          	}

          	resultCallback.onResult( mediaItem, urlSharer.getError()) ;
        }

        AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL --" );
		
	}
}
