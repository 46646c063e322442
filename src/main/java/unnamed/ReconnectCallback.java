/*
 * Receives the result of re-provisioning the cloud device after a sign-in error. It hands that
 * result, with the resources for the alert text, to the app's activity runner as a
 * ReconnectFailedTask.
 */
package unnamed;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.App;

class ReconnectCallback implements DeviceErrorCallback {
    final SignInErrorTask errorTask;
    final Resources resources;

    ReconnectCallback(SignInErrorTask errorTask, Resources string) {
        this.errorTask = errorTask;
        this.resources = string;
    }

    public void onError(MediaDevice request, Exception error) {
        App.getInstance().runOnActivity(new ReconnectFailedTask(this, error));
    }
}
