/*
 * Decodes bitmaps from the app's drawable resources and reads the resource id in a way chosen by
 * the URL path prefix. When asked to resolve a URL for a size, it returns the URL unchanged.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public final class ResourceBitmapLoader extends ImageProvider
{

    ResourceBitmapLoader()
    {
    }

    // Maps legacy drawable ids to their promo replacements; other ids pass through.
    private int mapDrawableId(String fileName)
    {
        // A name that is not a number throws NumberFormatException.
        int id = Integer.parseInt(fileName);
        switch (id)
        {
        case R.drawable.icn_list_view_action_selected:
            id = R.drawable.promo_allvideos;
            break;
        case R.drawable.icn_noconnection:
            id = R.drawable.promo_capturevideo;
            break;
        case R.drawable.icn_noconnection_small:
            id = R.drawable.promo_tiles_cloud;
            break;
        case R.drawable.icn_overlay_bookmark:
            id = R.drawable.promo_transfer;
            break;
        case R.drawable.icn_overlay_bookmark_dark:
            id = R.drawable.promo_webvideos;
            break;
        default:
            break;
        }
        return id;
    }

    @Override
    public Bitmap decode(URL url, android.graphics.BitmapFactory.Options options, DiskCache diskCache, String cacheKey, boolean filtered)
    {
        App app = App.getInstance();
        String path = url.getPath();
        String fileName = url.getFileName();
        // /rid parses the file name as a resource id, /sid looks the name up as a drawable in the
        // app package, /id parses the name and then remaps the id, and any other path gives null.
        if (path.startsWith("/rid"))
        {
            return BitmapFactory.decodeResource(App.getInstance().getResources(), Integer.parseInt(fileName), options);
        } else
        if (path.startsWith("/sid"))
        {
            // getIdentifier returns 0 when no drawable has that name.
            return BitmapFactory.decodeResource(App.getInstance().getResources(), app.getResources().getIdentifier(fileName, "drawable", app.getPackageName()), options);
        } else
        if (path.startsWith("/id"))
        {
            return BitmapFactory.decodeResource(App.getInstance().getResources(), mapDrawableId(fileName), options);
        } else
        {
            return null;
        }
    }

    /**
     * The width and height are ignored.
     */
    @Override
    public URL resolveUrl(URL url, int width, int height)
    {
        return url;
    }
}
