/*
 * Handler that runs three delayed checks for a SystemVideoView. One polls the engine position
 * every 250 ms to decide when a seek has finished. The other two retry and then report an error
 * through onError when the video size stays zero or does not change in time. Only the reschedules
 * are sent from here, and each step either queues the next check or ends by calling back the view.
 * release stops the seek polling and the size-zero check and drops the view, so any message
 * handled later does nothing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.activity.video.SystemVideoView;

public class VideoPlayerHandler extends Handler {

    private SystemVideoView videoView;
    private int position;
    private int prevPosition;
    /**
     * One counter shared by both retry checks, so attempts made by one count toward the other's
     * limit.
     */
    private int retries;
    private long seekStartMillis;
    private static final int MSG_DETECT_SEEK_COMPLETE = 1;
    private static final int MSG_FORCE_PLAYBACK_ERROR = 2;
    private static final int MSG_CHECK_VIDEO_SIZE_CHANGED = 3;

    /**
     * The retry limits are 5 for the size-zero check and 10 for the size-change check. Any other
     * message gets 0.
     */
    private int maxRetries(int what) {
        int maxAttempts = 0;
        switch (what) {
            case MSG_FORCE_PLAYBACK_ERROR:
                maxAttempts = 5;
                break;
            case MSG_CHECK_VIDEO_SIZE_CHANGED:
                maxAttempts = 10;
                break;
            default:
                break;
        }
        return maxAttempts;
    }

    public VideoPlayerHandler(SystemVideoView videoView) {
        this.videoView = videoView;
    }

    public void release() {
        // MSG_CHECK_VIDEO_SIZE_CHANGED is not removed, but once videoView is null its handler
        // skips all work.
        removeMessages(MSG_DETECT_SEEK_COMPLETE);
        removeMessages(MSG_FORCE_PLAYBACK_ERROR);
        videoView = null;
    }

    @Override
    public void handleMessage(Message msg) {
        long delay = 250;
        switch (msg.what) {
            case MSG_DETECT_SEEK_COMPLETE:
                if (videoView != null) {
                    prevPosition = position;
                    position = SystemVideoView.readEnginePosition(videoView);

                    AppLog.verbose("RP-VideoPlayer", "system: message hit: pos=" + position + ", prev pos=" + prevPosition +
                            ", seek pos=" + SystemVideoView.getSeekPosition(videoView) + ", engine=" +
                            SystemVideoView.isEnginePlaying(videoView));

                    // Keeps polling while the position is unchanged or jumped by 500 ms or more,
                    // and restarts the 5 s timer. For example, a previous position of 1000 and a
                    // current one of 1000 schedule another poll.
                    if (prevPosition == position || Math.abs(prevPosition - position) >= 500) {
                        Message nextMsg = obtainMessage(MSG_DETECT_SEEK_COMPLETE);
                        seekStartMillis = 0;
                        sendMessageDelayed(nextMsg, 250);
                    } else if (Math.abs(SystemVideoView.getSeekPosition(videoView) - position) < 10000) {
                        AppLog.verbose("RP-VideoPlayer", "system: ------------------------------------------------");
                        removeMessages(MSG_DETECT_SEEK_COMPLETE);
                        seekStartMillis = 0;
                        videoView.onSeekCompleteHls();
                    } else if (seekStartMillis == 0) {
                        seekStartMillis = System.currentTimeMillis();
                        sendMessageDelayed(obtainMessage(MSG_DETECT_SEEK_COMPLETE), delay);
                    } else if (System.currentTimeMillis() - seekStartMillis > 5000) {
                        AppLog.verbose("RP-VideoPlayer", "system: ------------------------------------------------");
                        AppLog.warning("RP-VideoPlayer", "system: failed to complete the seek, continuing with playback...");
                        removeMessages(MSG_DETECT_SEEK_COMPLETE);
                        seekStartMillis = 0;
                        videoView.onSeekCompleteHls();
                    } else {
                        sendMessageDelayed(obtainMessage(MSG_DETECT_SEEK_COMPLETE), delay);
                    }
                }
                break;

            case MSG_FORCE_PLAYBACK_ERROR:
                // Only acts while the width or height is still 0. Once both are set, the check
                // stops without rescheduling.
                if (videoView != null && (SystemVideoView.getVideoHeight(videoView) == 0 || SystemVideoView.getVideoWidth(videoView) == 0)) {
                    boolean isTranscoding = SystemVideoView.isSpecialTranscoding(videoView);
                    // After 5 retries, one every 2 s, the error is raised. The codes passed differ
                    // for transcoded and other playback.
                    if (retries >= maxRetries(MSG_FORCE_PLAYBACK_ERROR)) {
                        videoView.onError(SystemVideoView.getMediaPlayer(videoView),
                                isTranscoding ? 1001 : 1776,
                                !isTranscoding ? 1783 : Integer.MIN_VALUE);
                    } else {
                        retries++;
                        AppLog.error("RP-VideoPlayer", "MSG_FORCE_PLAYBACK_ERROR rescheduling the check (" + retries + ").");
                        // Rescheduled through the view's own message handler.
                        SystemVideoView.getMessageHandler(videoView).sendEmptyMessageDelayed(MSG_FORCE_PLAYBACK_ERROR, 2000L);
                    }
                }
                break;

            case MSG_CHECK_VIDEO_SIZE_CHANGED:
                if (videoView != null && !SystemVideoView.isSizeChanged(videoView)) {
                    // Time played since the initial position. It is 0 when no initial position was
                    // recorded, which is shown by -1.
                    long playbackElapsed = SystemVideoView.getInitialPosition(videoView) != -1
                            ? SystemVideoView.getLastPosition(videoView) - SystemVideoView.getInitialPosition(videoView)
                            : 0L;
                    AppLog.error("RP-VideoPlayer", "MSG_CHECK_VIDEO_SIZE_CHANGED message handler playbackEllapsed: " + playbackElapsed);

                    // Retries every 200 ms while under 10 tries and under 800 ms played. For
                    // example, an initial position of 0 and a last position of 900 raise the error
                    // at once.
                    if (retries < maxRetries(MSG_CHECK_VIDEO_SIZE_CHANGED) && playbackElapsed < 800) {
                        retries++;
                        AppLog.error("RP-VideoPlayer", "MSG_CHECK_VIDEO_SIZE_CHANGED rescheduling the check (" + retries + ").");
                        SystemVideoView.getMessageHandler(videoView).sendEmptyMessageDelayed(MSG_CHECK_VIDEO_SIZE_CHANGED, 200L);
                    } else {
                        videoView.onError(SystemVideoView.getMediaPlayer(videoView), 1001, Integer.MIN_VALUE);
                    }
                }
                break;
        }
    }
}
