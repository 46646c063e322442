/*
 * Click handler for the proceed button; it starts provisioning through the owning fragment's
 * onResume2.
 */
package unnamed;

import android.view.View;

class ProceedClickListener implements View.OnClickListener {
   final FirstRunApprovedFragment owner;

   ProceedClickListener(FirstRunApprovedFragment that) {
      owner = that;
   }

   @Override
   public void onClick(View v) {
      owner.onResume2();
   }
}
