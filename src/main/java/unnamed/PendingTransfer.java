package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashMap;
import java.util.List;

/**
 * An item being uploaded so it can then be shared: once its transfer finishes, the share request
 * goes out with these recipients and note, and callback hears the outcome.
 */
class PendingTransfer {
    final CloudDevice owner;
    final MediaItem item;
    final List<AccountIdentity> recipients;
    final String note;
    final String recipientId;
    final HashMap<String, Object> options;
    final MediaDevice sourceInfo;
    final ChildrenCallback callback;
    TransferTask transfer;

    PendingTransfer(CloudDevice owner, MediaItem item, List<AccountIdentity> recipients, String note, String recipientId,
            HashMap<String, Object> options, MediaDevice sourceInfo, ChildrenCallback callback) {
        this.owner = owner;
        this.item = item;
        this.recipients = recipients;
        this.note = note;
        this.recipientId = recipientId;
        this.options = options;
        this.sourceInfo = sourceInfo;
        this.callback = callback;
    }
}
