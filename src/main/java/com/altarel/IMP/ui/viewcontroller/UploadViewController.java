package com.altarel.IMP.ui.viewcontroller;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.transfermanager.transfer.TranscodingTransfer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.transfermanager.transfer.UploadTransfer;
import unnamed.TransferManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.share.publicshare.ShareAction;
import com.altarel.IMP.ui.action.share.ShareTargets;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.view.ViewListener;
import com.altarel.RealPlayerCloud.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * A view controller that is used to start the upload.
 *
 */
public class UploadViewController extends BaseViewController implements View.OnClickListener, ViewListener {

    /** Current item that the upload will process */
    MediaEntity currentItem;

    /** Split items inside of the list that needs to be uploaded */
    List<MediaItem> uploadItems;

    /** List of selected items */
    List<MediaItem> selectedItems;

    /** Share target provided by the user */
    private int shareTargets;

    /** Thumbnail that is used just for displaying the current image */
    private com.altarel.IMP.ui.view.ImageView thumbnailView;

    /** The cancel button of the dialog */
    private TextView cancelButton;

    /** Dynamically constructed list of transfers based on the list of items passed */
    private List<Transfer> transfers;

    /** True is the transfers are started, false otherwise */
    boolean transfersStarted = false;

    /** The view that is used to contain all the other views */
    View dialogView;

    /** Store current orientation in the application */
    private int originalOrientation;

    /** True if we need to skip the user press back button */
    private boolean skipBackKey;

    /** Title view used for the title */
    private TextView titleView;

    /** Message title view used for the title */
    private TextView messageTitleView;

    /** Message line 1 view used for the top message */
    private TextView message1View;

    /** Message line 2 view used for the bottom message */
    private TextView message2View;

    /** Upload transfer binded to the current item */
    private TransferBinder transferBinder;

    /** Transfer progress view */
    private MediaTransferProgressView transferProgressView;

    /**
     * Create the upload view
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not applied here; the
        // view is returned as this controller's view.
        dialogView = inflater.inflate(R.layout.upload_dialog, null);

        // keep the screen on while the dialog is shown
        dialogView.setKeepScreenOn(true);

        // get the title
        titleView = (TextView) dialogView.findViewById(R.id.bt_title);

        // cancel button
        cancelButton = (TextView) dialogView.findViewById(R.id.sd_button_cancel);

        // get the image view
        thumbnailView = (com.altarel.IMP.ui.view.ImageView) dialogView.findViewById(R.id.sd_media_image);

        // the progress bar is hidden by default
        transferProgressView = (MediaTransferProgressView) dialogView.findViewById(R.id.playerTransferBar);
        transferProgressView.setTransferDisplayOptions(1);
        transferProgressView.setVisibility(View.GONE);

        // create the transfer binder
        transferBinder = new TransferBinder(this);
        // configure must run before the view is created, or the binder receives a null media
        // object.
        transferBinder.setMediaObject(currentItem);
        transferBinder.setProgressView(transferProgressView);

        cancelButton.setOnClickListener(this);

        // Runs last because initViews uses the views looked up above and the item set by
        // configure.
        initViews();

        return dialogView;
    }

    /**
     * Returns the first upload transfer of the given item
     * @param item The item whose transfers are looked up
     * @return The upload transfer, or null if there is none
     */
    public Transfer getTransferFor(MediaEntity item) {
        List<Transfer> trfs = TransferManager.getInstance().getTransfers(item);
        if (trfs == null || trfs.isEmpty()) {
            return null;
        }

        // Only the first UploadTransfer in the manager's order is returned; other transfer kinds
        // are skipped.
        for (Transfer transfer : trfs) {
            if (transfer instanceof UploadTransfer) {
                Logger.d("RP-ChromeCast", "returning transfer: " + transfer);
                return transfer;
            }
        }

        return null;
    }

    /**
     * Configure method to provide the necessary parameters that we'll need in the dialog
     * @param mediaObject The media object that will be used for upload
     * @param target The share target name
     * @param action The share action
     * @param listener The listener that gives us back the result
     */
    public void configure(MediaEntity mediaObject, String target, ShareAction action, PresentationCompletionHandler listener) {
        currentItem = mediaObject;
        // The resulting value is matched case by case in getShareTargetName.
        shareTargets = ShareTargets.fromName(target);

        // split the items if needed
        uploadItems = new ArrayList<MediaItem>();
        selectedItems = new ArrayList<MediaItem>();
        // A group contributes only its uploadable members, and a single item is added only if
        // uploadable. Any other object leaves uploadItems empty. selectedItems is not filled here.
        if (currentItem instanceof MediaItemGroup) {
            for (MediaItem sel : ((MediaItemGroup) currentItem).getItems()) {
                if (canUpload(sel)) {
                    uploadItems.add(sel);
                }
            }
        } else if (currentItem instanceof MediaItem) {
            MediaItem item = (MediaItem) currentItem;
            if (canUpload(item)) {
                uploadItems.add(item);
            }
        }

        // provide the handler for the dialog result
        setCompletionHandler(listener);
    }

