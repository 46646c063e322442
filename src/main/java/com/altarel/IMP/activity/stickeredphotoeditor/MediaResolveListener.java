/*
 * Receives the media library's asset-resolution callback and posts the result, with the stored
 * item and target size, to the renderer's handler as a ResolvedAssetTask, so the result is handled
 * on that handler's thread.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import com.altarel.IMP.medialibrary.MediaItem;

class MediaResolveListener implements MediaItem.MediaItemResolveListener
{
    final StickeredPhotoRenderer renderer;
    final int width;
    final int height;
    final MediaItem item;

    MediaResolveListener(StickeredPhotoRenderer renderer, int width, int height, MediaItem item)
    {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void mediaItemDidResolvePlayableAsset(final MediaItem item, final MediaItem.ResolvedAsset resolvedAsset, final Exception error)
    {
        // process asynchronously
        renderer.handler.post(new ResolvedAssetTask(this, error, resolvedAsset));
    }
}
