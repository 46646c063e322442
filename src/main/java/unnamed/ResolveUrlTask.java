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
        // Unsupported links fail immediately. The callback gets a null device and a null item.
        if ( !device.supportsDevice( url ) )
        {
          AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL(" + url + ") failed" );
          callback.onItem( null, null, new Exception( "The cloud device is not ready yet or the it does not support this link." ) );
        }
        else
        {
          AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL(" + url + ") doing OK" );

          URL localUrl = url;
          if ( url.getScheme().equals( "rpcloud" ) )
          {
            localUrl = new URL( "http", url.getHost(), url.getPath() );
          }
          AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL correctedUrl : " + localUrl );

          	MediaItemResultCallback localMediaItemResultCallback = new ResolveCallback(this);
          	UrlSharer localUrlSharer = new UrlSharer( CloudDevice.buildServerUrl( 1 ), "/v1", device.getType() );
          
          	// The third argument is true here, so an item is returned. It gets the corrected URL
          	// and is marked favorite. A null item is passed on with the sharer's error.
          	MediaItem localMediaItem = (MediaItem)localUrlSharer.authShareLink( localUrl, device, true );
          	if ( localMediaItem != null )
          	{
          		localMediaItem.setAssetUrl( localUrl );
          		localMediaItem.setFavorite( true );
          	}

          	localMediaItemResultCallback.onResult( localMediaItem, localUrlSharer.getError()) ;
        }

        AppLog.debug( "RP-URLSharer", "resolveMediaItemForShareURL --" );
		
	}
}
