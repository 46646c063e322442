/*
 * Applies an asset-resolution result on the view's thread. On success it submits an image request
 * for the resolved URL and stores it as the view's pending request. On error it falls back to the
 * view's loadImage for the same item and size.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

class AssetLoadRunnable implements Runnable {
    final AssetResolveListener listener;
    final Exception error;
    final MediaItem.ResolvedAsset asset;

    AssetLoadRunnable(AssetResolveListener listener, Exception error, MediaItem.ResolvedAsset asset) {
        this.listener = listener;
        this.error = error;
        this.asset = asset;
    }

    @Override
    public void run() {
        if (this.error == null) {
            URL url = this.asset.getUrl();

            ImageRequestOptions options = new ImageRequestOptions();
            options.setQuality(4);
            options.setSizeMode(1);
            options.setFitMode(0);
            options.setApplyOrientation(false);
            options.setCacheWrite(true);

            // Marks the request as asset-based, so a failed completion in the view retries through
            // loadImage instead of clearing the image.
            listener.view.assetResolved = true;
            listener.view.pendingRequest = ImageManager.getInstance().submitRequest(url, listener.width, listener.height,
                    2, options, listener.view);
        } else {
            listener.view.loadImage(listener.item, listener.width, listener.height);
        }
    }
}
