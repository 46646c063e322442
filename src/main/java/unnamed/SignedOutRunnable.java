/*
 * Posted on cloud sign-out; reapplies the fragment's state with false.
 */
package unnamed;

class SignedOutRunnable implements Runnable {
	final CollectionsFragment owner;

	SignedOutRunnable(CollectionsFragment collectionsFragment) {
		this.owner = collectionsFragment;
	}

	@Override
	public void run() {
		this.owner.applyState(false);
	}
}
