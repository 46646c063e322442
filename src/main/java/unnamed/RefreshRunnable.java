/*
 * Resets the shared page's default filter to the cloud share set and sets the key again.
 */
package unnamed;

class RefreshRunnable implements Runnable {
    final SharedPageFragment owner;

    RefreshRunnable(SharedPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.updateMultiSelectMode();
    }
}
