/*
 * Runs two self-rescheduling polling loops on a Handler for an HLS video view, keyed by message
 * what. Message 1 samples the engine position every 250 ms after a seek. It calls
 * handleSeekComplete once playback advances near the seek target, or after 5000 ms of advancing
 * elsewhere. Message 2 samples the position near the end of the stream and calls onCompletion when
 * it stops moving. release removes both kinds of pending message and drops the view, which both
 * loops check before touching it.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.activity.video.VideoViewHLSSpecial;

public class SeekWatchdogHandler extends Handler {
    /**
     * Start of the current run of advancing samples far from the seek target; 0 when no run is
     * being timed.
     */
    private long lastSeekTime;
    /**
     * Previous reading of the end-of-stream loop, compared with the next one to detect a stall.
     */
    private int lastSeekPosition;
    private int position;
    private int prevPosition;
    /**
     * Consecutive unchanged readings inside the last 5000 ms of the stream.
     */
    private int stallCount;
    private VideoViewHLSSpecial videoView;

    public SeekWatchdogHandler(VideoViewHLSSpecial videoViewHLSSpecial) {
        this.videoView = videoViewHLSSpecial;
    }

    /**
     * A message already dispatched after this sees the null view and stops without rescheduling.
     */
    public void release() {
        removeMessages(1);
        removeMessages(2);
        this.videoView = null;
    }

    @Override
    public void handleMessage(Message msg) {
        int pos;
        switch (msg.what) {
            case 1:
                if (this.videoView != null) {
                    this.prevPosition = this.position;
                    this.position = VideoViewHLSSpecial.enginePositionOf(this.videoView);
                    AppLog.verbose("RP-VideoPlayer", "sys-hls: message hit: pos=" + this.position + ", prev pos=" + this.prevPosition + ", seek pos=" + VideoViewHLSSpecial.getLastSeekPosition(this.videoView) + ", engine=" + VideoViewHLSSpecial.isEnginePlayingOf(this.videoView));
                    // Counts as advancing only when the position changed by under 500 since the
                    // previous sample, e.g. 59800 then 60050. A stall or a bigger jump resets the
                    // timer and just polls again.
                    if (this.prevPosition != this.position && Math.abs(this.prevPosition - this.position) < 500) {
                        // A seek to 60000 sampled at 60050 is within 10000, so the seek is
                        // complete and polling stops.
                        if (Math.abs(VideoViewHLSSpecial.getLastSeekPosition(this.videoView) - this.position) < 10000) {
                            removeMessages(1);
                            this.lastSeekTime = 0;
                            AppLog.verbose("RP-VideoPlayer", "sys-hls: ------------------------------------------------");
                            this.videoView.handleSeekComplete();
                            return;
                        } else if (this.lastSeekTime == 0) {
                            this.lastSeekTime = System.currentTimeMillis();
                            sendMessageDelayed(obtainMessage(1), 250);
                            return;
                        } else if (System.currentTimeMillis() - this.lastSeekTime > 5000) {
                            AppLog.verbose("RP-VideoPlayer", "sys-hls: ------------------------------------------------");
                            AppLog.warning("RP-VideoPlayer", "sys-hls: failed to complete the seek, continuing with playback...");
                            removeMessages(1);
                            this.lastSeekTime = 0;
                            this.videoView.handleSeekComplete();
                            return;
                        } else {
                            sendMessageDelayed(obtainMessage(1), 250);
                            return;
                        }
                    } else {
                        Message newMessage = obtainMessage(1);
                        this.lastSeekTime = 0;
                        sendMessageDelayed(newMessage, 250);
                        return;
                    }
                }
                return;
            case 2:
                if (this.videoView == null) {
                    return;
                }
                pos = VideoViewHLSSpecial.enginePositionOf(this.videoView);
                int duration = this.videoView.getDuration();
                // A negative duration or a position more than 5000 from the end keeps the 1000 ms
                // pace. A duration from 0 to 5000 puts every position inside the end window.
                if (duration < 0 || pos < duration - 5000) {
                    sendMessageDelayed(obtainMessage(2), 1000);
                    this.lastSeekPosition = pos;
                    this.stallCount = 0;
                } else if (this.lastSeekPosition == pos) {
                    this.stallCount++;
                    // Five equal readings in a row, polled 150 ms apart, end playback through
                    // onCompletion and stop the loop; any movement restarts the count at the 1000
                    // ms pace.
                    if (this.stallCount >= 5) {
                        this.videoView.onCompletion(VideoViewHLSSpecial.getMediaPlayer(this.videoView));
                    } else {
                        sendMessageDelayed(obtainMessage(2), 150);
                    }
                } else {
                    sendMessageDelayed(obtainMessage(2), 1000);
                    this.lastSeekPosition = pos;
                    this.stallCount = 0;
                }
            default:
                return;
        }
    }
}
