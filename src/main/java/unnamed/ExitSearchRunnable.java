/*
 * Posted when "cloud.user.did.sign.out" arrives; it reloads tab 2 through exitSearchMode if that
 * tab is showing.
 */
package unnamed;

class ExitSearchRunnable implements Runnable {
   final WebVideoHomeFragment owner;

   ExitSearchRunnable(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public void run() {
      owner.exitSearchMode();
   }
}
