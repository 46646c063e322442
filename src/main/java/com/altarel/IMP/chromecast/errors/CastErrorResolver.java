package com.altarel.IMP.chromecast.errors;

import com.altarel.IMP.medialibrary.MediaItem;

import unnamed.CastStatusFactory;

/**
 * Tells why an item cannot be cast: its cast status (0 castable, 1 not castable, 2 bitrate too
 * high).
 */
public final class CastErrorResolver {
    private final int errorCode;

    private CastErrorResolver(int errorCode) {
        this.errorCode = errorCode;
    }

    public static CastErrorResolver forMediaItem(MediaItem mediaItem) {
        return new CastErrorResolver(CastStatusFactory.createStatus(mediaItem).getStatus());
    }

    public int getErrorCode() {
        return errorCode;
    }
}
