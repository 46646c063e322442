/*
 * Action for the empty sharing overlay: builds the cloud URL for the sharing how-to path and shows
 * it in a new web dialog.
 */
package unnamed;

import com.altarel.util.URL;

class ShareHelpRunnable implements Runnable {
    final SharedPageFragment owner;

    ShareHelpRunnable(SharedPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String path = "howto/share?dest=app";
        URL url = AppUtils.buildCloudUrl(path);
        WebDialogFragment dialog = new WebDialogFragment();
        dialog.showUrl(url, null);
    }
}
