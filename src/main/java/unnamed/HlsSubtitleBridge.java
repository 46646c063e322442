/*
 * Forwards each received log message to the wrapped video view's playback listener, passing the
 * text to its load method.
 */
package unnamed;

import com.altarel.IMP.activity.video.VideoViewHLSSpecial;

public class HlsSubtitleBridge implements LogListener {
   final VideoViewHLSSpecial videoView;

   public HlsSubtitleBridge(VideoViewHLSSpecial videoViewHLSSpecial) {
      this.videoView = videoViewHLSSpecial;
   }

   @Override
   public void onMessage(String msg) {
      VideoViewHLSSpecial.getPlaybackListener(this.videoView).load(msg);
   }
}
