package com.altarel.IMP.chromecast;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Cast error rules.
 */
public final class ChromeSupport {
    private ChromeSupport() {
    }

    /**
     * An error is simple when uploading cannot fix it: the item is not on this phone, so the only
     * choices are to play it anyway or not.
     */
    public static boolean isSimpleError(MediaItem mediaItem, int errorCode) {
        return mediaItem == null || mediaItem.isRemote();
    }
}
