/*
 * Refreshes the media controller title from the current item, and only for media action type 64.
 */
package unnamed;

class TitleUpdateRunnable implements Runnable {

    final PlaybackStateListener listener;

    final int action;

    TitleUpdateRunnable(final PlaybackStateListener aListener, final int anAction) {
        this.listener = aListener;
        this.action = anAction;
    }

    @Override
    public void run() {
        // Every other action type leaves the title unchanged.
        if (action == 64) {
            listener.controller.mediaController.setTitleText(listener.controller.getPlayerTitle(listener.controller.mediaItem));
        }
    }

}
