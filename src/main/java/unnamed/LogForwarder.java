/*
 * LogListener that passes each message text it receives to the playback listener of the wrapped
 * HelixVideoViewEx by calling load on it.
 */
package unnamed;

import com.altarel.IMP.activity.video.HelixVideoViewEx;

public class LogForwarder implements LogListener {
final HelixVideoViewEx videoView;

public LogForwarder(HelixVideoViewEx videoView) {
    this.videoView = videoView;
}

@Override
public void onMessage(String text) {
    HelixVideoViewEx.getPlaybackListener(this.videoView).load(text);
}
}
