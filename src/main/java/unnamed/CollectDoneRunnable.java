/*
 * Runs on the activity once every looked-up item is collected. It puts the collected set into a
 * new MediaActionManager and schedules its share 850 ms later.
 */
package unnamed;

import android.os.Handler;

class CollectDoneRunnable implements Runnable {
    final MediaCollectListener owner;

    CollectDoneRunnable(final MediaCollectListener listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        final MediaActionManager mediaActionManager = new MediaActionManager(null);
        mediaActionManager.setSelection(this.owner.collector, null);
        new Handler().postDelayed(new DelayedRunTask(this, mediaActionManager), 850L);
    }
}
