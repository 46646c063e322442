/*
 * Receives an updated media item with its result, or with the exception from the lookup.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public interface MediaUpdateListener
{

    public abstract void onMediaItemUpdated(MediaItem mediaitem, MediaUpdateResult mediaupdateresult, Exception exception);
}
