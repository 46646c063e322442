package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.view.MediaTransferProgressView;

/**
 * Binds the upload dialog's item to its progress bar, and tells the dialog when a finished
 * transfer of the item left a new library item in its place.
 */
class TransferBinder extends MediaTransferObserver {
    private final UploadViewController owner;

    TransferBinder(UploadViewController owner) {
        this.owner = owner;
    }

    public void setMediaObject(MediaEntity entity) {
        setMediaEntity(entity);
    }

    public void setProgressView(MediaTransferProgressView view) {
        setDisplay(view);
    }

    @Override
    public void handleNotification(String notification, Object observed, Object info) {
        super.handleNotification(notification, observed, info);
        if ("transfer.state.change".equals(notification) && info instanceof Transfer) {
            Transfer transfer = (Transfer) info;
            MediaItem item = transfer.getMediaItem();
            MediaItem output = transfer.getOutputItem();
            // State 4 is a finished transfer; its output item replaces the uploaded one.
            if (transfer.getState() == 4 && output != null && output != item
                    && owner.getUploadItems() != null && owner.getUploadItems().contains(item)) {
                owner.onMediaItemReplaced(item, output);
            }
        }
    }
}
