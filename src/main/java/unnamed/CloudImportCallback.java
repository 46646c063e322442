/*
 * Passes a URL-shortening result to the ShareTask behind the owning CloudShareCallback: a non-null
 * exception goes to onError, otherwise the URL goes to onShared.
 */
package unnamed;

import com.altarel.util.URL;

class CloudImportCallback implements ErrorCallback {
    final CloudShareCallback owner;

    CloudImportCallback(CloudShareCallback callback) {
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
