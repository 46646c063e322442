package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestCompletionListener;

/**
 * Completion may arrive on another thread; the result is posted to the renderer's handler before
 * any state is touched.
 */
class PhotoCollageRenderer$ImageRequestListener implements ImageRequestCompletionListener {

    final PhotoCollageRenderer renderer;

    final int cellIndex;

    PhotoCollageRenderer$ImageRequestListener(PhotoCollageRenderer renderer, int cellIndex) {
        this.renderer = renderer;
        this.cellIndex = cellIndex;
    }

    @Override
    public void imageRequestDidComplete(ImageRequest sender, Image image, Throwable error) {
        renderer.handler.post(new PhotoCollageRenderer$ImageRequestListener$ImageResultTask(this, image, error));
    }

}
