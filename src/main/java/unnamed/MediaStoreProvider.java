/*
 * Supplies video thumbnails from the platform MediaStore, using the URL's id query parameter.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.altarel.IMP.ui.application.App;

public final class MediaStoreProvider extends ImageProvider
{

    MediaStoreProvider()
    {
    }

    @Override
    public URL resolveUrl(URL requestUrl, int width, int height)
    {
        // Returned unchanged, so the disk cache key is the request URL itself.
        return requestUrl;
    }

    @Override
    public Bitmap decode(URL url, BitmapFactory.Options options, DiskCache diskcache, String cacheKey, boolean filtered)
    {
        // A missing id (default -1) gives null, and the disk cache and cache key are not used.
        // Example: id 42 asks for the MINI_KIND thumbnail of video 42.
        int id = url.getIntQueryParam("id", -1);
        if(id == -1){
        	return null;
        }
        else{
        	Bitmap    Thumb = MediaStore.Video.Thumbnails.getThumbnail(App.getInstance().getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, options);
        	return Thumb;
        }
    }
}
