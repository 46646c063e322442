/*
 * Done button handler; it dismisses the web dialog with result 0, the same as a back press without
 * history.
 */
package unnamed;

import android.view.View;

class WebDialogDoneListener implements View.OnClickListener {
   final WebDialogFragment owner;

   WebDialogDoneListener(WebDialogFragment that) {
      owner = that;
   }

   @Override
   public void onClick(View v) {
      owner.dismissDialog(0);
   }
}
