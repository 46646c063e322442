/*
 * Runs on the activity after provisioning reports back. It always calls onApprovedTimeout first,
 * which hides the spinner. It then shows an alert for a real error, or runs proceedAction when the
 * account status is not 3.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;

class SignInErrorRunnable implements Runnable {
   final SignInCallback callback;
   final Exception error;

   SignInErrorRunnable(SignInCallback that, Exception e) {
      callback = that;
      error = e;
   }

   @Override
   public void run() {
      // Code 202 on a DeviceException counts as a timeout, not a failure.
      boolean isTimeout = error instanceof DeviceException && ((DeviceException)error).getMessageType() == 202;
      callback.outer.onApprovedTimeout();

      if (error != null && !isTimeout) {
         AlertDialogFragment.show("No Connection", "We could not sign you into your new RealPlayer account.\nPlease try again later.", "OK", null);
      } else if (callback.device.getManager().getAccountStatus() != 3) {
         callback.outer.proceedAction.run();
      }
   }
}
