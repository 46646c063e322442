/*
 * Runs after the delay set in SetVideoUrlRunnable: it updates view visibility and then starts
 * playback.
 */
package unnamed;

class PostPrepareRunnable implements Runnable {

    final SetVideoUrlRunnable starter;

    PostPrepareRunnable(final SetVideoUrlRunnable aStarter) {
        this.starter = aStarter;
    }

    @Override
    public void run() {
        starter.controller.updateViewVisibility();
        starter.controller.startPlayback();
    }

}
