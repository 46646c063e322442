package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Receives the fetched playback info for the cloud item and sends the start message. It includes
 * the media URL when the fetch succeeded and leaves it out on failure.
 */
class SpeedTestQueryListener implements MediaUpdateListener {

    final SpeedTestController owner;

    SpeedTestQueryListener(SpeedTestController owner) {
        this.owner = owner;
    }

    @Override
    public void onMediaItemUpdated(MediaItem item, MediaUpdateResult result,
                                   Exception e) {
        // Read before e is checked, so result must be non-null even on failure.
        URL mediaUrl = result.getMedia();
        if (e == null) {
            this.owner.sendSpeedTestStart(this.owner.speedTestUrl, mediaUrl);
        } else {
            this.owner.sendSpeedTestStart(this.owner.speedTestUrl, null);
        }
    }

}
