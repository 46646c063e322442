/*
 * Reports the final post result from sendPost. An error is logged and sent through notifyFailure
 * against the posting device, and success completes the callback with no error.
 */
package unnamed;

class FacebookShareListener implements DeviceOperationCallback {
    final FacebookShare owner;

    final DeviceCallback listener;

    FacebookShareListener(FacebookShare owner, DeviceCallback listener) {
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
