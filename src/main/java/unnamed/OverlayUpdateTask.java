/*
 * Hides the progress indicator, then, holding the player's lock, reconfigures and shows the media
 * controller and info layout for the current playerEngine.
 */
package unnamed;

class OverlayUpdateTask implements Runnable {
    final VideoPlayerController player;

    OverlayUpdateTask(VideoPlayerController videoPlayerController) {
        this.player = videoPlayerController;
    }

    @Override
    public void run() {
        this.player.hideProgress();
        synchronized (this.player.lock) {
            // Engine 3 sets both controller flags and calls show(0) and showFor(0); every other
            // engine clears the flags and uses showDefault and show.
            if (this.player.playerEngine == 3) {
                this.player.mediaController.setCloseVolumeDoesNotRestartOverlay(true);
                this.player.mediaController.setIsChromecasting(true);
                this.player.mediaController.show(0);
                this.player.infoLayout.showFor(0);
            } else {
                this.player.mediaController.setCloseVolumeDoesNotRestartOverlay(false);
                this.player.mediaController.setIsChromecasting(false);
                this.player.mediaController.showDefault();
                this.player.infoLayout.show();
            }
        }
    }
}
