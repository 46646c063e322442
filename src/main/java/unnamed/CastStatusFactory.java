/*
 * Picks the castability checker for a media item: VirtualItemCastStatus for virtual items,
 * LocalItemCastStatus for anything else.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

public class CastStatusFactory {
    public static CastStatus createStatus(MediaItem mediaItem) {
        if (mediaItem instanceof VirtualMediaItem) {
            return new VirtualItemCastStatus((VirtualMediaItem) mediaItem);
        }
        return new LocalItemCastStatus(mediaItem);
    }
}
