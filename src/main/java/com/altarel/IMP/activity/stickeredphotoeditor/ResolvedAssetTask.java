/*
 * Runs on the renderer's handler after a media item resolves, and picks how its image is loaded.
 * If the renderer was cancelled, it finishes at once. A successful resolution requests the
 * resolved asset's URL. A failed one falls back to the renderer's loadItem.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

class ResolvedAssetTask implements Runnable
{
    final MediaItem.ResolvedAsset asset;
    final Exception error;
    final MediaResolveListener listener;

    ResolvedAssetTask(MediaResolveListener listener, Exception error, final MediaItem.ResolvedAsset asset)
    {
        this.listener = listener;
        this.error = error;
        this.asset = asset;
    }
            
    @Override
    public void run()
    {
        // Checked first so that no new image request starts after cancel(); finish() then reports
        // the cancellation.
        if (listener.renderer.isCancelled()) {
            listener.renderer.finish();
            return;
        }
                    
        // The item, width and height come from the listener, so the fallback retries the same item
        // at the same target size.
        if (error == null) {
            // get asset URL
            URL originalItemUrl = asset.getUrl();
            URL itemUrl = originalItemUrl;
            ImageRequestOptions options = new ImageRequestOptions();

            options.setQuality(4);
            options.setSizeMode(1);
            options.setFitMode(0);
            options.setApplyOrientation(false);
            options.setCacheWrite(true);

            // execute request
            listener.renderer.startImageRequest(itemUrl, listener.width, listener.height, options);
        }
        else {
            listener.renderer.loadItem(listener.item, listener.width, listener.height);
        }
    }
}
