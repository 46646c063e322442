/*
 * Simulates a tap on the shared page's title view, opening its share filter popup.
 */
package unnamed;

class ClickRunnable implements Runnable {
    final SharedPageFragment owner;

    ClickRunnable(SharedPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.titleView.performClick();
    }
}
