/*
 * Reports the outcome of fetching the item through the Facebook device when the user is not signed
 * in to the cloud. An error is logged and passed to notifyFailure, and success completes the
 * callback with no error.
 */
package unnamed;

class FacebookAuthListener implements DeviceOperationCallback {
    final FacebookShare owner;

    final DeviceCallback listener;

    FacebookAuthListener(FacebookShare owner, DeviceCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onComplete(MediaDevice device, Exception detail) {
        if (detail != null) {
            AppLog.error("RP-Share", detail.getMessage());
            if (listener != null) {
                owner.notifyFailure(device, detail, listener);
            }
        } else if (listener != null) {
            listener.onComplete(device, null);
        }
    }
}
