/*
 * Outcomes the upload prompt's dialog callbacks report to their listener.
 */
package unnamed;

public enum PlaybackAction {
    START_UPLOAD, START_PLAYBACK_ANYHOW, DISMISS
}
