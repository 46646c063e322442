/*
 * Derives a virtual item's cast status from its source items, checking each one through
 * CastStatusFactory.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.util.List;

public class VirtualItemCastStatus implements CastStatus {
    private VirtualMediaItem virtualItem;

    public VirtualItemCastStatus(VirtualMediaItem mediaItem) {
        this.virtualItem = mediaItem;
    }

    // castable if any source is castable, else bitrate too high if any source is, else not castable
    @Override
    public int getStatus() {
        List<MediaItem> existingSources = virtualItem.resolveOrientationFromFile();
        // Starts at 1, so an empty source list reports not castable; e.g. statuses [1,2,1] give 2,
        // and [2,0] ends at 0.
        int cumulativeStatus = 1;
        for (MediaItem mediaItem : existingSources) {
            CastStatus andRoidStatus = CastStatusFactory.createStatus(mediaItem);
            int status = andRoidStatus.getStatus();
            if (status == 0) {
                cumulativeStatus = 0;
                // No status beats 0, so the remaining sources are skipped.
                break;
            } else {
                if (status == 2) {
                    cumulativeStatus = status;
                }
            }
        }
        return cumulativeStatus;
    }
}
