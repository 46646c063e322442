/*
 * Outcomes the resume prompt's dialog callbacks pass to a PlaybackChoiceListener.
 */
package unnamed;

public enum PlaybackChoice {
    START_UPLOAD_CLOSE_PLAYER, RESUME_PLAYBACK_DISCONNECT_CHROMECAST, START_PLAYBACK_ANYHOW
}