    @Override
    public boolean isBackKeyEvent(int code, KeyEvent event) {
        return (code == KeyEvent.KEYCODE_BACK);
    }

    @Override
    public boolean markBackSkipped(Object context) {
        // Makes the next back key event pass through instead of dismissing; onBackKey clears the
        // flag.
        skipBackKey = true;
        return false;
    }

    @Override
    public boolean onBackKey(int code, KeyEvent event) {
        // let back be handled by the dialog
        if (code == KeyEvent.KEYCODE_BACK && !skipBackKey) {
            dismissWithResult(0);
            return true;
        }
        // Any event not consumed clears the flag, so one mark skips exactly one event.
        skipBackKey = false;

        return false;
    }

    /**
     * Provides the selected items
     * @return the list of items
     */
    public List<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Provides the upload items, that consists only in media items that can really be uploaded
     * @return the list of items
     */
    public List<MediaItem> getUploadItems() {
        return uploadItems;
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        // Reacts only to becoming visible, and only the first time, so priorities are set once per
        // controller.
        if (visibility != ViewGroup.VISIBLE) {
            return;
        }

        if (transfersStarted) {
            return;
        }

        transfersStarted = true;
        // Synced first so the priority loop covers the transfers of all current upload items.
        syncTransfers();

        if (transfers != null) {
            for (Transfer trf : transfers) {
                trf.setPriority(1);
            }
        }

    }

    @Override
    protected void restoreOrientation() {
        if (!isInFullscreenActivity()) {
            if (originalOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(originalOrientation);
            }
        }
    }

    /**
     * Execute this when dialog is hidden
     */
    @Override
    protected void onDialogHidden() {
        // Transfers are paused while the dialog is shown and resumed once it is hidden. The change
        // is posted rather than applied inline.
        setTransfersPaused(false);
    }

    /**
     * Execute this when dialog is shown
     */
    @Override
    protected void onDialogShown() {
        setTransfersPaused(true);
    }

