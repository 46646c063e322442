/*
 * Second stage of the remote share. Once the file is fetched, its URL is shortened through the
 * WebVideoDevice, and CloudImportCallback forwards the answer to the same ShareTask.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

class CloudShareCallback implements FileCallback {
    final ShareTask owner;

    CloudShareCallback(ShareTask task) {
        this.owner = task;
    }

    @Override
    public void onFile(URL url, Exception exception) {
        // A fetch error skips shortening entirely.
        if (exception != null) {
            this.owner.onError(exception);
        }
        else {
            ((WebVideoDevice)DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE)).shortenUrl(url, new CloudImportCallback(this));
        }
    }
}
