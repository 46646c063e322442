/*
 * Overlay action for an empty tab 2: on small screens it calls showHomePage, otherwise it switches
 * to tab 0 through updateMultiSelectMode.
 */
package unnamed;

class BookmarksRetryRunnable implements Runnable {
   final WebVideoHomeFragment owner;

   BookmarksRetryRunnable(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public void run() {
      if (owner.isSmallScreen()) {
         owner.showHomePage();
      } else {
         owner.updateMultiSelectMode();
      }
   }
}
