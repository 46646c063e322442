/*
 * Receives the item's link from the Facebook device and has the web video device shorten it before
 * posting. A fetch error is logged and reported against the Facebook device.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import java.util.HashMap;

class FacebookPostListener implements FileCallback {
    final FacebookShare owner;

    final DeviceCallback listener;

    final FacebookDevice uploader;

    final HashMap params;

    FacebookPostListener(FacebookShare owner, DeviceCallback listener, FacebookDevice uploader, HashMap params) {
        this.owner = owner;
        this.listener = listener;
        this.uploader = uploader;
        this.params = params;
    }

    @Override
    public void onFile(URL url, Exception detail) {
        if (detail != null) {
            AppLog.error("RP-Share", detail.getMessage());
            if (listener != null) {
                owner.notifyFailure(uploader, detail, listener);
            }
        } else {
            // Shortening always uses the web video device, but later failures are still reported
            // against the Facebook device kept here, through FacebookPostDoneListener.
            final WebVideoDevice wd = (WebVideoDevice) DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
            wd.shortenUrl(url, new FacebookPostDoneListener(this));
        }
    }
}
