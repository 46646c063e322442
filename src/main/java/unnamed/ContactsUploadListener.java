/*
 * Receives the item's link from the web video device for a contacts upload share. An error is
 * logged and reported against that device. Otherwise the link goes to uploadItem to be shortened
 * and mailed, with the same device recorded for any later failure.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

class ContactsUploadListener implements FileCallback {
    final ContactsShare owner;

    final DeviceCallback listener;

    final WebVideoDevice uploader;

    final MediaItem item;

    final HashMap params;

    ContactsUploadListener(ContactsShare owner, DeviceCallback listener, WebVideoDevice uploader, MediaItem item, HashMap params) {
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
            owner.uploadItem(item, params, listener, uploader, url);
        }
    }
}
