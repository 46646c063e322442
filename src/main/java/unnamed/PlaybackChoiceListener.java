/*
 * Receives the choice made in a ResumePlaybackPrompt dialog.
 */
package unnamed;

public interface PlaybackChoiceListener {
    void onPlaybackChoice(PlaybackChoice value);
}
