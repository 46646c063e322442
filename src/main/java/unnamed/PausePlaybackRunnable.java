/*
 * Pauses the active view when a media action starts and records whether it was playing. It also
 * keeps the controls on screen until the action ends.
 */
package unnamed;

class PausePlaybackRunnable implements Runnable {

    final PlaybackStateListener listener;

    PausePlaybackRunnable(final PlaybackStateListener aListener) {
        this.listener = aListener;
    }

    @Override
    public void run() {
        // The flag is stored on the shared listener, and ViewStateRunnable reads it to decide
        // whether to restart playback.
        listener.wasPlaying = listener.controller.getActiveView().isPlaying();
        if (listener.wasPlaying) {
            listener.controller.getActiveView().pause();
        }
        // temporarily disable media controller auto hiding (controls visibility)
        listener.controller.mediaController.show(3600000);
    }

}
