/*
 * Receives a file URL fetched from the Facebook device for a contacts share. Links that start with
 * the fixed prefix checked by isCloudUrl go straight to the e-mail step, and any other link is
 * first shortened through uploadItem. A fetch error is logged and reported against the Facebook
 * device.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

class ContactsRetryListener implements FileCallback {
    final ContactsShare owner;

    final DeviceCallback listener;

    final FacebookDevice uploader;

    final MediaItem item;

    final HashMap params;

    ContactsRetryListener(ContactsShare owner, DeviceCallback listener, FacebookDevice uploader, MediaItem item, HashMap params) {
        this.owner = owner;
        this.listener = listener;
        this.uploader = uploader;
        this.item = item;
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
            if (owner.isCloudUrl(url)) {
                owner.sendShare(uploader, url, item, params, listener);
            } else {
                owner.uploadItem(item, params, listener, uploader, url);
            }
        }
    }
}
