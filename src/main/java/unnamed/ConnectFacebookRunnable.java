/*
 * Overlay action for signed-out tab 1; it starts the device detail fetch through
 * updateSelectionTitle.
 */
package unnamed;

class ConnectFacebookRunnable implements Runnable {
   final WebVideoHomeFragment owner;

   ConnectFacebookRunnable(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public void run() {
      owner.updateSelectionTitle();
   }
}
