/*
 * Carries a cell view, its requested size and the media item into the resolve callback, then posts
 * an AssetLoadRunnable so the view handles the result on its UI thread.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

public class AssetResolveListener implements MediaItem.MediaItemResolveListener {
    final PhotoCollageCellView view;
    final int width;
    final int height;
    final MediaItem item;

    AssetResolveListener(PhotoCollageCellView view, int width, int height, MediaItem item) {
        this.view = view;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void mediaItemDidResolvePlayableAsset(MediaItem item, MediaItem.ResolvedAsset asset, Exception error) {
        view.post(new AssetLoadRunnable(this, error, asset));
    }
}
