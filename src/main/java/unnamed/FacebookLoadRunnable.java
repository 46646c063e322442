/*
 * Delayed action that FacebookTabListener posts on key-up; it opens the tab 1 menu through
 * clearPendingItems.
 */
package unnamed;

class FacebookLoadRunnable implements Runnable {
   final FacebookTabListener owner;

   FacebookLoadRunnable(FacebookTabListener that) {
      owner = that;
   }

   @Override
   public void run() {
      owner.owner.clearPendingItems();
   }
}
