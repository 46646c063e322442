/*
 * Receives the result of shortening a share link and either reports the failure to the caller or
 * passes the short link on to the contacts e-mail step. uploadItem builds it, so when shortening
 * fails the web video device that did the shortening is the one named in the failure.
 */
package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

class ContactsCloudListener implements ErrorCallback {
    final ContactsShare owner;

    final DeviceCallback listener;

    final WebVideoDevice uploader;

    final MediaDevice session;

    final MediaItem item;

    final HashMap params;

    ContactsCloudListener(ContactsShare owner, DeviceCallback listener, WebVideoDevice uploader, MediaDevice session, MediaItem item, HashMap params) {
        this.owner = owner;
        this.listener = listener;
        this.uploader = uploader;
        this.session = session;
        this.item = item;
        this.params = params;
    }

    @Override
    public void onError(URL url, Exception detail) {
        // When there is no exception, the shortened URL is mailed through sendShare, and the
        // session device is kept for any later failure report.
        if (detail != null) {
            AppLog.error("RP-Share", detail.getMessage());
            if (listener != null) {
                owner.notifyFailure(uploader, detail, listener);
            }
        } else {
            owner.sendShare(session, url, item, params, listener);
        }
    }
}
