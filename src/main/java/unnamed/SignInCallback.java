/*
 * Error callback passed to provisionDevice; it moves every report onto the activity through
 * runOnActivity. SignInErrorRunnable then handles the report, using the fragment and device that
 * this callback keeps.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

/**
 * Intercept sign in error.
 */
class SignInCallback implements DeviceErrorCallback {
   final FirstRunApprovedFragment outer;
   final CloudDevice device;

   SignInCallback(final FirstRunApprovedFragment outer, final CloudDevice device) {
      this.outer = outer;
      this.device = device;
   }

   @Override
   public void onError(MediaDevice callee, Exception e) {
      App.getInstance().runOnActivity(new SignInErrorRunnable(this, e));
   }
}
