/*
 * Receives the outcome of a cloud user-info update and posts it to the main thread, together with
 * the mobile number and names that were submitted, so a ShowErrorRunnable can report success or
 * show an alert.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.ui.application.App;

import java.util.HashMap;

class AddCredentialsListener implements CloudDevice.UserInfoCallback
{
    final CredentialsHandler handler;

    final String mobileNumber;

    final String firstName;

    final String lastName;

    AddCredentialsListener(CredentialsHandler handler, String mobileNumber, String firstName, String lastName)
    {
        this.handler = handler;
        this.mobileNumber = mobileNumber;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public void onResult(Device device, HashMap<String, Object> userInfo, Exception e)
    {
        // The device and the returned user info are not read; only the error decides what the
        // posted runnable does.
        App.getInstance().runOnMainThread(new ShowErrorRunnable(this, e));
    }
}
