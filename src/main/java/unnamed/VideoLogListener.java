package unnamed;

import com.altarel.IMP.activity.video.SystemVideoView;

/**
 * Forwards log messages to the listener of the video view.
 */
public class VideoLogListener implements LogListener {
    final SystemVideoView view;

    public VideoLogListener(SystemVideoView videoView) {
        this.view = videoView;
    }

    /**
     * Each message is passed to the view's playback listener.
     */
    public void onMessage(String message) {
        SystemVideoView.getPlaybackListener(this.view).load(message);
    }
}
