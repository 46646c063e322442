/*
 * Posted when "cloud.user.did.sign.in" arrives; it reloads tab 2 through enterSearchMode, but only
 * if tab 2 is showing.
 */
package unnamed;

class EnterSearchRunnable implements Runnable {
   final WebVideoHomeFragment owner;

   EnterSearchRunnable(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public void run() {
      owner.enterSearchMode();
   }
}
