/*
 * Shows a modal dialog that transfers one or more media items to a device and tracks their
 * progress. It shows the first item's title, artist and artwork, and asks ActionManager to
 * transfer the whole selection the first time it becomes visible. One DownloadObserver per item
 * watches transfer state changes: state 4 records the transfer's output item as completed, states
 * 5 and 6 dismiss with code 0, and once every item has completed the dialog dismisses with code 1.
 * Dismissing detaches the observers, stops each item's transfers and empties the item list.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.TransferManager;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class MediaItemDownloadViewController extends ViewController implements View.OnClickListener,
        MediaTransferObserver.Display {

    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();

    /**
     * One observer per item, index-aligned with items. It becomes null in willDismiss.
     */
    private DownloadObserver[] observers;

    private Device device;

    /**
     * The share of the progress bar that one item fills: 4 items give 0.25.
     */
    private float progressStep;

    private boolean started;

    private int messageResId;

    /**
     * Mirrors completedItems.size() and is updated in markItemCompleted.
     */
    private int completedCount;

    /**
     * A set, so repeated state-4 notifications for the same output item count once.
     */
    private Set<MediaItem> completedItems = new HashSet<MediaItem>();

    private ImageView artwork;

    private TextView titleView;

    private TextView artistView;

    private MediaTransferProgressView progressView;

    private final class DownloadObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String name, Object sender, Object userData) {

            if (name.equals("transfer.state.change")) {

                Transfer transfer = (Transfer) userData;

                MediaItem entity = transfer.getMediaItem();

                if (MediaItemDownloadViewController.this.hasItemForEntity(entity)) {
                    switch (transfer.getState()) {
                        case 4:
                            // Records the transfer's output item, not the source item, which is
                            // what getCompletedItems returns.
                            MediaItemDownloadViewController.this.markItemCompleted(transfer.getOutputItem());
                            break;
                        case 5:
                        case 6:
                            MediaItemDownloadViewController.this.dismissOnUiThread(0);
                            break;
                    }
                }
            }

            super.handleNotification(name, sender, userData);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int i;
        View contentView = inflater.inflate(R.layout.media_item_download_layout, container, false);
        TextView messageView = (TextView) contentView.findViewById(R.id.message);
        if (this.messageResId != 0) {
            messageView.setText(this.messageResId);
        } else {
            messageView.setVisibility(View.GONE);
        }

        artwork = (ImageView) contentView.findViewById(R.id.artwork);
        titleView = (TextView) contentView.findViewById(R.id.trackTitle);
        artistView = (TextView) contentView.findViewById(R.id.trackArtist);

        progressView = (MediaTransferProgressView) contentView.findViewById(R.id.progress_bar);

        View cancelButton = contentView.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this);

        // Requires a non-empty list. An empty one throws IndexOutOfBoundsException here, before
        // onVisible's own check.
        MediaItem firstItem = items.get(0);

        // Any bit of 0x801 in the media type marks the item as music. That decides whether the
        // artist line shows and which placeholder artwork is used.
        boolean isMusic = (firstItem.getMediaType() & 0x801) != 0;

        String sTitle = firstItem.getTitle();

        if (IMPUtil.isNotEmpty(sTitle)) {
            titleView.setText(sTitle);
        }
        else {
            titleView.setVisibility(View.GONE);
        }

        String sArtist = firstItem.getArtistName();

        // The artist line is shown only when isMusic holds and a non-empty artist name exists.
        if (!isMusic || !IMPUtil.isNotEmpty(sArtist)) {
            artistView.setVisibility(View.GONE);
        }
        else {
            artistView.setText(sArtist);
        }

        artwork.setImageURL(firstItem.getArtworkURL());

        artwork.setPlaceholderImage(isMusic ? R.drawable.icn_note : 0);

        i = 0;

        this.observers = new DownloadObserver[this.items.size()];

        // For example, 3 items make each completed item worth one third of the bar.
        this.progressStep = 1.0f / ((float) this.observers.length);

        Iterator itemIterator = this.items.iterator();

        while (itemIterator.hasNext()) {

            MediaEntity entity = (MediaEntity) itemIterator.next();

            DownloadObserver observer = new DownloadObserver();

            observer.setMediaEntity(entity);

            observer.setDisplay(this);

            this.observers[(i++)] = observer;
        }

        return contentView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // The started flag keeps a later return to visibility from starting the transfer a second
        // time.
        if (!this.started) {
            if (this.items.isEmpty()) {
                throw new AssertionError("MediaItemDownloadViewController: no items to download!");
            }

            ActionManager.getInstance().transferSelection(new Selection(this.items), this.device, null);
            this.started = true;
        }
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.buttonCancel) {
            dismiss(0);
        }
    }

    @Override
    public void willDismiss(int button) {
        // Detaches the observers first, so they stop calling back into this display while the rest
        // is torn down.
        DownloadObserver[] attachedObservers = this.observers;
        if (attachedObservers != null) {
            int length = attachedObservers.length;
            for (int i = 0; i < length; i++) {
                MediaTransferObserver observer = attachedObservers[i];
                observer.setMediaEntity(null);
                observer.setDisplay(null);
            }
            this.observers = null;
        }
        progressView.setMediaItem(null);
        progressView = null;
        // Locks the same monitor as hasItemForEntity and markItemCompleted, so observer callbacks
        // never see the list while transfers are stopped and it is cleared.
        synchronized (this) {
            if (!this.items.isEmpty()) {
                Iterator it = this.items.iterator();
                while (it.hasNext()) {
                    for (Transfer transfer : TransferManager.getInstance().getTransfers((MediaItem) it.next())) {
                        transfer.stop(1);
                    }
                }
                this.items.clear();
            }
        }
    }

    @Override
    public void setTransferProgress(float percentComplete, boolean animated) {
        MediaTransferProgressView view = getProgressView();
        if (view != null) {
            // Overall progress is (completed items + current item's value) × step. With 1 of 4
            // done and a current value of 0.5, that gives 1.5 × 0.25 = 0.375. Nothing happens once
            // willDismiss has cleared progressView.
            view.setTransferProgress(((float) this.completedCount + percentComplete) * this.progressStep, animated);
        }
    }

    @Override
    public int getTransferDisplayOptions() {
        return getProgressView().getTransferDisplayOptions();
    }

    @Override
    public void setShouldShowCancelIcon(boolean flag) {
    }

    @Override
    public void hideTransferProgress(boolean hideProgress, boolean animate) {
    }

    @Override
    public void setTransferStatusText(String statusText) {
    }

    @Override
    public void setTransferPercentText(String percentText) {
    }

    @Override
    public void setTransferInfoText(String statusText) {
    }

    @Override
    public void setTransferProgressBarColor(int color) {
        getProgressView().setTransferProgressBarColor(color);
    }

    @Override
    public List<Transfer> filterTransfersForDisplay(List<Transfer> transferList) {
        return transferList;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    /**
     * Copies the items into this controller's own list, replacing any earlier ones.
     */
    public void setItems(ArrayList<MediaItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setItem(MediaItem item) {
        this.items.clear();
        this.items.add(item);
    }

    /**
     * A new list built from the set, so its order follows HashSet iteration.
     */
    public ArrayList<MediaItem> getCompletedItems() {
        return new ArrayList(this.completedItems);
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Matches by persistent id. List items whose id is null never match.
     */
    private synchronized boolean hasItemForEntity(MediaEntity entity) {
        if (this.items.isEmpty() || entity == null) {
            return false;
        }
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            String persistentId = ((MediaItem) it.next()).getPersistentId();
            if (persistentId != null && persistentId.equals(entity.getPersistentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dismisses with code 1 once the number of distinct output items reaches the item count. For 2
     * items, the second distinct completion triggers it.
     */
    private synchronized void markItemCompleted(MediaItem file) {
        this.completedItems.add(file);
        this.completedCount = this.completedItems.size();
        if (this.completedCount == this.items.size()) {
            dismissOnUiThread(1);
        }
    }

    private MediaTransferProgressView getProgressView() {
        return this.progressView;
    }

    /**
     * Posts the dismiss to the UI thread, so the observer and markItemCompleted can call it from
     * whichever thread delivers the notification.
     */
    private void dismissOnUiThread(final int rc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaItemDownloadViewController.this.dismiss(rc);
            }
        });
    }
}
