/*
 * Final step of the cloud-drive share: a shortening error goes to the ShareTask's onError, and a
 * shortened URL goes to its onShared.
 */
package unnamed;

import com.altarel.util.URL;

class ImportStepResult implements ErrorCallback {
    final ImportStepCallback owner;

    ImportStepResult(ImportStepCallback callback) {
        this.owner = callback;
    }

    @Override
    public void onError(URL url, Exception exception) {
        if (exception != null) {
            this.owner.owner.onError(exception);
        } else {
            this.owner.owner.onShared(url);
        }
    }
}
