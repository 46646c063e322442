/*
 * Receives the batch of changed media items that MediaLibraryWatcher delivers.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

public interface MediaListListener {
    void onMediaList(final List<MediaItem> p0);
}
