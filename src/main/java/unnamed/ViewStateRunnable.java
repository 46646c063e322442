/*
 * Runs when a media action ends. It shows the controls, refreshes the transfer session after a
 * failed action of either of two types, and resumes playback if PausePlaybackRunnable found it
 * playing.
 */
package unnamed;

import android.view.View;

class ViewStateRunnable implements Runnable {

    final PlaybackStateListener listener;

    final int action;

    final boolean succeeded;

    ViewStateRunnable(final PlaybackStateListener aListener, final int aType, final boolean aSucceeded) {
        this.listener = aListener;
        this.action = aType;
        this.succeeded = aSucceeded;
    }

    @Override
    public void run() {
        // show(0) is used when the upload button is visible, and the default show otherwise.
        if (listener.controller.uploadButton.getVisibility() == View.VISIBLE) {
            listener.controller.mediaController.show(0);
        } else {
            listener.controller.mediaController.showDefault();
        }

        // Only a failed action of type 536870912 or 1073741824 refreshes the transfer session.
        // Successful actions do not.
        if ((action == 536870912) && !succeeded) {
            listener.controller.updateTransferSession();
        } else if ((action == 1073741824) && !succeeded) {
            listener.controller.updateTransferSession();
        }

        // wasPlaying comes from the shared listener, so playback resumes only if it was playing
        // when the action started.
        if (listener.wasPlaying) {
            listener.controller.getActiveView().start();
        }
    }

}
