/*
 * First callback of the cloud-drive share. After addBookmark reports a URL, it shortens that URL
 * on the same WebVideoDevice and ImportStepResult reports the result; an exception goes straight
 * to ShareTask.onError.
 */
package unnamed;

import com.altarel.util.URL;

class ImportStepCallback implements FileCallback {
    final ShareTask owner;
    final WebVideoDevice importer;

    ImportStepCallback(ShareTask task, final WebVideoDevice device) {
        this.owner = task;
        this.importer = device;
    }

    @Override
    public void onFile(URL url, Exception exception) {
        if (exception != null) {
            this.owner.onError(exception);
        } else {
            this.importer.shortenUrl(url, new ImportStepResult(this));
        }
    }
}
