/*
 * Deferred key-up action that opens the shared page's share filter popup.
 */
package unnamed;

class OpenRunnable implements Runnable {
    final SharingListener owner;

    OpenRunnable(SharingListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.updateSelectionTitle();
    }
}
