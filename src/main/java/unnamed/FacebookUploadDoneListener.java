/*
 * Receives the shortened link for the upload route and posts it with the share's message, or logs
 * the error and reports it against the web video device kept in the parent listener.
 */
package unnamed;

import com.altarel.util.URL;

class FacebookUploadDoneListener implements ErrorCallback {
    final FacebookUploadListener parent;

    FacebookUploadDoneListener(FacebookUploadListener parent) {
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
