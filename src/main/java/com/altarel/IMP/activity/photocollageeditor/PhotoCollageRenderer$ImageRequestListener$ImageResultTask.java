package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.Image;

/**
 * Clears the request slot first, so a later cancel skips a request that has already completed.
 */
class PhotoCollageRenderer$ImageRequestListener$ImageResultTask implements Runnable {

    final PhotoCollageRenderer$ImageRequestListener listener;

    final Image image;

    final Throwable error;

    PhotoCollageRenderer$ImageRequestListener$ImageResultTask(PhotoCollageRenderer$ImageRequestListener listener, Image image, Throwable error) {
        this.listener = listener;
        this.image = image;
        this.error = error;
    }

    @Override
    public void run() {
        listener.renderer.requests[listener.cellIndex] = null;
        listener.renderer.onImageResult(listener.cellIndex, image, error);
    }
}
