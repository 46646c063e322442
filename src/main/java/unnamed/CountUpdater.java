/*
 * Run through the activity, it stores a new badge count on the monitor and then posts
 * "bc.count.changed" with the monitor as sender.
 */
package unnamed;

import com.altarel.util.NotificationCenter;

class CountUpdater implements Runnable {
    final LibraryCountMonitor owner;
    final int count;

    CountUpdater(LibraryCountMonitor owner, int count) {
        this.owner = owner;
        this.count = count;
    }

    @Override
    public void run() {
        owner.count = count;
        NotificationCenter.getInstance().postNotification(
            "bc.count.changed", null, owner);
    }
}
