package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * Checks cancellation first, so no new request starts after cancel. On success, loads the resolved
 * URL. On resolve error, falls back to loading the item itself.
 */
class PhotoCollageRenderer$MediaResolveListener$ResolvedAssetTask implements Runnable {

    final PhotoCollageRenderer$MediaResolveListener listener;

    final Exception error;

    final MediaItem.ResolvedAsset asset;

    PhotoCollageRenderer$MediaResolveListener$ResolvedAssetTask(PhotoCollageRenderer$MediaResolveListener listener, Exception error, MediaItem.ResolvedAsset asset) {
        this.listener = listener;
        this.error = error;
        this.asset = asset;
    }

    @Override
    public void run() {
        URL url;
        ImageRequestOptions options;

        if (listener.renderer.isCancelled()) {
            listener.renderer.finish();
            return;
        }

        if (error == null) {
            url = asset.getUrl();

            options = new ImageRequestOptions();
            options.setQuality(4);
            options.setSizeMode(1);
            options.setFitMode(0);
            options.setApplyOrientation(false);
            options.setCacheWrite(true);

            listener.renderer.requestImage(
                    listener.cellIndex,
                    url,
                    listener.width,
                    listener.height,
                    options);
        } else {
            listener.renderer.renderMediaItem(
                    listener.cellIndex,
                    listener.item,
                    listener.width,
                    listener.height);
        }
    }
}
