/*
 * Completion handler for a history reset. When the library save reports back, it posts a library
 * change notice and shows a confirmation message, using the parent listener's fragment for
 * resources.
 */
package unnamed;

import com.altarel.RealPlayerCloud.R;

class ResetHistoryCallback implements CompletionCallback2 {
    final ResetHistoryListener parent;

    ResetHistoryCallback(ResetHistoryListener parent) {
        this.parent = parent;
    }

    @Override
    public void onComplete(MediaLibrary mediaLibrary, Exception exception) {
        MediaLibraryChangeEvent.notifyAdded(null, this);
        InterruptionNotifier.getInstance().showMessage(parent.controller.getResources().getString(R.string.settings_share_recent_confirmation_toast));
    }
}
