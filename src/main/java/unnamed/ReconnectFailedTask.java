/*
 * Finishes a device reconnect. A null error means the reconnect worked, so the sign-in is
 * completed. Any other error shows the no-connection alert unless it is a DeviceException with
 * message type 202.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import com.altarel.RealPlayerCloud.R;

class ReconnectFailedTask implements Runnable {
    final ReconnectCallback parent;
    final Exception error;

    ReconnectFailedTask(ReconnectCallback parent, Exception error) {
        this.parent = parent;
        this.error = error;
    }

    public void run() {
        boolean wakeUpTimeout = false;

        if (this.error == null)
        {
            // Success path: hides the keyboard, veil and spinner, then runs the dialog's hide
            // action.
            this.parent.errorTask.dialog.finishSignIn();
        }
        else if (this.error instanceof DeviceException)
        {
        	DeviceException e = (DeviceException)this.error;
            // Code 202 suppresses the alert. Every other error, including a non-DeviceException
            // one, shows the no-connection alert.
            if (e.getMessageType() == 202)
            {
                wakeUpTimeout = true;
            }
           
        }
        // Skipped when the error is null, so a successful reconnect never shows the alert.
        if ((this.error != null) && (!wakeUpTimeout))
            AlertDialogFragment.show(this.parent.resources.getString(R.string.mto_no_connection), this.parent.resources.getString(R.string.cloud_sign_in_failed_try_later), this.parent.resources.getString(R.string.dialog_button_ok), null);
    }
}
