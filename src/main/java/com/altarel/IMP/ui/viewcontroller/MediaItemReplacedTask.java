package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

/**
 * Run on the UI thread: the upload dialog's item (and its place in the upload list) becomes the
 * item that replaced it, so the dialog keeps following the same media.
 */
class MediaItemReplacedTask implements Runnable {
    private final UploadViewController controller;
    private final MediaItem oldItem;
    private final MediaItem newItem;

    MediaItemReplacedTask(UploadViewController controller, MediaItem oldItem, MediaItem newItem) {
        this.controller = controller;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    @Override
    public void run() {
        List<MediaItem> items = controller.uploadItems;
        if (items != null) {
            int index = items.indexOf(oldItem);
            if (index >= 0) {
                items.set(index, newItem);
            }
        }
        if (controller.currentItem == oldItem) {
            controller.currentItem = newItem;
        }
    }
}
