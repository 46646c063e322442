/*
 * Forwards message stream events to the listener of the owning CastSessionV1. It reads the owner's
 * fields on every call, so it always sees their current values.
 */
package unnamed;

import com.google.cast.MediaProtocolMessageStream;

/**
 * Forwards {@link CastMessageStreamListener} events to the session's player listener
 */
class CastMessageStreamAdapter implements CastMessageStreamListener {

    final CastSessionV1 owner;

    CastMessageStreamAdapter(CastSessionV1 owner) {
        this.owner = owner;
    }

    @Override
    public void onStateReset() {
        // An IDLE reset is reported as ended only when no load is pending. mediaCommand becomes
        // null once its LOAD completes or stop runs, so an IDLE seen while a load is in flight is
        // ignored.
        if (owner.mediaCommand == null || owner.mediaCommand.isCompleted()) {
            owner.listener.onEnded();
        }
    }

    @Override
    public void onVolumeChanged(double volume) {
        this.owner.listener.setVolume(volume);
    }

    @Override
    public void onPlayerStateChanged(MediaProtocolMessageStream.PlayerState newState) {
        // Converts with the owner's mapping: IDLE to 1, PLAYING to 2, and anything else to 3.
        this.owner.listener.onStateChanged(this.owner.toPlayerState(newState));
    }

    @Override
    public void onContentChanged(ChromeContentInfo mediaItem, boolean firstUpdate) {
        this.owner.listener.onSessionChanged(mediaItem, firstUpdate);
    }

}
