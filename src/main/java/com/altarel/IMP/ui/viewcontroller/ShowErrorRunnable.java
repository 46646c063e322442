/*
 * Runs on the main thread after a credentials update. With no error it hands the submitted mobile
 * number and names to the caller's callback as a success. With an error it shows an alert whose
 * message depends on the error.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.DeviceException;
import com.altarel.RealPlayerCloud.R;

class ShowErrorRunnable implements Runnable
{
    final AddCredentialsListener listener;

    final Exception error;

    ShowErrorRunnable(AddCredentialsListener listener, Exception error)
    {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run()
    {
        int errorMessageResId;
        if (null != error)
        {
            // The generic failure text stays unless a DeviceException has message type 409, which
            // picks the existing-user text, or 400, which picks the invalid-email title.
            errorMessageResId = R.string.add_credentials_fail_message;
            if (error instanceof DeviceException
                    && ((DeviceException) error).getMessageType() == 409)
            {
                errorMessageResId = R.string.cloud_create_account_failed_user_already_exists;
            }
            else if (error instanceof DeviceException
                    && ((DeviceException) error).getMessageType() == 400)
            {
                errorMessageResId = R.string.invalid_email_title;
            }
            // Shows the alert with no title (0), one OK button and no listener; the credentials
            // callback is not called on this path.
            AlertPresenter.showAlert(0, errorMessageResId, R.string.dialog_button_ok, null);
        }
        else
        {
            listener.handler.callback.onResult(true, listener.mobileNumber, listener.firstName, listener.lastName);
        }
    }
}
