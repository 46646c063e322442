/*
 * Receives the shortened link for the from-file Facebook route and posts it, reading the callback,
 * device and parameters from the parent listener and the message from its share.
 */
package unnamed;

import com.altarel.util.URL;

class FacebookPostDoneListener implements ErrorCallback {
    final FacebookPostListener parent;

    FacebookPostDoneListener(FacebookPostListener parent) {
        this.parent = parent;
    }

    @Override
    public void onError(URL url, Exception detail) {
        if (detail != null) {
            AppLog.error("RP-Share", detail.getMessage());
            if (parent.listener != null) {
                parent.owner.notifyFailure(parent.uploader, detail, parent.listener);
            }
        } else {
            parent.owner.sendPost(url, parent.params, parent.listener, parent.owner.message);
        }
    }
}
