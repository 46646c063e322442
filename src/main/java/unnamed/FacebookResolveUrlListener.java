/*
 * Posts the resolved link to Facebook with the share's message, or logs the error and reports it
 * against the device stored in the parent listener.
 */
package unnamed;

import com.altarel.util.URL;

class FacebookResolveUrlListener implements FileCallback {
    final FacebookResolveListener parent;

    FacebookResolveUrlListener(FacebookResolveListener parent) {
        this.parent = parent;
    }

    @Override
    public void onFile(URL url, Exception detail) {
        if (detail != null) {
            AppLog.error("RP-Share", "" + detail.getMessage());
            if (parent.listener != null) {
                parent.owner.notifyFailure(parent.session, detail, parent.listener);
            }
        } else {
            parent.owner.sendPost(url, parent.params, parent.listener, parent.owner.message);
        }
    }
}
