/*
 * Shares one media item as a link. share picks a source from the item's location flags, and each
 * source reports through a callback chain to onError or to the subclass's onShared. onSucceeded
 * and onError record analytics and send the accumulated succeeded, skipped and failed lists to the
 * OperationListener. The target and link-type strings are derived from the share kind in the
 * constructor.
 */
package unnamed;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareTask {
    protected MediaItem mediaItem;
    protected String label;
    protected OperationListener listener;
    protected String shareKind;
    /**
     * These lists only grow, and every report passes the same list objects, so later reports
     * include earlier entries.
     */
    protected List<MediaLibraryItem> succeeded;
    protected List<MediaLibraryItem> skipped;
    protected List<MediaLibraryItem> failedItems;
    protected List<Exception> errors;
    /**
     * Built from null, 6, "public" and the share kind, and sent with every cloud share-link
     * request.
     */
    protected AccountIdentity shareOptions;
    private String targetId;
    private String linkType;

    public ShareTask(MediaItem mediaItem, String label, String shareKind, OperationListener listener) {
        this.mediaItem = mediaItem;

        this.label = label;
        this.listener = listener;
        this.shareKind = shareKind;

        this.succeeded = new ArrayList<>();
        this.skipped = new ArrayList<>();
        this.failedItems = new ArrayList<>();
        this.errors = new ArrayList<>();

        this.shareOptions = new AccountIdentity(null, Integer.valueOf(6), "public", this.shareKind);
        // shareKind must be non-null, because both helpers call equals on it.
        this.targetId = targetFor(shareKind);
        this.linkType = linkTypeFor(shareKind);
    }

    private String targetFor(String kind) {
        // Any kind other than sms, link or line gets the last target string.
        return kind.equals("sms") ? "share.target.sms" : kind.equals("link") ? "share.target.copylink" : kind.equals("line") ? "share.target.LINE" : "share.target.KakaoTalk";
    }

    /**
     * Local files go through the same cloud share path as items whose location flags have bit 8
     * set.
     */
    private void shareLocalFile() {
        shareFromLocalService();
    }

    private String linkTypeFor(String kind) {
        return kind.equals("sms") ? "SMS_SHARE_LINK" : kind.equals("link") ? "SHARE_LINK" : kind.equals("line") ? "LINE_SHARE_LINK" : "KAKAO_SHARE_LINK";
    }

    /**
     * Fetches the file from the device registered under type 512; CloudShareCallback then shortens
     * the URL and reports the result.
     */
    private void shareFromRemote() {
        ((FacebookDevice)DeviceManager.getInstance().getDeviceByType(512)).fetchFile(this.mediaItem, null, null, new CloudShareCallback(this));
    }

    private void shareFromCloudDrive() {
        // The same WebVideoDevice both bookmarks the item and, later in ImportStepCallback,
        // shortens the resulting URL.
        final WebVideoDevice webVideoDevice = (WebVideoDevice)DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
        webVideoDevice.addBookmark(this.mediaItem, null, null, new ImportStepCallback(this, webVideoDevice));
    }

    private void shareFromLocalService() {
        final CloudDevice cloud = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
        // Without a type-8 device nothing is requested and the listener receives no report.
        if (cloud != null) {
            // The download starts alongside the link request, and only when the item has no
            // primary item behind it and direct sharing is allowed.
            if (this.hasLocalFile() && this.allowsDirectShare()) {
                this.startDownload();
            }
            // share mode: 0x20 for quick share, 0x100 otherwise, 8 when direct sharing is not allowed
            int shareMode = this.canUseQuickShare()?0x20:0x100;
            if (!this.allowsDirectShare()) {
                shareMode = 8;
            }
            cloud.createShareLink(this.mediaItem, this.shareOptions, shareMode, new ServiceShareCallback(this));
        }
    }

    private boolean hasLocalFile() {
        // True for any non-virtual item, and for a virtual item only when getPrimaryItem returns
        // null.
        return !(this.mediaItem instanceof VirtualMediaItem) || ((VirtualMediaItem)this.mediaItem).getPrimaryItem() == null;
    }

    private void startDownload() {
        new MediaDownloader().download(this.mediaItem, null, null);
    }

    private boolean canUseQuickShare() {
        // All three checks must pass: the preference (default true), a source type of
        // android_camera, and transcoding support.
        return this.isQuickShareFlagOn() && this.isAndroidCamera() && TranscodingUpload.isTranscodeSupported();
    }

    private boolean isQuickShareFlagOn() {
        return AppUtils.getBooleanPreference("quickshare_enabled", true);
    }

    private boolean isAndroidCamera() {
        return "android_camera".equals(this.mediaItem.getSourceType());
    }

    /**
     * Receives the final link from whichever source chain ran; the subclass decides whether to
     * call onSucceeded.
     */
    protected abstract void onShared(URL url);

    protected void onError(Exception exception) {
        AppLog.error("RP-Share", exception.getMessage());
        // A DeviceException counts as skipped only with message type 7. With any other type the
        // item is neither skipped nor failed, yet the listener still receives a report.
        if (exception instanceof DeviceException) {
            if (((DeviceException)exception).getMessageType() == 7) {
                this.skipped.add(this.mediaItem);
            }
        } else {
            this.errors.add(exception);
            this.failedItems.add(this.mediaItem);
        }
        // Reported with the value 8, the same as the unknown-location path, whereas onSucceeded
        // uses 4.
        MediaAnalytics.getInstance().reportShare(this.mediaItem, this.linkType, 0, 0, false, 8, this.label);
        if (this.listener != null) {
            this.listener.onResult(MediaItemManager.getInstance(), 0, this.targetId, this.succeeded, this.skipped, this.failedItems, this.errors);
        }
    }

    /**
     * Overriding this to return false forces share mode 8 and suppresses the download in
     * shareFromLocalService.
     */
    protected boolean allowsDirectShare() {
        return true;
    }

    public void share() {
        // the item's location flags decide where the link is created
        if ((this.mediaItem.getLocationFlags() & 8) != 0 && LibraryUtils.isCloudSignedIn()) {
            this.shareFromLocalService();
        } else if ((this.mediaItem.getLocationFlags() & 512) != 0) {
            this.shareFromRemote();
        } else if ((this.mediaItem.getLocationFlags() & 1024) != 0) {
            this.shareFromCloudDrive();
        } else if ((this.mediaItem.getLocationFlags() & 3) != 0) {
            this.shareLocalFile();
        } else {
            this.failedItems.add(this.mediaItem);
            this.errors.add(new Exception("Unknown video location"));
            // This path uses SHARE_LINK rather than linkType, and it skips analytics as well as
            // the report when no listener is set.
            if (this.listener != null) {
                MediaAnalytics.getInstance().reportShare(this.mediaItem, "SHARE_LINK", 0, 0, false, 8, this.label);
                this.listener.onResult(MediaItemManager.getInstance(), 0, this.targetId, this.succeeded, this.skipped, this.failedItems, this.errors);
            }
        }
    }

    protected void onSucceeded() {
        // Calling this again would add the item again, since succeeded is a plain list.
        this.succeeded.add(this.mediaItem);
        MediaAnalytics.getInstance().reportShare(this.mediaItem, this.linkType, 0, 0, false, 4, this.label);
        if (this.listener != null) {
            this.listener.onResult(MediaItemManager.getInstance(), 0, this.targetId, this.succeeded, this.skipped, this.failedItems, this.errors);
        }
    }
}
