package com.altarel.IMP.realtimes.engine;

/**
 * The engine side of a visual extractor: told when a photo section is ready to draw and when its
 * display stops.
 */
public interface PlaybackHost {
    void onPhotoReady(PhotoExtractor photo);

    void onPhotoStopped(int rotation);
}
