/*
 * Delayed step posted by CollectDoneRunnable that starts the share on the MediaActionManager,
 * which already holds the collected selection.
 */
package unnamed;

class DelayedRunTask implements Runnable {
    final CollectDoneRunnable owner;
    final MediaActionManager task;

    DelayedRunTask(final CollectDoneRunnable runnable, final MediaActionManager actionManager) {
        this.owner = runnable;
        this.task = actionManager;
    }

    @Override
    public void run() {
        this.task.performShare();
    }
}
