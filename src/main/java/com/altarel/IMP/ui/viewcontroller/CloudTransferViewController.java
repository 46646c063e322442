/*
 * Shows a modal upload dialog for one media item or a group, builds a transfer for each item
 * through the subclass's createTransfer, and queues those transfers when the dialog is dismissed
 * with reason 0. presentForEntity stores the entity and share target, has the subclass fill items,
 * then shows the modal. onCreateContentView builds the views and the observer, then setupMedia
 * creates the transfers before choosing a message, because the message choice reads the first
 * transfer's flags. TransferStateObserver reacts to transfer state changes: it removes finished
 * items, collects their output items, and dismisses the dialog once none remain. On phones the
 * requested orientation is forced to portrait while the dialog is up and restored in onHidden.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.transfermanager.transfer.TranscodingTransfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareParticipantsAction;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.FocusRequestDelegate;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

public abstract class CloudTransferViewController extends ViewController implements View.OnClickListener,
        FocusRequestDelegate {
    /**
     * Makes willDismiss enqueue the transfers at most once for this controller, even if dismissal
     * is requested several times.
     */
    boolean transfersCommitted = false;
    protected MediaEntity mediaEntity;
    /**
     * Set by requestFocusAndHideKeyboard so that the next back-key release does not dismiss;
     * onKeyUp clears it again.
     */
    protected boolean ignoreKeyUp;
    /**
     * Requested orientation from before setupMedia forced portrait; it is only assigned on phones
     * and is what onHidden restores.
     */
    protected int savedOrientation;
    protected View uploadView;
    protected ImageButton backButton;
    protected ImageView mediaImage;
    protected TextView titleView;
    protected TextView messageTitleView;
    protected TextView message1View;
    protected TextView message2View;
    /**
     * Built by createTransfers during setupMedia, and rebuilt by prepareTransfers when its size no
     * longer matches items.
     */
    protected List<Transfer> transfers;
    protected MediaTransferProgressView transferProgressView;
    protected TransferStateObserver transferObserver;
    /**
     * Filled by the subclass in prepareItems and shrunk by onTransferComplete; uploadedItems
     * collects the output item of each finished transfer.
     */
    protected List<MediaItem> items;
    protected List<MediaItem> uploadedItems;
    /**
     * Single-value code from ShareParticipantsAction.shareTargetForName, turned back into display
     * text by getShareTargetName.
     */
    private int shareTargets;

    /**
     * Selects which one of the five abstract show*Message methods setupMessages calls.
     */
    private enum QuickShareMessageType {
        PHOTO_MESSAGING,
        DYNAMIC_GROUP_MESSAGING,
        QUICKSHARE_ON,
        QUICKSHARE_OFF,
        DEFAULT_MESSAGING,
    }

    /**
     * Fresh item lists are created before prepareItems so the subclass fills empty lists, and the
     * modal is shown only after that, because view creation reads mediaEntity and items.
     */
    public void presentForEntity(MediaEntity entity, String shareTargetName, ActionManager.ActionCompletionListener listener, PresentationCompletionHandler completionHandler) {
        mediaEntity = entity;
        shareTargets = ShareParticipantsAction.shareTargetForName(shareTargetName);
        items = new ArrayList<MediaItem>();
        uploadedItems = new ArrayList<MediaItem>();
        prepareItems();
        showModal(completionHandler);
    }

    /**
     * May return null; every caller skips null results, so transfers can end up shorter than
     * items.
     */
    public abstract Transfer createTransfer(MediaEntity entity);

    public List<MediaItem> getUploadedItems() {
        return uploadedItems;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    protected abstract void showDynamicGroupMessage();

    protected abstract void showPhotoMessage();

    protected abstract void showQuickShareOnMessage();

    protected abstract void showQuickShareOffMessage();

    protected abstract void showDefaultMessage();

    protected abstract void prepareItems();

    /**
     * Rebuilds only when the counts differ. For example, if a group had 3 items and 1 has
     * finished, items holds 2 while transfers still holds 3, so 2 new transfers are created for
     * the remaining items. If createTransfer returned null for one of them, the counts stay
     * unequal and the list is rebuilt again on the next call.
     */
    public void prepareTransfers() {
        if (transfers.size() != items.size()) {
            transfers = new ArrayList<Transfer>();
            for (MediaItem item : items) {
                Transfer transfer = createTransfer(item);
                if (transfer != null) {
                    transfers.add(transfer);
                }
            }
        }
    }

    /**
     * The progress bar starts hidden. The observer is bound to the entity and the progress view
     * before setupMedia runs, so both exist before any transfer is created.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        uploadView = inflater.inflate(R.layout.upload_dialog, parent, false);
        uploadView.setKeepScreenOn(true);

        titleView = (TextView) uploadView.findViewById(com.adobe.android.ui.R.id.title);
        titleView.setText(R.string.uploading_video_dialog_title);

        backButton = (ImageButton) uploadView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        mediaImage = (ImageView) uploadView.findViewById(R.id.sd_media_image);

        transferProgressView = (MediaTransferProgressView) uploadView.findViewById(R.id.playerTransferBar);
        transferProgressView.setTransferDisplayOptions(1);
        transferProgressView.setVisibility(View.GONE);
        transferObserver = new TransferStateObserver();
        transferObserver.setMediaEntity(mediaEntity);
        transferObserver.setDisplay(transferProgressView);

        setupMedia();

        return uploadView;
    }

    /**
     * The message views are looked up first so that the subclass show*Message methods can fill
     * them in.
     */
    private void setupMessages() {
        messageTitleView = (TextView) uploadView.findViewById(R.id.message_title);
        message1View = (TextView) uploadView.findViewById(R.id.message_1);
        message2View = (TextView) uploadView.findViewById(R.id.message_2);

        QuickShareMessageType messageType = getMessageType();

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
                showQuickShareOffMessage();
                break;
            default:
                showDefaultMessage();
                break;
        }

    }

    /**
     * The switch matches exact values only. A combined code such as 2 | 4 = 6 is not one of the
     * listed cases, so it falls to the default and returns an empty string.
     */
    protected String getShareTargetName() {
        Resources resources = getResources();
        String shareTargetName;

        switch (shareTargets) {
            case 2:
                shareTargetName = resources.getString(R.string.quickshare_target_facebook);
                break;
            case 1024:
                shareTargetName = resources.getString(R.string.quickshare_target_sms_instagram);
                break;
            case 4:
                shareTargetName = resources.getString(R.string.quickshare_target_twitter);
                break;
            case 16:
                shareTargetName = resources.getString(R.string.quickshare_target_sms);
                break;
            case 512:
                shareTargetName = resources.getString(R.string.quickshare_target_sms_direct);
                break;
            case 1:
                shareTargetName = resources.getString(R.string.quickshare_target_contacts);
                break;
            case 32:
                shareTargetName = resources.getString(R.string.quickshare_target_line);
                break;
            case 64:
                shareTargetName = resources.getString(R.string.quickshare_target_kakao_talk);
                break;
            case 128:
                shareTargetName = resources.getString(R.string.quickshare_target_whatsapp);
                break;
            case 8:
                shareTargetName = resources.getString(R.string.quickshare_target_link);
                break;
            case 256:
                shareTargetName = resources.getString(R.string.quickshare_target_pinterest);
                break;
            default:
                shareTargetName = "";
                break;
        }
        return shareTargetName;
    }

    /**
     * The checks are ordered, and the first match wins. Photos and dynamic groups are decided
     * before any transfer is looked at. Only the first transfer's flags are tested: if neither
     * 0x100 nor 0x20 is set, the result is the default message. For example, with flags 0x20, a
     * camera item, a profile above STANDARD and quickshare enabled, the result is QUICKSHARE_ON.
     * An empty transfer list skips the flag test.
     */
    private QuickShareMessageType getMessageType() {
        QuickShareMessageType messageType;
        if (mediaEntity.isPhoto()) {
            messageType = QuickShareMessageType.PHOTO_MESSAGING;
        } else if (mediaEntity.isDynamicGroup()) {
            messageType = QuickShareMessageType.DYNAMIC_GROUP_MESSAGING;
        } else if (transfers != null && !transfers.isEmpty()
                && (transfers.get(0).getFlags() & (0x100 | 0x20)) == 0) {
            messageType = QuickShareMessageType.DEFAULT_MESSAGING;
        } else if (isQuickShareEnabled() && isCameraItem() && isLargeTransfer()) {
            messageType = QuickShareMessageType.QUICKSHARE_ON;
        } else if (!isQuickShareEnabled() && isCameraItem() && isLargeTransfer()) {
            messageType = QuickShareMessageType.QUICKSHARE_OFF;
        } else {
            messageType = QuickShareMessageType.DEFAULT_MESSAGING;
        }

        return messageType;
    }

    private void setupMedia() {
        URL imageURL = null;
        if (mediaEntity instanceof MediaItem) {
            imageURL = ((MediaItem) mediaEntity).getImageURL();
        } else if (mediaEntity instanceof MediaItemGroup) {
            // Requests a single thumbnail; a group with none leaves imageURL null, which is still
            // passed to the image view.
            List<URL> thumbnailURLs = ((MediaItemGroup) mediaEntity).getImageURLs(1);
            if (thumbnailURLs.size() > 0) {
                imageURL = thumbnailURLs.get(0);
            }
        }
        mediaImage.setPlaceholderBackgroundColor(0xFFDDDDDD);
        mediaImage.setImageURL(imageURL);

        // Tablets keep their orientation; phones record the current request and force portrait
        // only when it differs.
        if (!isTablet()) {
            savedOrientation = getActivity().getRequestedOrientation();
            if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Must come before setupMessages, because getMessageType reads the transfer list built
        // here.
        createTransfers();
        setupMessages();

    }

    @Override
    protected void willDismiss(int reason) {
        // a dismissal with reason 0 commits the prepared transfers, only once
        if (reason == 0 && !transfersCommitted) {
            transfersCommitted = true;
            // Brings transfers in line with items, which onTransferComplete may have shrunk, so
            // each transfer is queued with enqueue(1).
            prepareTransfers();
            if (transfers != null && !transfers.isEmpty()) {
                for (Transfer transfer : transfers) {
                    transfer.enqueue(1);
                }
            }
        }
    }

    @Override
    protected void onHidden() {
        // Tablets never changed the orientation, and a saved portrait value needs no restore.
        if (!isTablet() && savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(savedOrientation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the screen turn off while paused; onResume turns keep-screen-on back on.
        setKeepScreenOn(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setKeepScreenOn(true);
    }

    @Override
    public void onClick(View view) {
        if (backButton == view) {
            // Reason 0 is also the reason that makes willDismiss commit the transfers.
            dismiss(0);
        }
    }

    /**
     * For a group, the transfers come from items, the list filled by prepareItems, not from the
     * group itself. Any other entity gets one transfer for itself.
     */
    private void createTransfers() {
        transfers = new ArrayList<Transfer>();

        if (mediaEntity instanceof MediaItemGroup) {
            for (MediaItem item : items) {
                Transfer transfer = createTransfer(item);
                if (transfer != null) {
                    transfers.add(transfer);
                }
            }
        } else {
            Transfer transfer = createTransfer(mediaEntity);
            if (transfer != null) {
                transfers.add(transfer);
            }
        }
    }

    private boolean isQuickShareEnabled() {
        // Falls back to true, the default value passed to AppConfig.
        return AppConfig.getBoolean("quickshare_enabled", true);
    }

    private boolean isCameraItem() {
        // Only a MediaItem whose source equals "android_camera" counts; groups always return
        // false.
        return mediaEntity instanceof MediaItem ? "android_camera".equals(((MediaItem) mediaEntity).getSource()) : false;
    }

    private boolean isLargeTransfer() {
        // Compares enum positions, so this is true only for profiles declared after STANDARD in
        // HelixVideoTranscoder.Profile.
        return TranscodingTransfer.getSettingsProfile().ordinal() > HelixVideoTranscoder.Profile.STANDARD.ordinal();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key-down so that dismissal happens on key-up in onKeyUp.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        // When ignoreKeyUp is set, a back release only clears the flag and returns false. Any
        // other key also clears the flag.
        if (keyCode == KeyEvent.KEYCODE_BACK && !ignoreKeyUp) {
            dismiss(0);
            handled = true;
        } else {
            ignoreKeyUp = false;
        }
        return handled;
    }

    @Override
    public boolean requestFocusAndHideKeyboard(Object extra) {
        // Causes the next back-key release to be ignored; returning false leaves the request
        // unhandled.
        ignoreKeyUp = true;
        return false;
    }

    private void onTransferComplete(final MediaItem item, final MediaItem nextItem) {
        // The list changes run in a runnable posted through App rather than inside the
        // notification callback.
        App.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (items == null) {
                    // Reason 1 does not trigger the commit in willDismiss, which reacts only to
                    // reason 0.
                    dismiss(1);
                } else {
                    items.remove(item);
                    if (nextItem != null) {
                        uploadedItems.add(nextItem);
                    }

                    // For example, with 3 items, three completions shrink the list 3 → 2 → 1 → 0,
                    // and the third completion dismisses with reason 1.
                    if (items.size() == 0) {
                        dismiss(1);
                    }
                }
            }
        });
    }

    private void setKeepScreenOn(final boolean keepOn) {
        // View changes are made in runOnUiThread. The null check covers a pause or resume that
        // arrives before onCreateContentView has created uploadView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d("RP-RealTimes", "UploadViewController Keep Screen On -> " + keepOn);
                if (uploadView != null) {
                    uploadView.setKeepScreenOn(keepOn);
                }
            }
        });
    }

    public class TransferStateObserver extends MediaTransferObserver {
        @Override
        public void handleNotification(String notificationName, Object oldValue, Object newValue) {
            if (notificationName.equals("transfer.state.change")) {
                Transfer transfer = ((Transfer) newValue);
                MediaItem transferItem = transfer.getMediaItem();
                MediaItem nextItem = transfer.getOutputItem();

                // A transfer is relevant if its source item is the entity itself or, when the
                // entity is a group, a member of that group.
                boolean isRevelant = transferItem == mediaEntity;

                if (!isRevelant && mediaEntity instanceof MediaItemGroup) {
                    isRevelant = ((MediaItemGroup) mediaEntity).containsItem(transferItem);
                }

                int flags = transfer.getFlags();
                // Also requires flags equal to exactly 8, or any of the bits 0x8000, 0x2 or 0x1.
                // For example, 0x2 passes, while 0x20 alone fails.
                isRevelant = isRevelant && (flags == 8 || (flags & 0x8003) != 0);

                if (isRevelant) {
                    // State 4 counts as a finished item; states 5 and 6 dismiss with reason 0,
                    // which commits the remaining transfers in willDismiss.
                    switch (transfer.getState()) {
                        case 4:
                            onTransferComplete(transferItem, nextItem);
                            break;
                        case 5:
                        case 6:
                            dismiss(0);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Every notification reaches the superclass, including ones handled above.
            super.handleNotification(notificationName, oldValue, newValue);
        }
    }
}
