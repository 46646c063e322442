/*
 * Judges whether one media item can be cast from its flags, container type, codec masks and
 * average bitrate, which getStatus() combines into 0, 1 or 2.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public class LocalItemCastStatus implements CastStatus {
    private MediaItem mediaItem;

    public LocalItemCastStatus(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    private boolean hasRestrictions() {
        // Any bit of mask 0x608 being set counts as a restriction.
        return (mediaItem.getFlags() & 0x608) != 0;
    }

    private boolean isSupportedFormat() {
        int containerFileType = mediaItem.getContainerFileType();
        // Only container types 0 and 1 are accepted.
        boolean unsupported = containerFileType != 1 &&
                containerFileType != 0;
        return !unsupported;
    }

    private boolean isUnderSizeLimit() {
        // The limit is 14 * 1024 * 1024 = 14,680,064 in the item's bitrate units.
        return mediaItem.getAverageBitrate() < 14 * 1024 * 1024;
    }

    private boolean isInSupportedState() {
        int videoCodecs = mediaItem.getVideoCodecs();
        int audioCodecs = mediaItem.getAudioCodecs();
        // A mask of 0 counts as supported; otherwise bit 0 must be set, e.g. 0x3 passes and 0x2
        // fails.
        boolean videoSupported = (videoCodecs & 1) != 0 || (videoCodecs == 0);
        boolean audioSupported = (audioCodecs & 1) != 0 || (audioCodecs == 0);
        return videoSupported && audioSupported;
    }

    // 0: castable, 1: not castable, 2: bitrate too high
    @Override
    public int getStatus() {
        int status = 0;
        // With restriction bits set, the remaining checks are skipped and the status stays 0.
        if (!hasRestrictions()) {
            if (isSupportedFormat() && isInSupportedState()) {
                // Format and codecs pass but the bitrate is at or above the limit, e.g. 15,000,000
                // ≥ 14,680,064, giving 2.
                if (!isUnderSizeLimit()) {
                    status = 2;
                }
            } else {
                status = 1;
            }
        }
        return status;
    }

}
