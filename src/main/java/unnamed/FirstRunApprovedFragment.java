/*
 * Dialog shown for an approved account; it displays the account status label and display name from
 * the device registered for type 8. Clicking proceed reaches onResume2, which shows the spinner
 * and starts provisionDevice with a SignInCallback. That callback reports back on the activity
 * through onApprovedTimeout and may then run proceedAction. Pressing back signs out, resets
 * credentials and runs proceedAction. Callers must set proceedAction, and timeoutAction, before
 * the user can act, because both are run directly.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;
import com.altarel.widget.FadingViel;

public class FirstRunApprovedFragment extends BaseDialog {
   private FadingViel veil;
   private FadingProgressBar progressView;
   Runnable proceedAction;
   private Runnable timeoutAction;

   @Override
   public View createContentView(LayoutInflater layoutInflater, Context context, Bundle bundle) {
      // Whatever device is registered for type 8 must be a CloudDevice, or this cast throws.
      CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
      AccountInfo info = device.getManager();

      View content = layoutInflater.inflate(R.layout.first_run_account_approved, null);

      veil = (FadingViel)content.findViewById(R.id.veil);
      progressView = (FadingProgressBar)content.findViewById(R.id.progress_bar);
      progressView.setShowAnimationDuration(1000);
      progressView.setHideAnimationDuration(200);

      TextView textView = (TextView)content.findViewById(R.id.status);
      textView.setText(AccountInfo.getAccountStatusLabel(info.getAccountStatus()));

      Button button = (Button) content.findViewById(R.id.button_proceed);
      button.setOnClickListener(new ProceedClickListener(this));

      // Small screens replace the proceed label with the get-started text.
      if (isSmallScreen()) {
         button.setText(R.string.fr_tour_get_started);
      }

      ((TextView)content.findViewById(R.id.user)).setText(device.getManager().getDisplayName());

      return content;
   }

   public void setProceedAction(Runnable action) {
      proceedAction = action;
   }

   public void setTimeoutAction(Runnable action) {
      timeoutAction = action;
   }

   /**
    * This is started by the proceed button through ProceedClickListener, not by the lifecycle. The
    * spinner shown here stays up until onApprovedTimeout hides it.
    */
   final void onResume2() {
      showLoading();

      CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
      device.provisionDevice(new SignInCallback(this, device));
   }

   private void showLoading() {
      progressView.show();
      veil.show();
   }

   private void hideLoading() {
      veil.hide();
      progressView.hide();
   }

   @Override
   public boolean isBackAllowed() {
      // Back is always accepted, and only after the sign-out has run and proceedAction has been
      // called.
      signOutAndProceed();
      return true;
   }

   private void signOutAndProceed() {
      CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
      // First sign out and reset, then clear the credentials, and only then hand control on to
      // proceedAction.
      device.signOutAndReset();
      device.resetCredentials();

      proceedAction.run();
   }

   final void onApprovedTimeout() {
      // The spinner is hidden on every report; only account status 3 goes on to run timeoutAction,
      // and every other status does nothing more here.
      hideLoading();

      AccountInfo info = ((CloudDevice)DeviceManager.getInstance().getDeviceByType(8)).getManager();

      switch (info.getAccountStatus()) {
         case 3:
            timeoutAction.run();
            break;
      }
   }
}
