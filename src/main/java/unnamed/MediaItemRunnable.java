/*
 * Runnable that hands its media item to VideoPlayerController.mediaResumeInfoChange so it can be
 * posted to run later.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Invokes given media item resume point change
 */
final class MediaItemRunnable implements Runnable {

    final MediaItem item;

    MediaItemRunnable(final MediaItem anItem) {
        this.item = anItem;
    }

    @Override
    public void run() {
        VideoPlayerController.mediaResumeInfoChange(item);
    }

}
