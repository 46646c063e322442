/*
 * Forwards a resolved file URL, or the error, to the owner's callback. An error is logged even
 * when the owner has no callback. The callback never gets both a URL and an error.
 */
package unnamed;

import com.altarel.util.URL;

class UrlResolveCallback implements FileCallback {

    final CloudShareUrlCallback owner;

    UrlResolveCallback( CloudShareUrlCallback paramCloudShareUrlCallback )
    {
        owner = paramCloudShareUrlCallback;
    }

    @Override
    public void onFile( URL paramUrl, Exception paramException )
    {
        if ( paramException != null )
        {
            AppLog.error( "RP-Share", "" + paramException.getMessage() );
            if ( owner.callback != null )
            {
                owner.callback.onFile( null, paramException );
            }
        }
        else if ( owner.callback != null )
        {
            owner.callback.onFile( paramUrl, null );
        }
    }
}
