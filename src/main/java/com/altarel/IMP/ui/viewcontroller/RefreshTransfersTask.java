package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;

import java.util.List;

/**
 * Posted by the upload dialog: pauses the upload transfers of its items while it is shown, and
 * resumes them once it is hidden.
 */
class RefreshTransfersTask implements Runnable {
    private final UploadViewController controller;
    private final boolean paused;

    RefreshTransfersTask(UploadViewController controller, boolean paused) {
        this.controller = controller;
        this.paused = paused;
    }

    @Override
    public void run() {
        List<MediaItem> items = controller.getUploadItems();
        if (items == null) {
            return;
        }
        for (MediaItem item : items) {
            Transfer transfer = controller.getTransferFor(item);
            if (transfer == null) {
                continue;
            }
            if (paused) {
                transfer.pause();
            } else if (transfer.isPaused()) {
                transfer.resumeOrStart();
            }
        }
    }
}
