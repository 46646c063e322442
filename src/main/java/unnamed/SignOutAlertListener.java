/*
 * Hide listener for the sign-out alert that onSignIn shows; only result 1 calls
 * expandActionController, which starts device 512.
 */
package unnamed;

class SignOutAlertListener implements DialogHideListener {
   final WebVideoHomeFragment owner;

   SignOutAlertListener(WebVideoHomeFragment that) {
      owner = that;
   }

   @Override
   public void onDialogHidden(BaseDialog alert, int result) {
      if (result == 1) {
         owner.expandActionController();
      }
   }
}
