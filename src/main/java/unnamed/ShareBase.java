package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * One share of a set of media items to a service (contacts, Facebook...). Items are shared one
 * after another; each goes down the path its kind needs (already in the cloud, a Facebook upload,
 * a local file to upload first, a link) and the subclass does the service's part. When every item
 * is done the listener gets the completed and failed items and the errors.
 */
public abstract class ShareBase {
    protected final List<AccountIdentity> recipients;
    protected final String subject;
    protected final String message;
    protected final String service;
    private final OperationListener listener;
    private final LinkedList<MediaItem> pending = new LinkedList<MediaItem>();
    private final List<MediaLibraryItem> completed = new ArrayList<MediaLibraryItem>();
    private final List<MediaLibraryItem> failed = new ArrayList<MediaLibraryItem>();
    private final List<Exception> errors = new ArrayList<Exception>();
    private MediaItem current;

    protected ShareBase(Set<MediaItem> items, List<AccountIdentity> recipients, String subject, String message, String service,
            OperationListener listener) {
        this.pending.addAll(items);
        this.recipients = recipients;
        this.subject = subject;
        this.message = message;
        this.service = service;
        this.listener = listener;
    }

    public abstract String getServiceName();

    /** An item that is neither in the cloud nor a local file: looked up first. */
    protected abstract void shareItem(MediaItem item, HashMap<String, Object> params, DeviceCallback callback);

    /** A local item: uploaded, then shared. */
    protected abstract void uploadShare(MediaItem item, HashMap<String, Object> params, DeviceCallback callback);

    /** A Facebook-uploaded video: fetched from its file. */
    protected abstract void shareFromFile(MediaItem item, HashMap<String, Object> params, DeviceCallback callback);

    /** An item already in the cloud. */
    protected abstract void shareWithCloud(MediaItem item, HashMap<String, Object> params, DeviceCallback callback);

    /** An item that is a link. */
    protected abstract void shareLink(MediaItem item, HashMap<String, Object> params, DeviceCallback callback);

    /** A link item shared as a copy. */
    protected abstract void shareLinkCopy(MediaItem item, HashMap<String, Object> params, DeviceCallback callback);

    /** Starts with the first item. */
    public void start() {
        next();
    }

    private void next() {
        current = pending.poll();
        if (current == null) {
            if (listener != null) {
                listener.onResult(MediaItemManager.getInstance(), 8, getServiceName(), completed,
                        new ArrayList<MediaLibraryItem>(), failed, errors);
            }
            return;
        }
        final MediaItem item = current;
        HashMap<String, Object> params = new HashMap<String, Object>();
        DeviceCallback callback = new DeviceCallback() {
            @Override
            public void onError(MediaDevice device, Exception exception) {
                if (exception == null) {
                    processItem(item);
                } else {
                    failed.add(item);
                    errors.add(exception);
                    next();
                }
            }
        };
        if (CloudSession.isCloudItem(item)) {
            shareWithCloud(item, params, callback);
        } else if (FacebookDevice.isFacebookUploadedVideo(item)) {
            shareFromFile(item, params, callback);
        } else if (item.isExternal()) {
            if (item.isShareable()) {
                shareLink(item, params, callback);
            } else {
                shareLinkCopy(item, params, callback);
            }
        } else if (item.isLocalOnly()) {
            uploadShare(item, params, callback);
        } else {
            shareItem(item, params, callback);
        }
    }

    /** The item is shared: moves on to the next. */
    protected void processItem(MediaItem item) {
        completed.add(item);
        next();
    }

    /** Reports the failure to the item's callback, which records it and moves on. */
    protected void notifyFailure(MediaDevice device, Exception exception, DeviceCallback callback) {
        callback.onError(device, exception);
    }
}