    /**
     * Rebuilds the transfers list when it no longer matches the upload items
     */
    public void syncTransfers() {
        // Requires buildTransfers to have run, because transfers must not be null. Only the counts
        // are compared, so a list with the same size but different contents is kept. Items without
        // an upload transfer are left out, so the sizes can stay unequal and the list is rebuilt
        // on every call.
        if (transfers.size() != uploadItems.size()) {
            transfers = new ArrayList<Transfer>();
            for (MediaItem mediaItem : uploadItems) {
                Transfer transfer = getTransferFor(mediaItem);
                if (transfer != null) {
                    transfers.add(transfer);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (cancelButton == view) {
            dismissWithResult(0);
        }

    }

    /**
     * Initiate the views in the current dialog
     */
    private void initViews() {

        // Order matters: bindMessages reads the transfers list, so buildTransfers must run before
        // it.
        URL url = null;
        if (currentItem instanceof MediaItem) {
            MediaItem item = (MediaItem) currentItem;
            url = item.getImageURL();
        } else if (currentItem instanceof MediaItemGroup) {
            MediaItemGroup uploadGroup = (MediaItemGroup) currentItem;

            // url stays null when the group returns no URLs, or when the item is neither a
            // MediaItem nor a group. In those cases null is passed to setImageURL.
            List<URL> urlArray = uploadGroup.getImageURLs(1);
            if (urlArray.size() > 0) {
                url = urlArray.get(0);
            }
        }

        // set the alternative drawable for this image view
        thumbnailView.setPlaceholderBackgroundColor(0xFFdddddd);
        thumbnailView.setImageURL(url);

        // if the view is not attached to a fullscreen activity, lock on portrait mode
        if (!isInFullscreenActivity()) {
            // Saved so restoreOrientation can put it back. Portrait is forced only when it was not
            // already requested, and restoreOrientation applies the same test.
            originalOrientation = getActivity().getRequestedOrientation();
            if (originalOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // build the transfers list
        buildTransfers();

        // set proper messages in this view
        bindMessages();
    }

    /**
     * Dynamically construct the transfers based on the selected items
     */
    private void buildTransfers() {
        transfers = new ArrayList<Transfer>();
        // For a group, transfers are looked up per upload item. Anything else is looked up
        // directly, even if canUpload rejected it. Objects without an upload transfer are omitted,
        // so the list can be shorter than uploadItems or empty.
        if (currentItem instanceof MediaItemGroup) {
            for (MediaItem mediaItem : uploadItems) {
                Transfer transfer = getTransferFor(mediaItem);
                if (transfer != null) {
                    transfers.add(transfer);
                }
            }
        } else {
            Transfer transfer = getTransferFor(currentItem);
            if (transfer != null) {
                transfers.add(transfer);
            }

        }
    }

    /**
     * Returns true if the item can be process for uploading
     * @param item Item that is used in order to upload
     * @return True if the item can be uploaded, false otherwise. A group can be uploaded if any of its items can.
     */
    private boolean canUpload(MediaEntity item) {
        boolean canUpload = true;
        // A virtual item is uploadable only when it has no source URL.
        if (item instanceof VirtualMediaItem) {
            VirtualMediaItem virtualItem = (VirtualMediaItem) item;
            if (virtualItem.getSourceURL() != null) {
                canUpload = false;
            }
        } else if (item instanceof MediaItemGroup) {
            MediaItemGroup group = (MediaItemGroup) item;
            List<MediaItem> items = group.getItems();
            canUpload = false;
            for (MediaItem mediaItem : items) {
                if (canUpload(mediaItem)) {
                    canUpload = true;
                    break;
                }
            }

        } else {
            // Any other item is rejected when its media type has flag 8 set.
            int type = ((MediaItem) item).getMediaType();
            if ((type & 8) != 0) {
                canUpload = false;
            }
        }

        return canUpload;
    }

    /**
     * Posts the replacement of a media item to the UI thread
     * @param oldItem The item being replaced
     * @param newItem The replacing item
     */
    void onMediaItemReplaced(MediaItem oldItem, MediaItem newItem) {
        // The replacement always runs on the UI thread, whichever thread reports it.
        App.getInstance().postOnUiThread(new MediaItemReplacedTask(this, oldItem, newItem));
    }

    /**
     * Sets the transfers pause/resume based on the dialog visibility
     * @param transferPaused True if the transfers will be paused, false otherwise.
     */
    private void setTransfersPaused(boolean transferPaused) {
        App.getInstance().post(new RefreshTransfersTask(this, transferPaused));
    }

    /**
     * Creates the messages by using the dynamic text
     */
    private void bindMessages() {
        // get the layout
        messageTitleView = (TextView) dialogView.findViewById(R.id.message_title);
        message1View = (TextView) dialogView.findViewById(R.id.message_1);
        message2View = (TextView) dialogView.findViewById(R.id.message_2);

        QuickShareMessageType messageType = getMessageType();

        // DEFAULT_MESSAGING and any value not listed share the default text.
        switch (messageType) {
            case PHOTO_MESSAGING:
                showPhotoMessage();
                break;

            case DYNAMIC_GROUP_MESSAGING:
                showDynamicGroupMessage();
                break;

            case QUICKSHARE_ON:
                showQuickShareOnMessage();
                break;

            case QUICKSHARE_OFF:
                showHighQualityMessage();
                break;

            case DEFAULT_MESSAGING:
            default:
                showDefaultMessage();
                break;
        }

    }

    /**
     * Get string target for this specific upload
     * @return A string that represents the target
     */
    private String getShareTargetName() {
        String target;
        Resources res = App.getInstance().getResources();

        // Each case matches a single value. A combined or unknown value yields an empty name,
        // which is still formatted into the messages.
        switch (shareTargets) {
            case 1:
                target = res.getString(R.string.quickshare_target_contacts);
                break;
            case 2:
                target = res.getString(R.string.quickshare_target_facebook);
                break;
            case 4:
                target = res.getString(R.string.quickshare_target_twitter);
                break;
            case 8:
                target = res.getString(R.string.quickshare_target_link);
                break;
            case 16:
                target = res.getString(R.string.quickshare_target_sms);
                break;

            case 32:
                target = res.getString(R.string.quickshare_target_line);
                break;

            case 64:
                target = res.getString(R.string.quickshare_target_kakao_talk);
                break;

            case 128:
                target = res.getString(R.string.quickshare_target_whatsapp);
                break;

            case 256:
                target = res.getString(R.string.quickshare_target_pinterest);
                break;

            case 512:
                target = res.getString(R.string.quickshare_target_sms_direct);
                break;
            default:
                target = "";
                break;
        }

        return target;
    }

    /**
     * Create the UI for dynamic group messaging
     */
    private void showDynamicGroupMessage() {
        Resources res = App.getInstance().getResources();
        String target = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_dynamic_dialog_title));
        // Views are only ever hidden here, never made visible again; the messages are bound once
        // for each created view.
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_dynamic_message, target));
        message2View.setVisibility(View.GONE);

    }

    /**
     * Create the UI for photo messaging
     */
    private void showPhotoMessage() {
        // get the resources
        Resources res = App.getInstance().getResources();
        String target = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_photo_dialog_title));
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_photo_message, target));
        message2View.setVisibility(View.GONE);

    }

    /**
     * Create the UI for quickshare on messaging
     */
    private void showQuickShareOnMessage() {
        // get the resources
        Resources res = App.getInstance().getResources();
        titleView.setText(res.getString(R.string.uploading_video_dialog_title));
        // This is the only case that fills the message title instead of hiding it. It leaves the
        // title's visibility as inflated.
        messageTitleView.setText(res.getString(R.string.quickshare_fast_upload_title));
        message1View.setText(res.getString(R.string.quickshare_fast_upload_message1));
        message2View.setText(res.getString(R.string.quickshare_fast_upload_message2));
    }

    /**
     * Create the UI for quickshare off messaging
     */
    private void showHighQualityMessage() {
        // get the resources
        Resources res = App.getInstance().getResources();
        String target = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_video_dialog_title));
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_high_quality_message1, target));
        // Here the second line is kept and carries no target name.
        message2View.setText(res.getString(R.string.quickshare_high_quality_message2));
    }

    /**
     * Create the UI for default messaging
     */
    private void showDefaultMessage() {

        // get the resources
        Resources res = App.getInstance().getResources();
        String target = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_video_dialog_title));
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_default_message, target));
        message2View.setVisibility(View.GONE);
    }

    /**
     * Returns the enum that provides backup information for messaging
     * @return The enum that sets the behavior for current UI
     */
    private QuickShareMessageType getMessageType() {

        // determine what kind of item we upload and what options we have
        QuickShareMessageType messageType = QuickShareMessageType.DEFAULT_MESSAGING;

        // Precedence: photo, then dynamic group, then transfer status and video checks.
        if (currentItem.isPhoto()) {
            // a photo was uploaded
            messageType = QuickShareMessageType.PHOTO_MESSAGING;
        } else if (currentItem.isDynamicGroup()) {
            // a dynamic group was selected
            messageType = QuickShareMessageType.DYNAMIC_GROUP_MESSAGING;
        } else {
            // if the first transfer has none of the status flags 0x100 and 0x20,
            // use the default message type
            boolean uploadTransferExisting = false;
            if (transfers != null && !transfers.isEmpty()) {
                Transfer uploadTransfer = transfers.get(0);

                int status = uploadTransfer.getFlags();
                if ((status & 0x100) != 0) {
                    uploadTransferExisting = false;
                } else if ((status & 0x20) != 0) {
                    uploadTransferExisting = false;
                } else {
                    uploadTransferExisting = true;
                }
            }

            // With no transfers, or a first transfer carrying either flag, the camera and quality
            // checks below choose the message.
            if (uploadTransferExisting) {
                return messageType;
            }

            // set message type according to settings and conditions
            boolean quickShareEnabled = isQuickShareEnabled();
            // The two cases are mutually exclusive through quickShareEnabled. A video that is not
            // from the camera, or a low profile, keeps DEFAULT_MESSAGING.
            boolean quickShareVideo = quickShareEnabled && isFromCamera() && isHighQualityCapable();
            boolean highQualityVideo = !quickShareEnabled && isFromCamera() && isHighQualityCapable();

            if (quickShareVideo) {
                messageType = QuickShareMessageType.QUICKSHARE_ON;
            } else if (highQualityVideo) {
                messageType = QuickShareMessageType.QUICKSHARE_OFF;
            }

        }

        return messageType;
    }

    /**
     * Returns true if the quick share is enabled in the configuration
     * @return True if the quick share was enabled, false otherwise.
     */
    private boolean isQuickShareEnabled() {
        return AppConfig.getBoolean("quickshare_enabled", true);
    }

    /**
     * Returns true if the current item is from camera
     * @return True if the current item is from camera, false otherwise.
     */
    private boolean isFromCamera() {
        // Groups never count as camera items. equals on the literal gives false for a null source.
        return (currentItem instanceof MediaItem)
                ? "android_camera".equals(((MediaItem) currentItem).getSource()) : false;
    }

    /**
     * Returns true if the max profile is above the standard transcoder profile
     * @return True if the current item is from an HQ source, false otherwise.
     */
    private boolean isHighQualityCapable() {
        int profile = TranscodingTransfer.getSettingsProfile().ordinal();
        // Compares against the enum ordinal, so the result depends on the declaration order of
        // Profile; only profiles declared after STANDARD qualify.
        return (profile > HelixVideoTranscoder.Profile.STANDARD.ordinal());
    }

}
