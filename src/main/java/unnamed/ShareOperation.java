package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.twitter.TwitterDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.util.URL;

import java.util.List;
import java.util.Set;

/**
 * The share that the share dialog starts over its items. Flag bits: 1 e-mails the items' links to
 * the picked contacts, 2 posts them to Facebook, 4 tweets each item's link with the message.
 */
class ShareOperation {
    /** The quality of the public link every share starts with (ShareRecipients). */
    private static final int LINK_QUALITY = 0;

    private final Set<MediaItem> items;
    private final int flags;
    private final String message;

    /** The listener is the dialog's; the dialog reports its own hiding. */
    ShareOperation(Set<MediaItem> items, int flags, String message, DialogHideListener listener) {
        this.items = items;
        this.flags = flags;
        this.message = message;
    }

    void share(List<MediaShareParticipant> participants, String subject) {
        if ((flags & 1) != 0) {
            new ContactsShare(items, participants, subject, message, LINK_QUALITY, null).start();
        }
        if ((flags & 2) != 0) {
            new FacebookShare(items, subject, message, LINK_QUALITY, null).start();
        }
        if ((flags & 4) != 0) {
            final TwitterDevice twitter = (TwitterDevice) DeviceManager.getInstance().getDeviceByType(4096);
            for (final MediaItem item : items) {
                // The item's link comes from the device that shares it, as for a contacts share:
                // the cloud's share link for an item on the cloud, the link device's otherwise.
                MediaDevice cloud = DeviceManager.getInstance().getDeviceByType(8);
                final MediaDevice links = cloud != null && cloud.getId().equals(item.getDeviceId()) ? cloud
                        : DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
                links.fetchFile(item, null, null, new FileCallback() {
                    @Override
                    public void onFile(URL url, Exception exception) {
                        if (url == null) {
                            AppLog.error("RP-Share", "No link to tweet: " + (exception != null ? exception.getMessage() : ""));
                            return;
                        }
                        // the link shows the item: no picture of it is attached
                        twitter.share(url, message, null, null);
                    }
                });
            }
        }
    }
}
