/*
 * Receives the link from CloudDevice.createShareLink and passes it straight to ShareTask.onShared,
 * or the exception to onError, with no shortening step.
 */
package unnamed;

import com.altarel.util.URL;

class ServiceShareCallback implements FileCallback {
    final ShareTask owner;

    ServiceShareCallback(ShareTask task) {
        this.owner = task;
    }

    @Override
    public void onFile(URL url, Exception exception) {
        if (exception != null) {
            this.owner.onError(exception);
        } else {
            this.owner.onShared(url);
        }
    }
}
