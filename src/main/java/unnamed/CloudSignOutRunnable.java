/*
 * Posted when the "fb.user.did.sign.out" notification arrives; it runs onCloudSignOut, which
 * clears the friend list and relabels tab 1.
 */
package unnamed;

class CloudSignOutRunnable implements Runnable {
   final WebVideoHomeFragment owner;

   CloudSignOutRunnable(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public void run() {
      owner.onCloudSignOut();
   }
}
