/*
 * Produces a bitmap for a local file path taken from a URL. Image files are decoded directly.
 * Videos and other files get a thumbnail from HelixMetadata or the platform ThumbnailUtils, which
 * can be saved to the disk cache.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public final class VideoThumbnailLoader extends ImageProvider
{
    VideoThumbnailLoader()
    {}

    @Override
    public Bitmap decode(URL url, BitmapFactory.Options options, DiskCache sink, String fileName, boolean storeInSink)
    {
        Bitmap bitmap = null;
        String extension = url.getExtension();
        // The extension comes lower-cased (PathUtils.getExtension), so "JPG" takes the image branch.
        if (extension != null && (extension.equals("png") || extension.equals("jpg") || extension.equals("gif") || extension.equals("bmp") || extension.equals("webp") || extension.equals("jpeg")))
        {
            // Image files are decoded with the caller's options and are not written to the sink,
            // even when storeInSink is set.
            bitmap = BitmapFactory.decodeFile(url.getPath(), options);
        }
        else
        {
            // Known video extensions try HelixMetadata first and fall back to ThumbnailUtils; any
            // other extension, including none, uses the reverse order.
            if (MediaFormats.isVideoExtension(extension))
            {
                bitmap = HelixMetadata.getSnapshot(url.getPath());
                if (bitmap == null)
                {
                    bitmap = ThumbnailUtils.createVideoThumbnail(url.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                }
            }
            else
            {
                bitmap = ThumbnailUtils.createVideoThumbnail(url.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmap == null)
                {
                    bitmap = HelixMetadata.getSnapshot(url.getPath());
                }
            }
            // Only a generated thumbnail is stored. Any Throwable from the sink is swallowed, so
            // the bitmap is still returned.
            if (storeInSink && bitmap != null)
            {
                try
                {
                    sink.put(fileName, bitmap);
                }
                catch (Throwable t)
                {
                }
            }
        }
        return bitmap;
    }

    @Override
    public URL resolveUrl(URL url, int orientation, int width)
    {
        // the url we provide is the same one given us
        return url;
    }
}
