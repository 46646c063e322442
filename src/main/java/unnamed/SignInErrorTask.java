/*
 * Turns a failed sign-in into a UI reaction after first stopping the spinner. DeviceException
 * message types choose one of three follow-ups (the terms dialog, re-provisioning the cloud
 * device, or the account-conflict dialog) or one of a set of alerts. Any other exception shows the
 * generic failure alert with the exception's message. The veil is hidden only when an alert is
 * shown, so the follow-up paths leave it visible.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import android.content.res.Resources;

import com.altarel.RealPlayerCloud.R;

class SignInErrorTask implements Runnable {
    final Exception error;
    final MediaDevice request;
    final SignInDialog dialog;

    SignInErrorTask(SignInDialog dialog, Exception exception, MediaDevice request) {
        this.dialog = dialog;
        this.error = exception;
        this.request = request;
    }

    public void run() {
        String alertTitle = null;
        String alertMessage = null;

        this.dialog.setLoading(false);

        Resources res = this.dialog.getResources();
        // Without resources it returns before any alert, with the spinner already stopped.
        if (res == null)
            return;

        if (this.error instanceof DeviceException)
        {
            DeviceException exception = (DeviceException)this.error;
            switch (exception.getMessageType())
            {
                // Both codes open the terms dialog; agreeing retries the stored action with the
                // terms accepted.
                case 400:
                case 8040500:
                    this.dialog.showTosDialog();
                    break;
                // Re-provisions the cloud device; a null result then finishes the sign-in and an
                // error shows the no-connection alert. The cast requires device type 8 to be a
                // CloudDevice.
                case 20001:
                    CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
                    device.provisionDevice(new ReconnectCallback(this, res));
                    break;
                case 7040900:
                    this.dialog.showFacebookConflictDialog(this.request);
                    break;
                // The codes from here on set fixed titles and messages, while the three cases
                // above leave alertTitle null.
                case 7800003:
                    alertTitle = res.getString(R.string.cloud_no_conn);
                    alertMessage = res.getString(R.string.generic_not_connected_error);
                    break;
                case 8040400:
                    alertTitle = res.getString(R.string.cloud_sign_in_failed_title);
                    alertMessage = res.getString(R.string.cloud_sign_in_failed_unauthorized_message);
                    break;
                case 9040100:
                    alertTitle = res.getString(R.string.cloud_sign_in_failed_title);
                    alertMessage = res.getString(R.string.fb_exception_not_authorized);
                    break;
                case 9040101:
                    alertTitle = res.getString(R.string.cloud_sign_in_failed_title);
                    alertMessage = res.getString(R.string.fb_exception_login_canceled);
                    break;
                case 9040102:
                    alertTitle = res.getString(R.string.cloud_sign_in_failed_title);
                    alertMessage = res.getString(R.string.fb_exception_unknown_login_error);
                    break;
                // Unlisted codes use the exception's own message and title, falling back to the
                // generic failed title when the title is null.
                default:
                    alertMessage = exception.getMessage();
                    String title = exception.getMessageTitle();
                    alertTitle = (title == null) ? res.getString(R.string.cloud_sign_in_failed_title) : title;
                    break;
            }
        }
        else
        {
            // The title is always set for non-device errors, so they always alert, but
            // getMessage() may return null.
            alertTitle = res.getString(R.string.cloud_sign_in_failed_title);
            alertMessage = this.error.getMessage();
        }

        // A null alertTitle marks the follow-up cases, which show no alert here and keep the veil.
        if (alertTitle != null)
        {
            this.dialog.setVeilShown(false);

            AlertDialogFragment.show(alertTitle, alertMessage, res.getString(R.string.ok), null);
        }
    }
}
