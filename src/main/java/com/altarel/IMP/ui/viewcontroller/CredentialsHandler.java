/*
 * Finishes the credentials dialog. A cancel reports no change at once. A confirm sends the typed
 * mobile number and names to the cloud device, and its reply later reaches the caller's callback
 * through AddCredentialsListener and ShowErrorRunnable.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;

final class CredentialsHandler implements ViewController.PresentationCompletionHandler
{
    final UIUtils.CredentialsCallback callback;

    final CredentialsDialog dialog;

    CredentialsHandler(UIUtils.CredentialsCallback callback, CredentialsDialog dialog)
    {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
    {
        // Result code 0 is the cancelled dismissal; the callback gets false and empty strings,
        // never nulls.
        if (resultCode == 0)
        {
            callback.onResult(false, "", "", ""); //$NON-NLS-1$,$NON-NLS-2$,$NON-NLS-3$
            return;
        }

        // Requires device 8 to be registered as a CloudDevice whenever the dialog is confirmed.
        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDevice(8);
        String mobileNumber = dialog.getMobileNumber();
        String firstName = dialog.getFirstName();
        String lastName = dialog.getLastName();

        cloudDevice.updateUserInfo(mobileNumber, firstName, lastName,
                new AddCredentialsListener(this, mobileNumber, firstName, lastName));
    }
}
