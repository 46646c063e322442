/*
 * Receives the item's link from the web video device and has the same device shorten it, after
 * which FacebookUploadDoneListener posts it. A fetch error is logged and reported against that
 * device.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.HashMap;

class FacebookUploadListener implements FileCallback {
    final FacebookShare owner;

    final DeviceCallback listener;

    final WebVideoDevice uploader;

    final HashMap params;

    FacebookUploadListener(FacebookShare owner, DeviceCallback listener, WebVideoDevice uploader, HashMap params) {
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
            uploader.shortenUrl(url, new FacebookUploadDoneListener(this));
        }
    }
}
