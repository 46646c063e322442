/*
 * Runs media-content queries for a table screen and keeps the results, the selection and a status
 * overlay in step with the device and media-library notifications it observes. A key picks a query
 * descriptor through makeQueryDescriptorWithKeyCurrent. queryWithQueryDescriptor stages the query
 * in mScheduledQuery and startScheduledQuery runs it. mediaContentQueryDidEnd and onQueryDidEnd
 * then store the result, start any queued query and reload the table. Refresh queries rerun the
 * descriptor of the shown results, at least two seconds apart; notifications that arrive while the
 * page is hidden only set a flag that onVisible acts on. A delayed progress indicator and the
 * content overlay share mIsQueryProgressVisible, so the overlay stays hidden while progress shows.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.TransferManager;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.GroupTransferRegistry;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IndexPath;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.Reachability;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for query-driven pages. Subclasses implement the three abstract methods and
 * override the TableView.DataSource methods, whose defaults here describe an empty table; behavior
 * is tuned through the protected hooks near the end of the class.
 */
public abstract class MediaContentViewController extends ViewController
        implements TableView.DataSource, MediaContentQuery.Delegate, NotificationListener {
    // Content overlay types provided by base class.
    public static final int CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES = 3;
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER = 4;
    /**
     * Has no default options in getConfigurationOptionsForMediaContentOverlayWithType, so the base
     * class shows no overlay for it unless a subclass override supplies options.
     */
    public static final int CONTENT_OVERLAY_TYPE_NO_CONTENT = 0;
    public static final int CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION = 1;
    /**
     * Proposed when no overlay condition applies; updateContentOverlayView then hides the overlay
     * and shows the table.
     */
    public static final int CONTENT_OVERLAY_TYPE_NONE = -1;
    public static final int CONTENT_OVERLAY_TYPE_SIGNED_OUT = 2;

    // Content overlay configuration keys provided by base class.
    public static final String CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE = "ActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_ACTION_TEXT = "ActionText";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE = "AuxiliaryActionRunnable";
    public static final String CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT = "AuxiliaryActionText";
    public static final String CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE = "DefaultFocusable";
    public static final String CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID = "ImageId";
    public static final String CONTENT_OVERLAY_OPTION_MESSAGE = "Message";
    public static final String CONTENT_OVERLAY_OPTION_TITLE = "Title";

    // Notifications posted by this class.
    public static final String NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY = "didFinishInitialContentQuery";

    // Number of rows shown for a collapsed section; multiplied by the number of displayed columns.
    private static final int COLLAPSED_SECTION_MAX_ROWS = 3;

    // Time to wait before the loading view presented by the view controller shows after a query is
    // made.
    private static final long QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY = 500L;

    // Timeout after which the query progress is hidden while tracking the refresh of the devices
    // whose contents are being queried.
    private static final long QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT = 10000L;

    // Minimum interval between two refresh queries.
    private static final long MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY = 2000L;

    // Fade durations of the loading view.
    private static final long LOADING_VIEW_FADE_IN_DURATION = 500L;
    private static final long LOADING_VIEW_FADE_OUT_DURATION = 330L;

    // Limits for resuming playback of an item instead of playing it from the beginning.
    private static final int RESUME_DEFAULT_ACTION_MIN_DURATION = 600;
    /**
     * playMediaItem requires the position to exceed 2 and the duration to exceed 600, in whatever
     * units getPlaybackPosition and getDuration return.
     */
    private static final int RESUME_DEFAULT_ACTION_MIN_POSITION = 2;
    /**
     * Resume is no longer offered once the position reaches 95% of the duration; for a duration of
     * 1000, any position from 950 on plays from the start.
     */
    private static final float RESUME_DEFAULT_ACTION_MAX_POSITION_PERCENTAGE = 0.95f;

    /**
     * Non-refresh query now running. It is set by startScheduledQuery and cleared in
     * mediaContentQueryDidEnd. While it is non-null, refreshCurrentQueryResults does nothing and a
     * new descriptor query waits in mScheduledQuery.
     */
    private MediaContentQuery mCurrentQuery;
    /**
     * This and the key below name the page made current. Both are updated together only in
     * queryDescriptorDidBecomeCurrent, so during a pending switch they still name the previous
     * page.
     */
    private MediaContentQueryDescriptor mCurrentQueryDescriptor;
    private Object mCurrentQueryDescriptorKey;
    /**
     * The shown result and the descriptor that produced it. These two, not
     * mCurrentQueryDescriptor, drive refreshes, the overlay and the device lists. Both become null
     * in onDestroy.
     */
    private MediaContentQueryResult mCurrentQueryResult;
    private MediaContentQueryDescriptor mCurrentQueryResultDescriptor;
    /**
     * Running refresh query, cleared when it ends. While it exists, refreshCurrentQueryResults
     * only sets mIsRefreshQueryScheduled so that onQueryDidEnd starts the next refresh.
     */
    private MediaContentQuery mCurrentRefreshQuery;
    /**
     * Ids of devices still refreshing after a query came back empty, or null when nothing is
     * tracked. Each queryWithQueryDescriptor resets it to null.
     */
    private HashSet<String> mDevicesWhichAreaRefreshing;
    /**
     * Lets queryDescriptorDidBecomeCurrent act once per descriptor change, whether it is triggered
     * by the first completed query or by the delayed progress timer.
     */
    private boolean mDidCallQueryDescriptorDidBecomeCurrent;
    private boolean mDidPostInitialContentQueryFinishedNotification;
    /**
     * While true, selection edits skip onSelectionDidChange, and endBatchSelection reports once at
     * the end.
     */
    private boolean mIsBatchSelectionMode;
    private boolean mIsQueryProgressVisible;
    /**
     * Set when a refresh is requested while another refresh runs; onQueryDidEnd then starts the
     * pending one.
     */
    private boolean mIsRefreshQueryScheduled;
    /**
     * Keys of expanded sections. A missing key or a null map means collapsed. setSectionExpanded
     * creates the map on first use.
     */
    private HashMap<String, Boolean> mIsSectionExpanded;
    private boolean mIsSelectionMode;
    /**
     * Query staged by queryWithQueryDescriptor. startScheduledQuery starts it either at once or,
     * from onQueryDidEnd, after the running query ends.
     */
    private MediaContentQuery mScheduledQuery;
    /**
     * Handler holding the delayed retry posted by startRateLimitedRefreshQuery. It is non-null
     * only while that retry is pending, so at most one retry is queued.
     */
    private Handler mScheduledRefreshQueryTimer;
    private ShareEvent mSocialContext;
    /**
     * Wall-clock milliseconds when the last refresh query started. It is zero at first, so the
     * first refresh runs immediately.
     */
    private long mMostRecentRefreshQueryTime;
    private int mNumberOfDisplayedColumns;
    private int mCollapsedSectionSize;
    /**
     * Completed queries of both kinds. The count is passed to onQueryDidEnd, where a value of 1
     * triggers the initial-content notification.
     */
    private int mQueryCompletedCount;
    /**
     * Completed queries since the last descriptor change. Its first step to 1 makes the new
     * descriptor current, and a value of 0 makes the delayed progress timer swap in empty results.
     */
    private int mQueryCompletedCountSinceMostRecentCurrentDescriptorChange;
    /**
     * Set when a change notification arrives while refreshes are deferred; onVisible clears it and
     * refreshes.
     */
    private boolean mShouldRefreshQueryResultsWhenBecomingVisible;
    private Selection mSelection = new Selection();
    /**
     * Descriptor and scroll position saved under a key when the page leaves that key, and restored
     * when the key becomes current again.
     */
    private HashMap<Object, SavedQueryState> mSavedQueryDescriptorStates = new HashMap<Object, SavedQueryState>();
    private Button mContentOverlayAuxButton;
    /**
     * Actions run by the overlay button listeners. A null action makes a click do nothing.
     */
    private Runnable mContentOverlayAuxButtonRunnable;
    private Button mContentOverlayButton;
    private Runnable mContentOverlayButtonRunnable;
    private ViewGroup mContentOverlayView;
    private ImageView mContentOverlayImageView;
    private TextView mContentOverlayTitleView;
    private TextView mContentOverlayMessageView;
    /**
     * Timeout that hides the progress indicator while device refreshes are tracked. Like the
     * delayed-show handler below, it is non-null only while its message is pending.
     */
    private Handler mQueryProgressDelayedHideTimer;
    private Handler mQueryProgressDelayedShowTimer;
    private FadingProgressBar mMediaLoadingView;
    private TableView mTableView;

    /**
     * Until endBatchSelection, selection edits do not report changes. setSelection with a non-null
     * argument is the one method that still reports in batch mode.
     */
    public void beginBatchSelection() {
        mIsBatchSelectionMode = true;
    }

    /**
     * Cancels pending image loads only in the cells visible now, through the per-cell overload,
     * which ignores cells that are not ImageCancelable.
     */
    protected void cancelImageLoading() {
        if (mTableView != null) {
            List<View> tableViewCells = mTableView.getVisibleTableViewCells();
            Iterator<View> it = tableViewCells.iterator();
            while (it.hasNext()) {
                cancelImageLoading(it.next());
            }
        }
    }

    // Cancels all transfers for the specified entity.
    protected void cancelTransfersForMediaEntity(MediaEntity entity) {
        // Items and searchable entities are looked up directly in TransferManager. Any other
        // entity is treated as a MediaItemGroup, whose title is its key in GroupTransferRegistry.
        if (entity instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) entity;
            List<Transfer> transfers = TransferManager.getInstance().getTransfers(mediaItem);
            for (Transfer transfer : transfers) {
                transfer.stop(1);
            }
        } else if (entity.isSearchable()) {
            List<Transfer> transfers = TransferManager.getInstance().getTransfers(entity);
            for (Transfer transfer : transfers) {
                transfer.stop(1);
            }
        } else {
            MediaItemGroup mediaItemGroup = (MediaItemGroup) entity;
            String downloadID = mediaItemGroup.getTitle();

            List<Transfer> transfers = GroupTransferRegistry.getInstance().getTransfers(downloadID);
            for (Transfer t : transfers) {
                t.stop(1);
            }

            // The group's registry entry is dropped after its transfers stop, so a later lookup by
            // the same title finds nothing to stop.
            GroupTransferRegistry.getInstance().remove(downloadID);
        }
    }

    /**
     * Derives the column count and the collapsed-section size together. For example, a landscape
     * phone gets 5 columns, so a collapsed section holds 5 * 3 = 15 entities.
     */
    protected void computeListViewLayoutParametersFromScreenConfiguration(Configuration screenConfig) {
        mNumberOfDisplayedColumns = getNumberOfColumnsForScreenConfiguration(screenConfig);
        mCollapsedSectionSize = mNumberOfDisplayedColumns * COLLAPSED_SECTION_MAX_ROWS;
    }

    /**
     * Factory used for both normal and refresh queries; subclasses may return a specialized query.
     */
    protected MediaContentQuery createContentQuery() {
        return new MediaContentQuery();
    }

    public void deselectAll() {
        // An empty selection reports nothing. Otherwise the selection is cleared and the change
        // reported unless batching.
        if (!mSelection.isEmpty()) {
            mSelection.clear();

            if (!mIsBatchSelectionMode) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * A null entity is ignored. A non-null entity triggers a change report even if it was not
     * selected.
     */
    public void deselectMediaEntity(MediaEntity entity) {
        if (entity != null) {
            mSelection.remove(entity);

            if (!mIsBatchSelectionMode) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * Reports the accumulated selection once, and only if batch mode was actually on.
     */
    public void endBatchSelection() {
        if (mIsBatchSelectionMode) {
            mIsBatchSelectionMode = false;
            onSelectionDidChange(mSelection);
        }
    }

    /**
     * Starts from the devices of the current results and removes those missing from
     * DeviceManager.getDevices(-1). A null or empty list is returned as it came.
     */
    protected List<Device> getAvailableDevicesForDelete() {
        List<Device> deviceList = this.getCurrentQueryResultDevices();

        if (deviceList != null && deviceList.size() != 0) {
            ArrayList<Device> availableDevices = DeviceManager.getInstance().getDevices(-1);
            Iterator it = deviceList.iterator();

            while (it.hasNext()) {
                if (!availableDevices.contains(it.next())) {
                    it.remove();
                }
            }
        }

        return deviceList;
    }

    public final int getCollapsedSectionSize() {
        return mCollapsedSectionSize;
    }

    // Returns map with configuration options to use when a content overlay of specified type is
    // shown.
    // IMPORTANT: Subclasses should override this method to provide configuration information for
    // additional content overlay types.
    protected Map<String, Object> getConfigurationOptionsForMediaContentOverlayWithType(int overlayType) {
        // Values to use for standard configuration options.
        Integer imageIndicatorImageIdentifier = null;
        String indicatorTitle = null;
        String indicatorMessageText = null;
        String buttonTitle = null;
        Runnable buttonAction = null;

        HashMap<String, Object> optionsMap = new HashMap<String, Object>(8);
        // The flags of the descriptor behind the shown results choose the device filter name
        // embedded in two of the titles. This requires mCurrentQueryResultDescriptor to be
        // non-null.
        int flags = mCurrentQueryResultDescriptor.getFlags();

        // Any type not listed, including subclass types, leaves every value null and yields an
        // empty map.
        switch (overlayType) {
            case CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES:
                imageIndicatorImageIdentifier = R.drawable.icon_status_connection;
                indicatorTitle = getString(
                        R.string.cv_co_nodevices_title, getDeviceFilterNameForDeviceType(flags));
                indicatorMessageText = getString(R.string.cv_co_nodevices_message);
                break;

            case CONTENT_OVERLAY_TYPE_NO_CONTENT_WITH_FILTER:
                imageIndicatorImageIdentifier = R.drawable.icon_status_filter;
                indicatorTitle = getString(R.string.cv_co_nocontentwithfilter_title);
                break;

            // NO_CONTENT therefore returns an empty map, which updateContentOverlayView treats as
            // no overlay.
            case CONTENT_OVERLAY_TYPE_NO_CONTENT:
                // No configuration for this type.
                break;

            case CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION:
                imageIndicatorImageIdentifier = R.drawable.icon_status_connection;
                indicatorTitle = getString(
                        R.string.cv_co_disconnected_title, getDeviceFilterNameForDeviceType(flags));
                indicatorMessageText = getString(R.string.cv_co_disconnected_message);
                break;

            case CONTENT_OVERLAY_TYPE_SIGNED_OUT:
                imageIndicatorImageIdentifier = R.drawable.icon_status_cloud;
                indicatorTitle = getString(R.string.cv_co_signedout_title_cloud);
                buttonTitle = getString(R.string.sign_in);
                // The sign-in action calls showCloudSignIn, which casts the activity to Home.
                buttonAction = new Runnable() {
                    public void run() {
                        showCloudSignIn();
                    }
                };
                break;
        }

        // Only fill the map if at least one value is specified.
        if (imageIndicatorImageIdentifier != null || indicatorTitle != null ||
                indicatorMessageText != null || buttonTitle != null) {
            // Add configuration overrides for any non-null values.
            if (imageIndicatorImageIdentifier != null) {
                optionsMap.put(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID, imageIndicatorImageIdentifier);
            }

            if (indicatorTitle != null) {
                optionsMap.put(CONTENT_OVERLAY_OPTION_TITLE, indicatorTitle);
            }

            if (indicatorMessageText != null) {
                optionsMap.put(CONTENT_OVERLAY_OPTION_MESSAGE, indicatorMessageText);
            }

            if (buttonTitle != null) {
                optionsMap.put(CONTENT_OVERLAY_OPTION_ACTION_TEXT, buttonTitle);
            }

            if (buttonAction != null) {
                optionsMap.put(CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE, buttonAction);
            }
        }

        // The result is never null; it is empty when no option applies.
        return optionsMap;
    }

    public MediaContentQueryDescriptor getCurrentQueryDescriptor() {
        return mCurrentQueryDescriptor;
    }

    public Object getCurrentQueryDescriptorKey() {
        return mCurrentQueryDescriptorKey;
    }

    protected List<Device> getCurrentQueryResultDevices() {
        // returns the single device associated with the query, or those devices which match the flags in the query descriptor
        Device device = mCurrentQueryResultDescriptor.getDevice();
        List<Device> deviceList;
        if (device != null) {
            // A device-bound descriptor yields a fresh one-element list. Otherwise the device list
            // comes from the descriptor's flags.
            deviceList = new ArrayList<Device>(1);
            deviceList.add(device);
        } else {
            deviceList = DeviceManager.getInstance().getDevices(mCurrentQueryResultDescriptor.getFlags());
        }
        return deviceList;
    }

    public MediaContentQueryResult getCurrentQueryResults() {
        return mCurrentQueryResult;
    }

    public MediaContentQueryResult getCurrentQueryResultsDescriptorPlaceholder() {
        return null;
    }

    public MediaContentQueryDescriptor getCurrentQueryResultsDescriptor() {
        return mCurrentQueryResultDescriptor;
    }

    /**
     * Looks up the entity by persistent id in the shown results. It needs a non-null result, so it
     * cannot be used after onDestroy.
     */
    protected MediaEntity getMediaEntityWithGPID(String gpid) {
        return this.mCurrentQueryResult.getEntityByPersistentId(gpid);
    }

    /**
     * Phones get 3 columns in portrait and 5 in landscape; other devices get 4 and 6. Any
     * orientation other than landscape uses the portrait counts.
     */
    protected int getNumberOfColumnsForScreenConfiguration(Configuration screenConfig) {
        if (screenConfig.orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            return isPhone() ? 5 : 6;
        } else {

            return isPhone() ? 3 : 4;
        }
    }

    public final int getNumberOfDisplayedColumns() {
        return mNumberOfDisplayedColumns;
    }

    /**
     * Prefers a descriptor saved for the key and falls back to the subclass default. A null key
     * throws NullPointerException.
     */
    protected MediaContentQueryDescriptor getQueryDescriptorForKey(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }
        // lookup our saved query descriptor, if any.
        MediaContentQueryDescriptor queryDescriptor = null;
        SavedQueryState queryState = mSavedQueryDescriptorStates.get(key);
        if (queryState != null)
            queryDescriptor = queryState.queryDescriptor;
        if (queryDescriptor == null) {
            // if we don't have a saved query descriptor for this key, generate a new one.
            queryDescriptor = getDefaultQueryDescriptorForKey(key);
        }
        return queryDescriptor;
    }

    public TableView.ScrollPosition getScrollPosition() {
        return mTableView.getScrollPosition();
    }

    public final Selection getSelection() {
        return mSelection;
    }

    public ShareEvent getSocialContext() {
        return mSocialContext;
    }

    protected TableView getTableView() {
        return mTableView;
    }

    @Override
    public void handleNotification(final String notificationName, final Object data, final Object sender) {
        // Every name other than the four observed ones is dropped before any work, so unrelated
        // notifications never reach the UI thread.
        if (notificationName != "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE"
                && notificationName != "dev.state.change"
                && notificationName != "dev.refreshingStateDidChange"
                && notificationName != "external.storage.state.change") {
            return;
        }
        // The older layer's devices (MediaDevice) post state changes too; this page follows the
        // Device family.
        if (notificationName == "dev.state.change" && !(sender instanceof Device)) {
            return;
        }
        // and the older library posts its changes under the same name (a MediaLibraryChangeEvent)
        if (notificationName == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" && !(data instanceof MediaLibraryNotification)) {
            return;
        }

        // The handlers run on the UI thread because they can reload the table. For
        // dev.state.change, the data is unboxed as the device's previous state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" == notificationName) {
                    onMediaLibraryDidChangeNotification((MediaLibraryNotification<MediaRecord>) data);
                } else if ("dev.state.change" == notificationName) {
                    onDeviceStateDidChangeNotification((Device) sender, (Integer) data);
                } else if ("dev.refreshingStateDidChange" == notificationName) {
                    onDeviceRefreshStateDidChangeNotification((Device) sender);
                } else if ("external.storage.state.change" == notificationName) {
                    refreshCurrentQueryResults();
                }
            }
        });
    }

    /**
     * A null entity is never selectable; otherwise only entities not yet downloaded are.
     * Subclasses may change this rule.
     */
    protected boolean isMediaEntitySelectable(MediaEntity entity) {
        if (entity == null) {
            return false;
        }
        return !entity.isDownloaded();
    }

    public final boolean isMediaEntitySelected(MediaEntity entity) {
        return mSelection.contains(entity);
    }

    protected boolean isQueryProgressVisible() {
        return mIsQueryProgressVisible;
    }

    /**
     * A section is collapsed unless its key maps to true. Null sections, null keys and a map that
     * was never created all read as collapsed.
     */
    protected boolean isSectionExpanded(Section section) {
        boolean isSectionExpanded = false;
        String key = section != null ? section.getKey() : null;
        if (key != null && mIsSectionExpanded != null) {
            Boolean expanded = mIsSectionExpanded.get(key);
            if (expanded != null) {
                isSectionExpanded = expanded.booleanValue();
            }
        }
        return isSectionExpanded;
    }

    public final boolean isSelectionMode() {
        return mIsSelectionMode;
    }

    /**
     * Switches pages in this order: leave selection mode, save the outgoing descriptor and scroll
     * position under the old key, load the new key's saved or default state, tag the descriptor
     * with the key, and query. Keys are compared by identity.
     */
    public void makeQueryDescriptorWithKeyCurrent(Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        // if the key is already the current query descriptor, then just return
        if (key == mCurrentQueryDescriptorKey) {
            return;
        }

        // leave selection mode
        setSelectionMode(false, true);

        // save our old state
        if (mCurrentQueryDescriptorKey != null) {
            // The outgoing scroll position is stored per key, so switching back restores where the
            // user left that page.
            SavedQueryState queryState = new SavedQueryState(mCurrentQueryDescriptor, mTableView.getScrollPosition());
            mSavedQueryDescriptorStates.put(mCurrentQueryDescriptorKey, queryState);
        }

        // get the queryDescriptor/scrollPosition for the new state
        MediaContentQueryDescriptor queryDescriptor;
        TableView.ScrollPosition scrollPosition;
        SavedQueryState queryState = mSavedQueryDescriptorStates.get(key);
        if (queryState != null) {
            queryDescriptor = queryState.queryDescriptor;
            scrollPosition = queryState.scrollPosition;
        } else {
            // With no saved state this reaches the subclass default; a null default throws.
            queryDescriptor = getQueryDescriptorForKey(key);
            if (queryDescriptor == null) {
                throw new NullPointerException();
            }
            scrollPosition = TableView.DEFAULT_SCROLL_POSITION;
        }

        // The key is set as user data before queryWithQueryDescriptor copies the descriptor.
        // queryDescriptorDidBecomeCurrent later reads the key back from the query's descriptor.
        queryDescriptor.setUserData(key);
        // Resetting the counter and the flag lets the next completed query, or the delayed
        // progress timer, mark this descriptor current.
        mQueryCompletedCountSinceMostRecentCurrentDescriptorChange = 0;
        mDidCallQueryDescriptorDidBecomeCurrent = false;

        onQueryDescriptorWillBecomeCurrent(queryDescriptor, key);

        queryWithQueryDescriptor(queryDescriptor, scrollPosition);
    }

    @Override
    public final void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult queryResult, Exception queryException) {
        // Ignored once the fragment is detached, so no state or views change after that.
        if (!isAdded())
            return;

        // Clears whichever slot the query held, so refreshCurrentQueryResults and
        // queryWithQueryDescriptor treat it as finished.
        if (query.isRefreshingQuery()) {
            mCurrentRefreshQuery = null;
        } else {
            mCurrentQuery = null;
        }

        ++mQueryCompletedCount;

        // Increment count of queries completed since the most recent change in the current query descriptor.
        ++mQueryCompletedCountSinceMostRecentCurrentDescriptorChange;

        // Only the first completion after a descriptor change makes it current; later queries on
        // the same page do not call the hook again.
        if (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 1) {
            queryDescriptorDidBecomeCurrent(query.getQueryDescriptor());
        }

        // Exceptions thrown while handling the result are printed rather than passed back to the
        // query that called this delegate.
        try {
            onQueryDidEnd(query, queryResult, queryException, mQueryCompletedCount);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public final void mediaContentQueryWillBegin(MediaContentQuery query) {
        onQueryWillBegin(query);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Observers added here are removed in onDestroyView. Each name must appear in both places
        // and in the filter of handleNotification.
        super.onActivityCreated(savedInstanceState);
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");
        NotificationCenter.getInstance().addObserver(this, "dev.refreshingStateDidChange");
        NotificationCenter.getInstance().addObserver(this, "external.storage.state.change");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // By default only tablets recompute. The data source is detached while the column count
        // changes, then reattached; the scroll position captured beforehand is restored and the
        // table reloaded.
        if (shouldRecomputeTableLayoutOnConfigurationChange()) {
            // Recompute the layout parameters for the new screen configuration.
            TableView tableView = mTableView;
            TableView.ScrollPosition scrollPosition = null;
            if (tableView != null) {
                scrollPosition = tableView.getScrollPosition();
                tableView.setDataSource(null);
            }
            computeListViewLayoutParametersFromScreenConfiguration(newConfig);
            if (tableView != null) {
                tableView.setDataSource(this);
                tableView.setScrollPosition(scrollPosition);
                reloadData();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds an empty result and a copy of the default descriptor only when no result exists
        // yet. Code that reads them before the first query completes therefore finds non-null
        // values.
        if (mCurrentQueryResult == null) {
            if (mCurrentQueryDescriptor == null) {
                mCurrentQueryDescriptor = getDefaultQueryDescriptorForKey(getDefaultQueryDescriptorKey());
            }

            mCurrentQueryResult = new MediaContentQueryResult();
            mCurrentQueryResultDescriptor = new MediaContentQueryDescriptor(mCurrentQueryDescriptor);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        View view = inflater.inflate(getViewResourceID(), null);

        // Column parameters are computed before the table gets its data source, so the first
        // layout already uses them.
        computeListViewLayoutParametersFromScreenConfiguration(res.getConfiguration());
        mTableView = (TableView) view.findViewById(R.id.list_view);
        TableView tableview = mTableView;
        // Fast scrolling follows the current result, which is the empty seed from onCreate until a
        // query completes.
        tableview.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));
        tableview.setDataSource(this);

        // Overlay views are looked up only when the overlay is enabled; otherwise they stay null
        // and updateContentOverlayView skips them.
        if (shouldEnableContentOverlay()) {
            mContentOverlayView = (ViewGroup) view.findViewById(R.id.content_overlay);
            mContentOverlayImageView = (ImageView) view.findViewById(R.id.content_overlay_image);
            mContentOverlayTitleView = (TextView) view.findViewById(R.id.content_overlay_title);
            mContentOverlayMessageView = (TextView) view.findViewById(R.id.content_overlay_message);
            mContentOverlayButton = (Button) view.findViewById(R.id.content_overlay_button);
            mContentOverlayAuxButton = (Button) view.findViewById(R.id.content_overlay_auxiliary_button);

            // On TV the same vertical margin goes above and below the image, title and message.
            // Their layout params must be LinearLayout params.
            if (isTv()) {
                int marginMargin = (int) res.getDimension(R.dimen.mcv_tv_no_content_overlay_vertical_margin);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentOverlayImageView.getLayoutParams();
                lp.setMargins(lp.leftMargin, marginMargin, lp.rightMargin, marginMargin);
                mContentOverlayImageView.setLayoutParams(lp);
                lp = (LinearLayout.LayoutParams) mContentOverlayTitleView.getLayoutParams();
                lp.setMargins(lp.leftMargin, marginMargin, lp.rightMargin, marginMargin);
                mContentOverlayTitleView.setLayoutParams(lp);
                lp = (LinearLayout.LayoutParams) mContentOverlayMessageView.getLayoutParams();
                lp.setMargins(lp.leftMargin, marginMargin, lp.rightMargin, marginMargin);
                mContentOverlayMessageView.setLayoutParams(lp);
            }

            // The listeners read the action fields at click time, so updateContentOverlayView can
            // swap actions without rebinding them.
            mContentOverlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentOverlayButtonRunnable != null) {
                        mContentOverlayButtonRunnable.run();
                    }
                }
            });

            mContentOverlayAuxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContentOverlayAuxButtonRunnable != null) {
                        mContentOverlayAuxButtonRunnable.run();
                    }
                }
            });
        }

        // The progress view is optional in the layout; setQueryProgressVisible checks for its
        // absence.
        mMediaLoadingView = (FadingProgressBar) view.findViewById(R.id.progress_view);
        if (mMediaLoadingView != null) {
            mMediaLoadingView.setShowAnimationDuration(LOADING_VIEW_FADE_IN_DURATION);
            mMediaLoadingView.setHideAnimationDuration(LOADING_VIEW_FADE_OUT_DURATION);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels both queries and removes both progress timers before dropping the results, so
        // the delayed show and hide runnables no longer run.
        cancelCurrentQuery();
        cancelCurrentRefreshQuery();
        cancelQueryProgressDelayedHideTimer();
        cancelQueryProgressDelayedShowTimer();

        // The results and their descriptor are null from here on, and methods that read them must
        // not be called afterwards.
        mCurrentQueryResult = null;
        mCurrentQueryResultDescriptor = null;
        mShouldRefreshQueryResultsWhenBecomingVisible = false;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the observers added in onActivityCreated and releases every view reference.
        // Code with null checks then skips view work until a new view is created.
        NotificationCenter.getInstance().removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().removeObserver(this, "dev.state.change");
        NotificationCenter.getInstance().removeObserver(this, "dev.refreshingStateDidChange");
        NotificationCenter.getInstance().removeObserver(this, "external.storage.state.change");
        cancelImageLoading();
        mTableView = null;
        mMediaLoadingView = null;
        mContentOverlayView = null;
        mContentOverlayImageView = null;
        mContentOverlayTitleView = null;
        mContentOverlayMessageView = null;
        mContentOverlayButton = null;
        mContentOverlayAuxButton = null;

        super.onDestroyView();
    }

    protected void onDeviceRefreshStateDidChangeNotification(Device device) {
        trackRefreshStateChangeForDevice(device);
    }

    protected void onDeviceStateDidChangeNotification(Device device, int previousState) {
        int deviceState = device.getState();
        // Acts only when the device is now in state 3 or has just left state 3. Any transition
        // between two other states is ignored.
        if ((deviceState == 3 || deviceState != 3 && previousState == 3)) {
            // While hidden, the refresh is only remembered for onVisible. When visible, the
            // subclass hook decides, and the base hook always says yes.
            if (shouldDeferRefreshQuery()) {
                mShouldRefreshQueryResultsWhenBecomingVisible = true;
            } else if (shouldRequeryForDeviceStateChange(device, mCurrentQueryResultDescriptor)) {
                // Refresh when a device becomes connected or stops being connected.
                refreshCurrentQueryResults();
            }
        }
    }

    @Override
    protected void onHidden() {
        // When the page leaves view, pending image loads and any scroll in progress stop.
        cancelImageLoading();
        if (mTableView != null) {
            mTableView.stopScroll();
        }
        super.onHidden();
    }

    protected void onMediaLibraryDidChangeNotification(MediaLibraryNotification<MediaRecord> notification) {
        // The base shouldRequeryForMediaLibraryChange returns false. Without an override, a
        // visible page ignores library changes, while a hidden page still flags itself for a
        // refresh on return.
        if (shouldDeferRefreshQuery()) {
            mShouldRefreshQueryResultsWhenBecomingVisible = true;
        } else {
            if (shouldRequeryForMediaLibraryChange(notification, mCurrentQueryResultDescriptor)) {
                refreshCurrentQueryResults();
            }
        }
    }

    protected void onQueryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor, Object queryDescriptorKey) {
        Logger.log("RP-Application", this + ".onQueryDescriptorDidBecomeCurrent(" + queryDescriptorKey + ")");
    }

    protected void onQueryDescriptorWillBecomeCurrent(MediaContentQueryDescriptor queryDescriptor, Object queryDescriptorKey) {
        Logger.log("RP-Application", this + ".onQueryDescriptorWillBecomeCurrent(" + queryDescriptorKey + ")");
    }

    /**
     * queryProgress is the total count of completed queries, so 1 means the first query this
     * controller finished.
     */
    protected void onQueryDidEnd(MediaContentQuery query, MediaContentQueryResult queryResult, Exception queryException, int queryProgress) {
        boolean isRefreshingQuery = query.isRefreshingQuery();
        Logger.log("RP-Application", this + ".onQueryDidEnd(" + query.getQueryDescriptor().getUserData() + ", " + queryResult + ", " + queryException + ", " + queryProgress + ", c: " + queryResult.getTotalCount() + ")");
        boolean bQueryStarted = false;
        boolean bQueuedEverything = false;

        // A normal query result always replaces the shown one. A refresh result replaces it only
        // on success, so a failed refresh keeps the previous content.
        if (!isRefreshingQuery || (isRefreshingQuery && queryException == null)) {
            mCurrentQueryResult = queryResult;
            mCurrentQueryResultDescriptor = query.getQueryDescriptor();
        }

        // A query staged while this one ran starts now. The table reload below is skipped because
        // that query's result will follow.
        if (mScheduledQuery != null) {
            // We need to start a queued query.
            startScheduledQuery();
            bQueryStarted = true;
        }

        // A refresh requested while the previous refresh ran starts now, still subject to the
        // two-second spacing.
        if (mIsRefreshQueryScheduled) {
            // We need to start a queued refresh query.
            startRateLimitedRefreshQuery();
        }

        // An empty successful result with no follow-up query may only mean the devices are still
        // refreshing. If any matching device is refreshing, progress stays up.
        if (!isRefreshingQuery &&
                queryException == null &&
                bQueryStarted == false &&
                mCurrentQueryResult.isEmpty()) {
            // Keep the progress visible while the queried devices are refreshing.
            bQueuedEverything = startTrackingRefreshingDevicesForQueryDescriptor(query.getQueryDescriptor());
        }

        if (bQueryStarted == false && bQueuedEverything == false) {
            // Hide the progress indicator when no query is in progress and no device refresh is tracked.
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(false);
        }

        // Progress is forced visible. A ten-second timeout hides it and updates the overlay,
        // unless trackRefreshStateChangeForDevice hides it first when the last tracked device
        // finishes.
        if (bQueuedEverything) {
            cancelQueryProgressDelayedShowTimer();
            setQueryProgressVisible(true);

            mQueryProgressDelayedHideTimer = new Handler();
            mQueryProgressDelayedHideTimer.postDelayed(new Runnable() {
                public void run() {
                    setQueryProgressVisible(false);
                    updateContentOverlayView();
                }
            }, QUERY_PROGRESS_OVERLAY_TRACKING_DEVICE_REFRESH_TIMEOUT);
        }

        // Refresh the devices of this query, unless it was a refresh query.
        if (bQueryStarted == false && isRefreshingQuery == false) {
            refreshDevicesForQueryDescriptor(mCurrentQueryResultDescriptor);
        }

        // When a new query has started, the selection and the table wait for that query's result.
        if (bQueryStarted == false) {
            // Synchronize the media item selection with our new query results.
            if (!mSelection.isEmpty()) {
                // Selected entities are replaced by their equivalents in the new result, and
                // entities no longer present are dropped.
                synchronizeSelectionWithQueryResults();
            }

            if (mTableView != null) {
                TableView.ScrollPosition scrollPosition = query.getTargetScrollPosition();
                // Fast scrolling is off during the reload and then set again for the new result.
                mTableView.setFastScrollingEnabled(false);
                reloadData(scrollPosition);
                mTableView.setFastScrollingEnabled(shouldEnableFastScrolling(mCurrentQueryResult));
            }
        }

        if (queryProgress == 1) {
            // Post a notification once the initial query has finished.
            postFinishedInitialContentQueryNotification();
        }
    }

    protected void onQueryWillBegin(MediaContentQuery query) {
        Logger.log("RP-Application", this + ".onQueryWillBegin(" + query.getQueryDescriptor().getUserData() + ")");
    }

    protected void onSelectionDidChange(Selection selection) {
    }

    protected void onSelectionModeDidChange(boolean selectionMode, boolean animated) {
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // have we done our initial query since creating this view controller?
        if (mCurrentQueryResult.isEmpty()) {
            if (mQueryCompletedCount == 0) {
                // we've not done any queries yet, so queue up our initial query.
                makeQueryDescriptorWithKeyCurrent(getDefaultQueryDescriptorKey());
            } else {
                // we've performed previous queries but our current results are empty. Re-try the current query descriptor.
                queryWithCurrentQueryDescriptor();
            }
        } else if (mShouldRefreshQueryResultsWhenBecomingVisible) {
            // Refresh the results if requested.
            mShouldRefreshQueryResultsWhenBecomingVisible = false;
            refreshCurrentQueryResults();
        } else {
            // We already have query results.
            // Update the device quality and request a table redraw.
            MediaContentQueryDescriptor queryDescriptor = mCurrentQueryResultDescriptor;

            if (queryDescriptor != null) {
                refreshDevicesForQueryDescriptor(queryDescriptor);
            }

            reloadData();

            if (mIsQueryProgressVisible) {
                setQueryProgressVisible(true);
            }
        }
    }

    protected final void popToRootViewController(boolean animated) {
        NavigationController navigationController = getNavigationController();

        if (navigationController != null) {
            navigationController.popToRootViewController(animated);
        }
    }

    protected final boolean popTopViewController(boolean animated) {
        NavigationController navigationController = getNavigationController();
        return (navigationController != null) && navigationController.popTopViewController(animated);
    }

    protected void playMediaItem(MediaItem mediaItem, MediaItemGroup mediaItemGroup) {
        // Non-exportable items are ignored. For a selectable item, resume requires all limits to
        // hold: duration 1200 with position 300 resumes, while position 1150 does not, because
        // 0.95 * 1200 = 1140.
        if (mediaItem.isExportable()) {
            boolean isResumeDefaultAction;
            if (mediaItem.isSelectable()) {
                double duration = mediaItem.getDuration();
                double position = mediaItem.getPlaybackPosition();
                // Resume only long items from a position away from their start and end.
                isResumeDefaultAction = duration > 0.0 && position > 0.0
                        && position > RESUME_DEFAULT_ACTION_MIN_POSITION
                        && position < RESUME_DEFAULT_ACTION_MAX_POSITION_PERCENTAGE * duration
                        && duration > RESUME_DEFAULT_ACTION_MIN_DURATION;
            } else {
                isResumeDefaultAction = false;
            }

            // The play context is every exportable entity of the current result in
            // section-then-row order. It is passed along with the social context and the group.
            int sectionCount = mCurrentQueryResult.getSectionCount();
            ArrayList<MediaEntity> entities = new ArrayList<MediaEntity>();

            for (int i = 0; i < sectionCount; ++i) {
                int itemsPerSection = mCurrentQueryResult.getEntityCount(i);

                for (int j = 0; j < itemsPerSection; ++j) {
                    MediaEntity mediaEntity = mCurrentQueryResult.getEntity(i, j);

                    if (mediaEntity.isExportable()) {
                        entities.add(mediaEntity);
                    }
                }
            }
            ActionManager.getInstance().presentEntityWithContext(mediaItem, entities, getSocialContext(),
                    mediaItemGroup, isResumeDefaultAction, -1);
        }
    }

    protected final void pushViewController(ViewController viewController, boolean animated) {
        NavigationController navCon = getNavigationController();
        if (navCon != null)
            navCon.pushViewController(viewController, animated);
    }

    /**
     * Reruns the page made current by the last completed switch, not a descriptor whose query is
     * still pending.
     */
    public void queryWithCurrentQueryDescriptor() {
        queryWithQueryDescriptor(mCurrentQueryDescriptor);
    }

    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        queryWithQueryDescriptor(queryDescriptor, null);
    }

    /**
     * Does nothing when no results descriptor exists or while a normal query runs. If a refresh is
     * running, it only marks another as scheduled for onQueryDidEnd; otherwise it starts one
     * through the rate limiter.
     */
    public void refreshCurrentQueryResults() {
        MediaContentQueryDescriptor currentQueryResultDescriptor = mCurrentQueryResultDescriptor;

        if (currentQueryResultDescriptor != null) {
            if (mCurrentQuery == null) {
                Logger.log("RP-Application", this + ".refreshCurrentQueryResults()");
                mIsRefreshQueryScheduled = mCurrentRefreshQuery != null;

                if (!mIsRefreshQueryScheduled) {
                    startRateLimitedRefreshQuery();
                }
            }
        }
    }

    protected void reloadData() {
        reloadData(null);
    }

    public final void scrollToBeginning() {
        TableView tableView = mTableView;

        if (tableView != null) {
            tableView.scrollToTop();
        }
    }

    /**
     * Scrolls to the section that holds the date, using the section's header position (row -1). A
     * date with no index path does nothing.
     */
    public final void scrollToMediaItemWithReleaseDate(Date releaseDate) {
        TableView tableView = mTableView;

        if (tableView != null) {
            IndexPath indexPath = mCurrentQueryResult.indexPathForDate(releaseDate);

            if (indexPath != null) {
                int position = tableView.getFlatPosition(indexPath.section, -1);
                tableView.scrollToOffset(position, 0);
            }
        }
    }

    public void selectMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != null) {
            mSelection.add(mediaEntity);

            if (!mIsBatchSelectionMode) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    /**
     * Only an actual change touches the bar. The flag is kept even when there is no bar, and
     * updateContentOverlayView reads it.
     */
    protected void setQueryProgressVisible(boolean visible) {
        if (visible != mIsQueryProgressVisible) {
            mIsQueryProgressVisible = visible;
            FadingProgressBar progressBar = mMediaLoadingView;
            if (progressBar != null) {
                if (mIsQueryProgressVisible) {
                    progressBar.show();
                } else {
                    progressBar.hide();
                }
            }
        }
    }

    public void setScrollPosition(TableView.ScrollPosition scrollPosition) {
        TableView tableView = mTableView;

        if (tableView != null) {
            tableView.setScrollPosition(scrollPosition);
        }
    }

    /**
     * Expanded state is kept per section key, and collapsing removes the key rather than storing
     * false. Every change reloads the table.
     */
    protected void setSectionExpanded(Section section, boolean expanded) {
        String key = section.getKey();

        if (expanded) {
            if (mIsSectionExpanded == null) {
                mIsSectionExpanded = new HashMap<String, Boolean>();
            }

            mIsSectionExpanded.put(key, true);
        } else if (mIsSectionExpanded != null) {
            mIsSectionExpanded.remove(key);
        }

        reloadData();
    }

    /**
     * Null clears the selection. Otherwise the given items are added without removing existing
     * ones, and a single change is reported if any were added, even in batch mode.
     */
    public void setSelection(Selection selection) {
        if (selection == null) {
            deselectAll();
        } else {
            boolean isDirty = false;
            Iterator iterator = selection.getItems().iterator();

            while (iterator.hasNext()) {
                MediaEntity mediaEntity = (MediaEntity) iterator.next();
                mSelection.add(mediaEntity);
                isDirty = true;
            }

            if (isDirty) {
                onSelectionDidChange(mSelection);
            }
        }
    }

    public final void setSelectionMode(boolean selectionMode) {
        setSelectionMode(selectionMode, true);
    }

    public void setSocialContext(ShareEvent socialContext) {
        mSocialContext = socialContext;
    }

    // Refresh queries are deferred while the view controller is not visible to the user.
    protected boolean shouldDeferRefreshQuery() {
        return !isVisible() || !getUserVisibleHint();
    }

    // Returns whether the content overlay is used by this view controller.
    protected boolean shouldEnableContentOverlay() {
        return true;
    }

    /**
     * Fast scrolling is offered only for sectioned results.
     */
    protected boolean shouldEnableFastScrolling(MediaContentQueryResult queryResult) {
        return queryResult.isSectioned();
    }

    protected boolean shouldRecomputeTableLayoutOnConfigurationChange() {
        return isTablet();
    }

    /**
     * Requires the hosting activity to be Home.
     */
    protected void showCloudSignIn() {
        Home home = (Home) getActivity();
        home.presentSignIn(null, 2);
    }

    public void showStories() {
        Home home = (Home) getActivity();
        home.showStories();
    }

    /**
     * Toggles membership. Each branch reports the change unless batching.
     */
    public void toggleSelectMediaEntity(MediaEntity mediaEntity) {
        if (mSelection.contains(mediaEntity)) {
            deselectMediaEntity(mediaEntity);
        } else {
            selectMediaEntity(mediaEntity);
        }
    }

    /**
     * Snapshot of one page, kept in mSavedQueryDescriptorStates under that page's key.
     */
    private class SavedQueryState {
        MediaContentQueryDescriptor queryDescriptor;
        TableView.ScrollPosition scrollPosition;

        public SavedQueryState(MediaContentQueryDescriptor queryDescriptor, TableView.ScrollPosition scrollPosition) {
            this.queryDescriptor = queryDescriptor;
            this.scrollPosition = scrollPosition;
        }
    }

    /**
     * Cancels any refresh, drops device-refresh tracking and the progress timeout, then stages a
     * query on a copy of the descriptor. If a normal query was running, the new one stays staged
     * for onQueryDidEnd to start; otherwise it starts at once. Repeated calls during a run keep
     * only the latest staged query.
     */
    public void queryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor, TableView.ScrollPosition targetScrollPosition) {
        Logger.log("RP-Application", this + ".queryWithQueryDescriptor(" + queryDescriptor.getUserData() + ", " + targetScrollPosition + ")");
        onWillQueryWithQueryDescriptor(queryDescriptor);
        cancelCurrentRefreshQuery();
        boolean bQuerying = cancelCurrentQuery();

        mDevicesWhichAreaRefreshing = null;
        cancelQueryProgressDelayedHideTimer();

        mScheduledQuery = createContentQuery();
        mScheduledQuery.setDelegate(this, null);
        mScheduledQuery.setQueryDescriptor(new MediaContentQueryDescriptor(queryDescriptor));
        mScheduledQuery.setTargetScrollPosition(targetScrollPosition);
        mScheduledQuery.setRefreshingQuery(false);

        if (!bQuerying) {
            startScheduledQuery();
        }
    }

    /**
     * Empty-table defaults; subclasses supply the rows, sections and views.
     */
    @Override
    public int getNumberOfRowsForSection(int section) {
        return 0;
    }

    @Override
    public int getNumberOfSections() {
        return 0;
    }

    @Override
    public View getRowView(int section, int index, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Returns whether a query was running. The slot itself is cleared later, in
     * mediaContentQueryDidEnd.
     */
    private boolean cancelCurrentQuery() {
        if (mCurrentQuery != null) {
            mCurrentQuery.cancel();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes any pending rate-limited retry and the scheduled flag, and cancels a running
     * refresh, whose slot is cleared when it ends.
     */
    private void cancelCurrentRefreshQuery() {
        if (mScheduledRefreshQueryTimer != null) {
            mScheduledRefreshQueryTimer.removeCallbacksAndMessages(null);
            mScheduledRefreshQueryTimer = null;
        }

        mIsRefreshQueryScheduled = false;

        if (mCurrentRefreshQuery != null) {
            mCurrentRefreshQuery.cancel();
        }
    }

    private void cancelQueryProgressDelayedHideTimer() {
        if (mQueryProgressDelayedHideTimer != null) {
            mQueryProgressDelayedHideTimer.removeCallbacksAndMessages(null);

            mQueryProgressDelayedHideTimer = null;
        }
    }

    private void cancelQueryProgressDelayedShowTimer() {
        if (mQueryProgressDelayedShowTimer != null) {
            mQueryProgressDelayedShowTimer.removeCallbacksAndMessages(null);

            mQueryProgressDelayedShowTimer = null;
        }
    }

    /**
     * The exact value 32779 is checked before the bit test because it would also pass that test:
     * 32779 is 0x800B, and 0x800B & 0x8003 is nonzero. Other values fall through to the last
     * return.
     */
    private String getDeviceFilterNameForDeviceType(int deviceTypes) {
        if (deviceTypes == 32779) {
            return getString(R.string.dfn_all_videos);
        }

        if ((deviceTypes & 0x8003) != 0) {
            return getString(R.string.dfn_phone);
        }

        if (deviceTypes == 8) {
            return getString(R.string.dfn_cloud);
        }
        if (deviceTypes == 20) {
            return getString(R.string.dfn_home_network);
        }
        if (deviceTypes == 512) {
            return getString(R.string.dfn_facebook);
        }

        return "";
    }

    /**
     * Posts at most once per controller instance, after its first completed query.
     */
    private void postFinishedInitialContentQueryNotification() {
        if (!mDidPostInitialContentQueryFinishedNotification) {
            mDidPostInitialContentQueryFinishedNotification = true;
            NotificationCenter.getInstance().postNotification(MediaContentViewController.NOTIFICATION_DID_FINISH_INITIAL_CONTENT_QUERY, null, this);
        }
    }

    /**
     * Records the key and descriptor as current and calls the subclass hook once per descriptor
     * change. Exceptions are printed so the caller continues.
     */
    private void queryDescriptorDidBecomeCurrent(MediaContentQueryDescriptor queryDescriptor) {
        if (!mDidCallQueryDescriptorDidBecomeCurrent) {
            try {
                Object userData = queryDescriptor.getUserData();
                mCurrentQueryDescriptorKey = userData;
                mCurrentQueryDescriptor = queryDescriptor;
                mDidCallQueryDescriptorDidBecomeCurrent = true;
                onQueryDescriptorDidBecomeCurrent(queryDescriptor, userData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        // Reset the quality of the query's device if it is connected, otherwise of all devices
        // matching the query's flags.
        Device device = queryDescriptor.getDevice();
        if (device == null || (device != null && device.getState() != 3)) {
            List<Device> deviceList = DeviceManager.getInstance().getDevices(queryDescriptor.getFlags());
            for (Device instance : deviceList) {
                instance.setQuality(0);
            }
        } else {
            device.setQuality(0);
        }
    }

    /**
     * Refresh queries start at least 2000 ms apart. For example, if the last one started at
     * t=10000 and a call comes at t=10500, the elapsed time is 500, so a retry is posted after
     * 1500 ms; calls in between find the handler set and post nothing.
     */
    private void startRateLimitedRefreshQuery() {
        long currentTime = System.currentTimeMillis();
        long timeSinceMostRecentRefreshQueryLoad = currentTime - mMostRecentRefreshQueryTime;

        // Does our current query descriptor exist? If not, don't schedule auto-refresh
        if (mCurrentQueryResultDescriptor == null) {
            return;
        }

        if (timeSinceMostRecentRefreshQueryLoad < MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY) {
            if (mScheduledRefreshQueryTimer == null) {

                mScheduledRefreshQueryTimer = new Handler();
                mScheduledRefreshQueryTimer.postDelayed(new Runnable() {
                    public void run() {
                        // Clearing the field first lets the retried call post another delay if one
                        // is still needed.
                        mScheduledRefreshQueryTimer = null;
                        startRateLimitedRefreshQuery();
                    }
                }, MIN_WAIT_TIME_FOR_ANOTHER_REFRESH_QUERY - timeSinceMostRecentRefreshQueryLoad);
            }
        } else {
            mMostRecentRefreshQueryTime = currentTime;

            mCurrentRefreshQuery = createContentQuery();
            mCurrentRefreshQuery.setDelegate(this, null);
            // The refresh uses the shown results' descriptor object itself, not a copy.
            mCurrentRefreshQuery.setQueryDescriptor(mCurrentQueryResultDescriptor);
            mCurrentRefreshQuery.setRefreshingQuery(true);
            mIsRefreshQueryScheduled = false;

            mCurrentRefreshQuery.queryMediaItems();
        }
    }

    /**
     * Moves the staged query into the running slot.
     */
    private void startScheduledQuery() {
        mCurrentQuery = mScheduledQuery;
        mScheduledQuery = null;

        if (mCurrentQuery != null) {
            // Plan to delay showing the progress view if it is not visible yet, or if no query has completed for the current descriptor.
            if ((isQueryProgressVisible() == false || mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0) && mQueryProgressDelayedShowTimer == null) {
                mQueryProgressDelayedShowTimer = new Handler();
                mQueryProgressDelayedShowTimer.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // After 500 ms with still no completed query for the new descriptor,
                            // the old page's results are replaced by an empty result under the new
                            // descriptor, which becomes current, so the previous page is no longer
                            // shown.
                            if (mQueryCompletedCountSinceMostRecentCurrentDescriptorChange == 0) {
                                if (mDidCallQueryDescriptorDidBecomeCurrent == false) {
                                    // Show empty results for the new descriptor while the progress view is shown.
                                    mCurrentQueryResult = new MediaContentQueryResult();
                                    mCurrentQueryResultDescriptor = mCurrentQuery.getQueryDescriptor();
                                    queryDescriptorDidBecomeCurrent(mCurrentQuery.getQueryDescriptor());

                                    mTableView.setFastScrollingEnabled(false);

                                    reloadData();
                                }
                            }

                            // Showing progress also keeps the content overlay hidden, because
                            // updateContentOverlayView hides it while progress is visible.
                            setQueryProgressVisible(true);
                            updateContentOverlayView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, QUERY_PROGRESS_OVERLAY_DISPLAY_DELAY);
            }

            mCurrentQuery.queryMediaItems();
        }
    }

    /**
     * Collects the ids of refreshing devices: only the descriptor's own device when it is in state
     * 3 and refreshing, otherwise every refreshing device matching the flags. Returns true when a
     * set exists.
     */
    private boolean startTrackingRefreshingDevicesForQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        Device device = queryDescriptor.getDevice();

        if (device != null && device.getState() == 3 && device.isRefreshing()) {
            mDevicesWhichAreaRefreshing = new HashSet<String>(1);
            mDevicesWhichAreaRefreshing.add(device.getId());
        } else {
            List<Device> deviceList = DeviceManager.getInstance().getDevices(queryDescriptor.getFlags());
            for (Device deviceObj : deviceList) {
                if (deviceObj.isRefreshing()) {

                    if (mDevicesWhichAreaRefreshing == null) {
                        mDevicesWhichAreaRefreshing = new HashSet<String>(deviceList.size());
                    }
                    mDevicesWhichAreaRefreshing.add(deviceObj.getId());
                }
            }
        }

        return mDevicesWhichAreaRefreshing == null ? false : true;
    }

    /**
     * Rebuilds the selection from the new result and always reports, even if nothing changed.
     */
    private void synchronizeSelectionWithQueryResults() {
        Selection selection = mSelection;

        mSelection = new Selection();

        for (MediaEntity entity : selection.getItems()) {
            MediaEntity equivalentMediaEntity = mCurrentQueryResult.findEntity(entity);

            if (equivalentMediaEntity != null) {
                mSelection.add(equivalentMediaEntity);
            }
        }

        onSelectionDidChange(mSelection);
    }

    /**
     * Ignored unless tracking is active. A device that stopped refreshing leaves the set; when the
     * set empties, the timeout is cancelled, progress hidden and the overlay updated. Devices that
     * start refreshing are not added.
     */
    private void trackRefreshStateChangeForDevice(Device deviceObj) {
        if (mDevicesWhichAreaRefreshing != null) {
            if (deviceObj != null) {
                if (deviceObj.isRefreshing() == false) {
                    mDevicesWhichAreaRefreshing.remove(deviceObj.getId());

                    if (mDevicesWhichAreaRefreshing.isEmpty()) {
                        cancelQueryProgressDelayedHideTimer();
                        setQueryProgressVisible(false);
                        updateContentOverlayView();
                    }
                }
            }
        }
    }

    /**
     * Picks one overlay type in priority order. No network comes first (inactive descriptor, no
     * network, no matching devices), then signed out for cloud flags with no available device. For
     * empty results it is no content when the descriptor is active, or devices match and any bound
     * device is in state 3; otherwise no connected devices. A non-empty result proposes none.
     */
    private void updateContentOverlayView() {
        boolean shouldShowContentOverlay = false;
        int contentOverlayType = CONTENT_OVERLAY_TYPE_NONE;
        View defaultFocusable = null;

        if (shouldEnableContentOverlay()) {
            if (mContentOverlayView != null) {
                MediaContentQueryDescriptor queryDescriptor = mCurrentQueryResultDescriptor;
                int flags = queryDescriptor.getFlags();
                List<Device> listDevices = DeviceManager.getInstance().getDevices(flags);

                if (!queryDescriptor.getActive() && !Reachability.isNetworkConnected(getContext()) && listDevices.size() == 0) {
                    contentOverlayType = CONTENT_OVERLAY_TYPE_NO_NETWORK_CONNECTION;
                } else if (UIUtils.isCloudDeviceType(flags) && !UIUtils.isDeviceAvailable(flags)) {
                    contentOverlayType = CONTENT_OVERLAY_TYPE_SIGNED_OUT;
                } else if (mCurrentQueryResult.isEmpty()) {
                    if (queryDescriptor.getActive() || listDevices.size() != 0 && (queryDescriptor.getDevice() == null || queryDescriptor.getDevice().getState() == 3)) {
                        contentOverlayType = CONTENT_OVERLAY_TYPE_NO_CONTENT;
                    } else {
                        contentOverlayType = CONTENT_OVERLAY_TYPE_NO_CONNECTED_DEVICES;
                    }
                }

                // Subclasses may replace the proposed type, including with their own types.
                contentOverlayType = getMediaContentOverlayTypeForProposedMediaContentOverlayType(contentOverlayType);

                if (contentOverlayType != CONTENT_OVERLAY_TYPE_NONE) {
                    Map<String, Object> overlayViewConfigurations = getConfigurationOptionsForMediaContentOverlayWithType(contentOverlayType);

                    // Only a non-empty options map shows the overlay. The view for each missing
                    // option is hidden, and empty strings count as missing.
                    if (overlayViewConfigurations != null && overlayViewConfigurations.size() > 0) {
                        shouldShowContentOverlay = true;

                        Integer imageIdentifier = (Integer) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_INDICATOR_IMAGE_ID);
                        String title = (String) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_TITLE);
                        String message = (String) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_MESSAGE);
                        String actionText = (String) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_ACTION_TEXT);
                        Runnable actionRunnable = (Runnable) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_ACTION_RUNNABLE);
                        String auxActionText = (String) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_TEXT);
                        Runnable auxActionRunnable = (Runnable) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_AUX_ACTION_RUNNABLE);

                        defaultFocusable = (View) overlayViewConfigurations.get(CONTENT_OVERLAY_OPTION_DEFAULT_FOCUSABLE);

                        if (imageIdentifier != null)
                            mContentOverlayImageView.setImageResource(imageIdentifier);
                        else
                            mContentOverlayImageView.setImageDrawable(null);
                        mContentOverlayImageView.setVisibility(imageIdentifier != null ? View.VISIBLE : View.GONE);
                        mContentOverlayTitleView.setText(title);
                        mContentOverlayTitleView.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
                        mContentOverlayMessageView.setText(message);
                        mContentOverlayMessageView.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
                        mContentOverlayButton.setText(actionText);
                        mContentOverlayButton.setVisibility(actionText != null && actionText.length() > 0 ? View.VISIBLE : View.GONE);
                        mContentOverlayButtonRunnable = actionRunnable;
                        mContentOverlayAuxButton.setText(auxActionText);
                        mContentOverlayAuxButton.setVisibility(auxActionText != null && auxActionText.length() > 0 ? View.VISIBLE : View.GONE);
                        mContentOverlayAuxButtonRunnable = auxActionRunnable;
                    }
                }

                // The overlay and the table are exclusive. While progress is visible the overlay
                // stays hidden, and its views and actions are cleared.
                if (shouldShowContentOverlay && !mIsQueryProgressVisible) {
                    mContentOverlayView.setVisibility(View.VISIBLE);
                    mTableView.setVisibility(View.GONE);

                    // On TV, focus goes to the view supplied in the options, or else to a visible
                    // action button.
                    if (isTv()) {
                        if (defaultFocusable != null) {
                            defaultFocusable.requestFocus();
                        } else if (mContentOverlayButton.getVisibility() == View.VISIBLE) {
                            mContentOverlayButton.requestFocus();
                        }
                    }
                } else {
                    mContentOverlayView.setVisibility(View.GONE);
                    mContentOverlayImageView.setImageDrawable(null);
                    mContentOverlayTitleView.setText("");
                    mContentOverlayMessageView.setText("");
                    mContentOverlayButton.setText("");
                    mContentOverlayButtonRunnable = null;
                    mContentOverlayAuxButton.setText("");
                    mContentOverlayAuxButtonRunnable = null;

                    mTableView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Overlay state is recomputed before every reload. The table then reloads and receives the
     * given scroll position as is.
     */
    protected void reloadData(TableView.ScrollPosition scrollPosition) {
        TableView tableView = mTableView;

        if (tableView != null) {
            updateContentOverlayView();

            tableView.reloadData();
            tableView.setScrollPosition(scrollPosition);
        }
    }

    /**
     * Only a real change notifies the subclass and reloads the table.
     */
    public final void setSelectionMode(boolean selectionMode, boolean animated) {
        if (mIsSelectionMode != selectionMode) {
            mIsSelectionMode = selectionMode;
            onSelectionModeDidChange(mIsSelectionMode, animated);
            reloadData();
        }
    }

    protected void cancelImageLoading(View tableViewCell) {
        if (tableViewCell instanceof ImageCancelable) {
            ((ImageCancelable) tableViewCell).cancelImageLoading();
        }
    }

    public MediaItemGroup getCloudParentCollection() {
        return null;
    }

    /**
     * Maps a key to its default descriptor. makeQueryDescriptorWithKeyCurrent throws if this
     * returns null for a key it is given.
     */
    protected abstract MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object queryDescriptorKey);

    protected abstract Object getDefaultQueryDescriptorKey();

    protected abstract int getViewResourceID();

    @Override
    public boolean hasHeaderForSection(int section) {
        return false;
    }

    @Override
    public int getRowViewType(int section, int index) {
        return 0;
    }

    @Override
    public void prepareViewForReuse(View view) {
    }

    @Override
    public int getRowViewTypeCount() {
        return 0;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        return null;
    }

    /**
     * Hook for the proposed overlay type; the base class keeps the proposal.
     */
    protected int getMediaContentOverlayTypeForProposedMediaContentOverlayType(int i) {
        return i;
    }

    protected void onWillQueryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
    }

    /**
     * Base always requeries on the device transitions that onDeviceStateDidChangeNotification
     * passes through.
     */
    protected boolean shouldRequeryForDeviceStateChange(Device device, MediaContentQueryDescriptor queryDescriptor) {
        return true;
    }

    /**
     * Base never requeries on library changes while the page is visible.
     */
    protected boolean shouldRequeryForMediaLibraryChange(MediaLibraryNotification<MediaRecord> notification, MediaContentQueryDescriptor queryDescriptor) {
        return false;
    }
}
