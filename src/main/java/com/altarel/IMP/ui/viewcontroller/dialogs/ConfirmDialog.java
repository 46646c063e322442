/*
 * Builds one comma-joined line of the entities' titles and shows it as the message of a confirm
 * alert titled remove_from_sharing, with OK and Cancel buttons. The alert's completion handler
 * turns its result into exactly one listener call: RESULT_OK goes to onConfirm, and every other
 * result goes to onCancel.
 */
package com.altarel.IMP.ui.viewcontroller.dialogs;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.Set;

/**
 * Asks whether the entities should stop being shared: their names, then Remove (onConfirm) or
 * Cancel (onCancel).
 */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public void show(Set<MediaEntity> entities, final ConfirmListener listener) {
        StringBuilder names = new StringBuilder();
        for (MediaEntity entity : entities) {
            // The separator goes before every title except the first, so titles A, B and C give
            // "A, B, C". An empty set gives an empty message but still shows the alert.
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(entity.getTitle());
        }
        AlertPresenter.showConfirm(R.string.remove_from_sharing, names.toString(), R.string.ok, R.string.cancel,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        // A null listener is allowed: the alert still appears and its result is
                        // simply dropped.
                        if (listener == null) {
                            return;
                        }
                        if (result == ViewController.RESULT_OK) {
                            listener.onConfirm();
                        } else {
                            listener.onCancel();
                        }
                    }
                });
    }
}
