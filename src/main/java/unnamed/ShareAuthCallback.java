/*
 * Continues a share request after an id lookup. The returned id becomes the item's persistent id,
 * and a share task carrying the item, share type and handler is dispatched to the owner's request
 * handler. The task's request type is resolved by the owner. Errors go straight to the handler.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

class ShareAuthCallback implements StringResultCallback
{
    final CloudDevice owner;
    final ItemCallback handler;
    final MediaItem item;
    final int shareType;
    final boolean isPublic;

    ShareAuthCallback(CloudDevice owner, ItemCallback handler, MediaItem item, int shareType, boolean isPublic)
    {
        this.owner = owner;
        this.handler = handler;
        this.item = item;
        this.shareType = shareType;
        this.isPublic = isPublic;
    }

    @Override
    public void onResult(String id, Exception ex)
    {
        if (ex != null) handler.onProperties(owner, null, false, 1, ex);
        else
        {
            // This changes the caller's item itself, so the new persistent id stays on it after
            // the share.
            item.setPersistentId(id);
            TaskParams tp = new TaskParams();
            tp.mediaItem = item;
            tp.code = shareType;
            tp.callback = handler;
            // The label uses the last path component of the asset URL, e.g. "Share clip.mp4" for a
            // URL that ends in clip.mp4.
            tp.params.put("KEY_AUTH", "Share " + item.getAssetUrl().getLastPathComponent());
            tp.action = owner.resolveRequestType(owner.getType(), isPublic, shareType, item);
            owner.mRequestHandler.dispatch(0, tp);
        }
    }
}
