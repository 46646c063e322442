/*
 * Takes the type-8 device's answer to a Facebook share and turns the returned cloud id into an
 * item. It then asks that device for the item's link, which FacebookResolveUrlListener posts. That
 * listener reads the fields of this one directly.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;

class FacebookResolveListener implements ChildrenCallback {
    final FacebookShare owner;

    final DeviceCallback listener;

    final MediaItem item;

    final AccountInfo participant;

    final MediaDevice session;

    final HashMap params;

    FacebookResolveListener(FacebookShare owner, DeviceCallback listener, MediaItem item, AccountInfo participant, MediaDevice session, HashMap params) {
        this.owner = owner;
        this.listener = listener;
        this.item = item;
        this.participant = participant;
        this.session = session;
        this.params = params;
    }

    @Override
    public void onChildren(MediaDevice device, HashMap<String, Object> children, Exception detail) {
        if (detail != null) {
            AppLog.error("RP-Share", detail.getMessage());
            if (listener != null) {
                owner.notifyFailure(device, detail, listener);
            }
        } else {
            // Without a cloudId entry, or with no map at all, the share fails with a generic error
            // against the device that answered.
            if ((children != null) && (children.containsKey("cloudId"))) {
                String cloudId = (String) children.get("cloudId");
                // The new item carries only the original's media type and the cloud id as its
                // persistent id.
                MediaItem cloudItem = new MediaItem();
                cloudItem.setMediaType(item.getMediaType());
                cloudItem.setPersistentId(cloudId);
                AppLog.error("RP-Share", "item: " + item.getTitle() + " email: " + participant.getFallbackName());
                // The link is requested with the tag "facebook" and the Facebook account's
                // fallback name, from the same device that shared the item.
                session.fetchFile(cloudItem, "facebook", participant.getFallbackName(),
                        new FacebookResolveUrlListener(this));
            } else {
                AppLog.error("RP-Share", "No cloud item id returned, can not resolve URL!");

                if (listener != null) {
                    owner.notifyFailure(device, new Exception("No cloudItem id returned"), listener);
                }
            }
        }
    }
}
