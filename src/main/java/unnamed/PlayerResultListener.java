/*
 * Finishes the owning player fragment through finishWithResult once the dialog it listens to is
 * hidden.
 */
package unnamed;

class PlayerResultListener implements DialogHideListener {
    final VideoPlayerFragment owner;

    PlayerResultListener(VideoPlayerFragment videoPlayerFragment) {
        owner = videoPlayerFragment;
    }

    public void onDialogHidden(BaseDialog dialog, int what) {
        owner.finishWithResult();
    }
}
