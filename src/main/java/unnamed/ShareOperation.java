package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.twitter.TwitterDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.util.URL;

import java.util.ArrayList;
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
            final WebVideoDevice links = (WebVideoDevice) DeviceManager.getInstance().getDeviceByType(1024);
            for (final MediaItem item : items) {
                // The item's link comes from the link device, as for a contacts share.
                links.fetchFile(item, null, null, new FileCallback() {
                    @Override
                    public void onFile(URL url, Exception exception) {
                        if (url == null) {
                            AppLog.error("RP-Share", "No link to tweet: " + (exception != null ? exception.getMessage() : ""));
                            return;
                        }
                        List<MediaItem> tweeted = new ArrayList<MediaItem>();
                        tweeted.add(item);
                        twitter.share(url, message, tweeted, null);
                    }
                });
            }
        }
    }
}
