package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Rules on library items that the older pages share.
 */
public final class MediaItemUtils {

    private MediaItemUtils() {
    }

    /**
     * A cloud-only item (cloud bit 8, no local bits 3) whose import has begun (import-state bit 4)
     * but not completed (bit 1) is not shown; MediaItemFilter keeps the same rule.
     */
    public static boolean shouldHide(MediaItem item) {
        int origin = item.getLevelFlags();
        int importState = item.getImportState();
        boolean isCloudOnly = (origin & 8) != 0 && (origin & 3) == 0;
        return isCloudOnly && (importState & 4) != 0 && (importState & 1) == 0;
    }
}
