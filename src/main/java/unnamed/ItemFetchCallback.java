/*
 * Delivers one fetched media item or an exception.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public interface ItemFetchCallback {
    void onItem(MediaDevice mediaDevice, MediaItem mediaItem, Exception exception);
}
