/*
 * Every 100 ms while playing, reports the caption covering the player's current position to the
 * listener. It reposts itself only while the playing flag is set, so stop() ends the loop.
 */
package unnamed;

import java.util.Iterator;

/**
 * Shows the caption matching the current playback position
 */
class SubtitleUpdateTask implements Runnable {
    final SubtitleSynchronizer synchronizer;

    SubtitleUpdateTask(SubtitleSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    @Override
    public void run() {
        try {
            if (synchronizer.subtitles != null && synchronizer.playing && synchronizer.player.isPlaying()) {
                final int cp = synchronizer.player.getCurrentPosition();
                final Iterator<Caption> caption = synchronizer.subtitles.cues.values().iterator();
                while (caption.hasNext()) {
                    final Caption next = caption.next();
                    // Bounds are inclusive and the first covering cue wins; each cue that ended
                    // before the match sends null, so a position between cues clears the text.
                    if (cp >= next.start.toMilliseconds() && cp <= next.end.toMilliseconds()) {
                        synchronizer.listener.onMessage(next.text);
                        break;
                    } else if (cp > next.end.toMilliseconds()) {
                        synchronizer.listener.onMessage(null);
                    }
                }
            }
            if (synchronizer.playing) {
                synchronizer.handler.postDelayed(this, 100);
            }
        } catch (Exception e) {
            AppLog.warning("RP-VideoPlayer", e.getMessage(), e);
        }
    }
}
