/*
 * Delayed step posted by MediaPickedRunnable that starts the share on the MediaActionManager whose
 * selection holds the single picked item.
 */
package unnamed;

class DelayedShowRunnable implements Runnable {
    final MediaPickedRunnable owner;
    final MediaActionManager task;

    DelayedShowRunnable(final MediaPickedRunnable runnable, final MediaActionManager actionManager) {
        this.owner = runnable;
        this.task = actionManager;
    }

    @Override
    public void run() {
        this.task.performShare();
    }
}
