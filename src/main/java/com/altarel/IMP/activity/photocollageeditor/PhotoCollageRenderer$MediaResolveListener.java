package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The resolve callback may arrive on another thread. Posting to the renderer's handler keeps all
 * renderer state changes on the thread that called start.
 */
class PhotoCollageRenderer$MediaResolveListener implements MediaItem.MediaItemResolveListener {

    final PhotoCollageRenderer renderer;

    final int cellIndex;

    final int height;

    final int width;

    final MediaItem item;

    PhotoCollageRenderer$MediaResolveListener(PhotoCollageRenderer renderer, int cellIndex, int width, int height, MediaItem item) {
        this.renderer = renderer;
        this.cellIndex = cellIndex;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void mediaItemDidResolvePlayableAsset(MediaItem mediaItem, MediaItem.ResolvedAsset asset, Exception e) {
        this.renderer.handler.post(new PhotoCollageRenderer$MediaResolveListener$ResolvedAssetTask(this, e, asset));
    }
}
