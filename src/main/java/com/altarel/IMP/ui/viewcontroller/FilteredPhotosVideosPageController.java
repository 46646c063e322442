/*
 * Shows a grid of library media narrowed by one of four filters (videos, other images, cloud
 * items, or items tied to a list of people) on top of MediaContentPageController. The current
 * Filter doubles as the query-descriptor key: getDefaultQueryDescriptorForKey turns it into masks,
 * grouping and an optional person predicate, and onWillQueryWithQueryDescriptor adds sort and
 * prefetch options. The table data-source methods lay the results out as sections of fixed-width
 * tile rows, with long sections cut to a collapsed size until the user expands them. Tile taps,
 * long presses and section-header gestures drive a selection mode whose static toolbar items are
 * enabled from the selection and dispatched by id. Cloud notifications, observed from
 * onActivityCreated until onDestroyView, can pop this page off the navigation stack.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaCollection;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.Person;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.CreateAction;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.view.TableRowView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.ToolbarItem;
import com.altarel.IMP.ui.view.ToolbarLayout;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileBase;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FilteredPhotosVideosPageController extends MediaContentPageController implements MediaTileBase.TileClickHandler, MediaTileBase.TileLongPressHandler, MediaSectionHeaderView.SectionHeaderDelegate {
    /**
     * Static, so these items are shared by every instance of the page, and enabling one in
     * onSelectionDidChange changes it for all of them. Each first argument is the id that
     * onItemClicked switches on.
     */
    private static final ToolbarItem createAction = new ToolbarItem(42, R.string.action_create);
    private static final ToolbarItem shareAction = new ToolbarItem(1, R.string.action_share, 1);
    private static final ToolbarItem printAction = new ToolbarItem(30, R.string.dovc_action_print);
    private static final ToolbarItem addToAction = new ToolbarItem(18, R.string.action_add_to);
    private static final ToolbarItem uploadAction = new ToolbarItem(9, R.string.action_upload);
    private static final ToolbarItem downloadAction = new ToolbarItem(6, R.string.action_download);
    private static final ToolbarItem renameAction = new ToolbarItem(4, R.string.action_rename);
    private static final ToolbarItem deleteAction = new ToolbarItem(5, R.string.action_delete);
    /**
     * Read by the descriptor key, the navigation title, the tracked page id, the overlay options
     * and the toolbar build, so it should be set before the view and query are created.
     */
    private Filter filter = Filter.VIDEOS;
    /**
     * Only used when filter is PERSON_ITEMS. The title reads element 0 and the descriptor iterates
     * the whole list, so an empty list throws when the title is built and a null list throws in
     * either place.
     */
    private List<Person> personItems;

    /**
     * Only changes the filter; the person list is supplied through setPersonItems, which also
     * selects PERSON_ITEMS.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Keeps the caller's list reference as given rather than a copy, so later changes to that list
     * are seen when the descriptor or title is built.
     */
    public void setPersonItems(List<Person> items) {
        this.filter = Filter.PERSON_ITEMS;
        this.personItems = items;
    }

    @Override
    protected int getViewResourceID() {
        return R.layout.filtered_photos_videos_page_layout;
    }

    @Override
    protected MediaContentQuery createContentQuery() {
        return new MediaContentQuery();
    }

    @Override
    protected Map<String, Object> getConfigurationOptionsForMediaContentOverlayWithType(int overlayType) {
        Map<String, Object> options = new HashMap<>(8);
        Integer imageID = null;
        String title = null;
        String action = null;
        Runnable actionBlock = null;
        if (overlayType == 2) {
            if (this.filter == Filter.REAL_CLOUD) {
                title = getString(R.string.cv_co_signedout_title_cloud);
                action = getString(R.string.sign_in);
                imageID = Integer.valueOf(R.drawable.icon_status_cloud);
                actionBlock = new Runnable() {
                    @Override
                    public void run() {
                        FilteredPhotosVideosPageController.this.showCloudSignIn();
                    }
                };
            }
        } else if (overlayType == 0) {
            if (this.filter == Filter.REAL_CLOUD) {
                imageID = Integer.valueOf(R.drawable.icon_status_cloud);
                title = getString(R.string.cv_co_nocontent_title_cloud_none);
            } else if (this.filter == Filter.VIDEOS) {
                imageID = Integer.valueOf(R.drawable.icon_status_video);
                title = getString(R.string.cv_co_nocontent_title_cloud_videos_only);
            } else if (this.filter == Filter.OTHER_IMAGES) {
                imageID = Integer.valueOf(R.drawable.icon_status_video);
                title = getString(R.string.cv_co_nocontent_title_cloud_other_images_only);
            } else if (this.filter == Filter.PERSON_ITEMS) {
                imageID = Integer.valueOf(R.drawable.icon_status_video);
                title = getString(R.string.cv_co_nocontent_title_allvideos_none);
            }
        } else if (overlayType == 3) {
            if (this.filter == Filter.REAL_CLOUD) {
                // Replaces the fresh map with the superclass map; the cloud image chosen on the
                // next line is then written over any ImageId the superclass put there.
                options = super.getConfigurationOptionsForMediaContentOverlayWithType(overlayType);
                imageID = Integer.valueOf(R.drawable.icon_status_cloud);
            }
        } else if (overlayType == 1) {
            options = super.getConfigurationOptionsForMediaContentOverlayWithType(overlayType);
        }
        // The outer test only skips the block when nothing was chosen; each key is still written
        // only when its own value is non-null. actionBlock is only ever set together with action.
        if (!(imageID == null && title == null && action == null)) {
            if (imageID != null) {
                options.put("ImageId", imageID);
            }
            if (title != null) {
                options.put("Title", title);
            }
            if (action != null) {
                options.put("ActionText", action);
            }
            if (actionBlock != null) {
                options.put("ActionRunnable", actionBlock);
            }
        }
        // Added for every overlay type, including ones this method does not otherwise handle, and
        // it overwrites a DefaultFocusable that came from the superclass.
        options.put("DefaultFocusable", getNavigationBar());
        return options;
    }

    @Override
    protected MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key) {
        Filter f = (Filter) key;
        MediaContentQueryDescriptor descriptor = new MediaContentQueryDescriptor();
        descriptor.setDeviceTypeMask(1);
        descriptor.setSortOrder(0);
        descriptor.setSectioningEnabled(true);
        descriptor.setGroupingEnabled(true);
        switch (f) {
            case VIDEOS:
                descriptor.setMediaTypeMask(65280);
                descriptor.setFilterFlags(32779);
                break;
            case OTHER_IMAGES:
                descriptor.setMediaTypeMask(65536);
                descriptor.setFilterFlags(32779);
                descriptor.setGroupingMode(2);
                break;
            case REAL_CLOUD:
                descriptor.setMediaTypeMask(130816);
                descriptor.setGroupingMode(1);
                descriptor.setFilterFlags(8);
                descriptor.setDeviceId("RPCLOUD");
                break;
            case PERSON_ITEMS:
                descriptor.setMediaTypeMask(65536);
                descriptor.setGroupingMode(1);
                descriptor.setFilterFlags(-1);
                // Collects one id per person in list order; duplicate people give duplicate ids.
                ArrayList<Long> items = new ArrayList<>();
                for (Person item : this.personItems) {
                    items.add(Long.valueOf(item.getId()));
                }
                descriptor.setPredicate(new MediaPropertyPredicate(items, MediaCollection.PERSONS_PROPERTY, 5));
                break;
            default:
                // Unreachable for the four current constants. A new Filter value also needs a case
                // here, in onVisible and in onCreateContentView, or those throw.
                throw new AssertionError();
        }
        return descriptor;
    }

    @Override
    protected Object getDefaultQueryDescriptorKey() {
        // The Filter itself serves as the key, which getDefaultQueryDescriptorForKey casts back.
        return this.filter;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // page id reported to the event tracker
        int pageId = 14;
        switch (this.filter) {
            case VIDEOS:
            case OTHER_IMAGES:
                break;
            case REAL_CLOUD:
                pageId = 15;
                break;
            case PERSON_ITEMS:
                pageId = 25;
                break;
            default:
                throw new AssertionError();
        }
        EventTracker.getInstance().trackPageView(pageId);
    }

    @Override
    protected void onWillQueryWithQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        MediaQueryOptions queryOptions = new MediaQueryOptions();
        queryOptions.setSortSpec(SectionsGenerator.createSortSpec(new MediaContentSortDescriptor(queryDescriptor.getSortMode(), false)));
        queryOptions.addProperty(MediaItem.PREFETCH_PROPERTY);
        queryOptions.addProperty(MediaEntity.PREFETCH_PROPERTY);
        queryDescriptor.setQueryOptions(queryOptions);
        queryDescriptor.setQueryOptionsEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        Logger.d("RP-Application", this + ".onActivityCreated");
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");
        NotificationCenter.getInstance().addObserver(this, "covi.feature.disabled");
        NotificationCenter.getInstance().addObserver(this, "cloud.user.info.did.change");
    }

    @Override
    public void onDestroyView() {
        Logger.d("RP-Application", this + ".onDestroyView");
        NotificationCenter.getInstance().removeObserver(this, "cloud.user.did.sign.in");
        NotificationCenter.getInstance().removeObserver(this, "cloud.user.did.sign.out");
        NotificationCenter.getInstance().removeObserver(this, "covi.feature.disabled");
        NotificationCenter.getInstance().removeObserver(this, "cloud.user.info.did.change");
        super.onDestroyView();
    }

    @Override
    protected boolean shouldRequeryForMediaLibraryChange(MediaLibraryNotification<MediaRecord> notification, MediaContentQueryDescriptor queryDescriptor) {
        int supportedFormat = queryDescriptor.getMediaTypeMask();
        // With a concrete device on the descriptor, its device type is used; without one, the
        // descriptor's device-type mask is used instead.
        int mediaType = queryDescriptor.getDevice() == null ? queryDescriptor.getDeviceTypeMask() : queryDescriptor.getDevice().getDeviceType();
        if (notification.hasAddedItemsMatching(supportedFormat, mediaType)) {
            for (MediaRecord record : notification.getAddedEntities()) {
                if ((record instanceof MediaItem) && (((MediaItem) record).getFlags() & 8) == 0) {
                    return true;
                }
            }
            return false;
        } else if (notification.hasRemovedItemsMatching(supportedFormat, mediaType, 0)) {
            return true;
        } else {
            // The mask is the complement of the listed properties plus bit 1, so updates touching
            // only playback, volatile, transient, transfer or status properties (or bit 1) never
            // trigger a requery.
            return notification.hasUpdatedProperties(supportedFormat, mediaType, ~(MediaItem.PLAYBACK_PROPERTY.getMask() | MediaEntity.VOLATILE_PROPERTY.getMask() | MediaEntity.TRANSIENT_PROPERTY.getMask() | 1 | MediaItem.TRANSFER_PROPERTY.getMask() | MediaItem.STATUS_PROPERTY.getMask()));
        }
    }

    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateContentView(inflater, container, savedInstanceState);
        String title = null;
        switch (this.filter) {
            case VIDEOS:
                title = inflater.getContext().getString(R.string.pv_filter_videos);
                break;
            case OTHER_IMAGES:
                title = inflater.getContext().getString(R.string.pv_filter_other_images);
                break;
            case REAL_CLOUD:
                title = inflater.getContext().getString(R.string.pv_filter_realcloud);
                break;
            case PERSON_ITEMS:
                title = this.personItems.get(0).getName();
                break;
            default:
                throw new AssertionError();
        }
        getNavigationBar().setTitle(title);
        getNavigationBar().setShowsBackIcon(true);
        return v;
    }

    @Override
    public void onClick(View view, int clickType) {
        GenericMediaTileView tile = (GenericMediaTileView) view;
        MediaEntity mediaEntity = tile.getMediaEntity();
        tile.isOverlayVisible();
        if (mediaEntity != null) {
            if (getCurrentQueryResults().isSectioned() && tile.isOverlayVisible()) {
                setSectionExpanded(tile.getSection(), true);
            } else if (!isSelectionMode() || !tile.isSelectable()) {
                Logger.i("RP-Application", "tapped entity: " + mediaEntity);
                EventTracker.getInstance().trackUserAction(7);
                if (clickType == 0) {
                    playMediaItem((MediaItem) mediaEntity, null);
                } else if (clickType == 2) {
                    cancelTransfersForMediaEntity(mediaEntity);
                }
            } else {
                if (isMediaEntitySelected(mediaEntity)) {
                    deselectMediaEntity(mediaEntity);
                } else {
                    selectMediaEntity(mediaEntity);
                }
                reloadData();
            }
        }
    }

    @Override
    public void onLongPress(View view, int clickType) {
        GenericMediaTileView tile = (GenericMediaTileView) view;
        if (!tile.isOverlayVisible()) {
            EventTracker.getInstance().trackUserAction(2);
            enterSelectionMode(buildToolbarActions(), tile.getMediaEntity());
        }
    }

    /**
     * Sign-out on the cloud page, or sign-in while the cloud is configured hidden, pops this page
     * with animation. Sign-out on a person page pops to the root. Every other combination leaves
     * the page in place.
     */
    private void handleCloudSignInChange(boolean signIn) {
        if (!signIn && this.filter == Filter.REAL_CLOUD) {
            popTopViewController(true);
        } else if (signIn && this.filter == Filter.REAL_CLOUD && AppConfiguration.getInstance().isRealCloudHidden()) {
            popTopViewController(true);
        } else if (!signIn && this.filter == Filter.PERSON_ITEMS) {
            popToRootViewController(true);
        }
    }

    @Override
    public void handleNotification(String name, Object sender, Object info) {
        if ("cloud.user.did.sign.in".equals(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FilteredPhotosVideosPageController.this.handleCloudSignInChange(true);
                }
            });
        } else if (name == "cloud.user.did.sign.out") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FilteredPhotosVideosPageController.this.handleCloudSignInChange(false);
                }
            });
        } else if (name == "dev.state.change") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FilteredPhotosVideosPageController.this.handleCloudSignInChange(false);
                }
            });
        } else if (name == "covi.feature.disabled" || name == "cloud.user.did.sign.out") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FilteredPhotosVideosPageController.this.popToRootViewController(false);
                }
            });
        } else if ("cloud.user.info.did.change".equals(name)) {
            // A change of cloud user info only pops to root when UIUtils.isCloudUserEligible
            // reports the user no longer qualifies; otherwise nothing happens.
            if (!UIUtils.isCloudUserEligible()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FilteredPhotosVideosPageController.this.popToRootViewController(false);
                    }
                });
            }
        } else {
            super.handleNotification(name, sender, info);
        }
    }

    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup container) {
        MediaSectionHeaderView headerView;
        if (view == null) {
            headerView = newSectionHeaderView(getActivity(), container, section);
        } else {
            headerView = (MediaSectionHeaderView) view;
        }
        // Binding also rewrites the header's tag to this section index, which the select-all,
        // deselect-all and state methods read back.
        bindSectionHeaderView(headerView, section);
        onUpdateSectionHeaderMultiSelectState(headerView);
        return headerView;
    }

    @Override
    public boolean hasHeaderForSection(int sectionIndex) {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        return queryResult.isSectioned() && !queryResult.isEmpty();
    }

    @Override
    public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView headerView) {
        enterSelectionMode(buildToolbarActions());
    }

    @Override
    public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView headerView) {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        int section = ((Integer) headerView.getTag()).intValue();
        int numRowsForSection = queryResult.getSection(section).getCount();
        beginBatchSelection();
        for (int i = 0; i < numRowsForSection; i++) {
            MediaEntity mediaEntity = queryResult.getEntity(section, i);
            if (isMediaEntitySelectable(mediaEntity)) {
                selectMediaEntity(mediaEntity);
            }
        }
        endBatchSelection();
        reloadData();
    }

    @Override
    public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView headerView) {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        int section = ((Integer) headerView.getTag()).intValue();
        int numRowsForSection = queryResult.getSection(section).getCount();
        beginBatchSelection();
        for (int i = 0; i < numRowsForSection; i++) {
            deselectMediaEntity(queryResult.getEntity(section, i));
        }
        endBatchSelection();
        reloadData();
    }

    /**
     * Header state is 0 when none of the section is selected, 2 when all is and 1 otherwise; for
     * example, 2 of 5 selected gives 1. An empty section yields 0, because the none test runs
     * first. Outside selection mode only the multi-select flag is cleared.
     */
    protected void onUpdateSectionHeaderMultiSelectState(MediaSectionHeaderView headerView) {
        int state;
        if (isSelectionMode()) {
            MediaContentQueryResult queryResult = getCurrentQueryResults();
            int section = ((Integer) headerView.getTag()).intValue();
            int numRows = queryResult.getSection(section).getCount();
            int numSelected = 0;
            for (int i = 0; i < numRows; i++) {
                if (isMediaEntitySelected(queryResult.getEntity(section, i))) {
                    numSelected++;
                }
            }
            if (numSelected == 0) {
                state = 0;
            } else if (numSelected == numRows) {
                state = 2;
            } else {
                state = 1;
            }
            headerView.setSelectedState(state);
            headerView.setMultiSelectModeActive(true);
        } else {
            headerView.setMultiSelectModeActive(false);
        }
    }

    @Override
    public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView headerView) {
        return true;
    }

    @Override
    public int getNumberOfSections() {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        return queryResult.isEmpty() ? 0 : queryResult.getSectionCount();
    }

    @Override
    public int getNumberOfRowsForSection(int sectionIndex) {
        Section section = getCurrentQueryResults().getSection(sectionIndex);
        int sectionSize = section.getCount();
        if (sectionSize > getCollapsedSectionSize() && !isSectionExpanded(section)) {
            sectionSize = getCollapsedSectionSize();
        }
        if (sectionSize <= 0) {
            return 0;
        }
        int numColumns = getNumberOfDisplayedColumns();
        int numRows = sectionSize / numColumns;
        if (numColumns * numRows < sectionSize) {
            return numRows + 1;
        }
        return numRows;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public int getSectionHeaderViewType(int sectionIndex) {
        return 0;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public int getRowViewType(int sectionIndex, int rowIndex) {
        return 0;
    }

    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        // Builds the side index from the current results and their descriptor, with the fixed
        // arguments 60 and 2.
        return SectionIndexBuilder.buildIndexEntries(getCurrentQueryResults(), getCurrentQueryResultsDescriptor(), 60, 2);
    }

    @Override
    public View getRowView(int sectionIndex, int rowIndex, View view, ViewGroup container) {
        int bottomPadding;
        ViewGroup rowView;
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        int numDisplayedCols = getNumberOfDisplayedColumns();
        if (view == null) {
            FragmentActivity activity = getActivity();
            rowView = newRowView(activity);
            for (int i = 0; i < numDisplayedCols; i++) {
                rowView.addView(newCellView(activity));
            }
        } else {
            rowView = (ViewGroup) view;
        }
        Section section = queryResult.getSection(sectionIndex);
        List<MediaEntity> sectionEntities = queryResult.getEntities(sectionIndex);
        int numSectionRows = sectionEntities.size();
        int collapsedSectionSize = getCollapsedSectionSize();
        // A missing section is never treated as collapsed, so all of its entities are bound.
        boolean isCollapsedSection = section != null && numSectionRows > collapsedSectionSize && !isSectionExpanded(section);
        int numRowsToBind = numSectionRows;
        if (isCollapsedSection) {
            numRowsToBind = Math.min(numSectionRows, collapsedSectionSize);
        }
        int absRowIndex = rowIndex * numDisplayedCols;
        for (int column = 0; column < numDisplayedCols; column++) {
            GenericMediaTileView cellView = (GenericMediaTileView) rowView.getChildAt(column);
            // Every slot, hidden ones included, is wrapped in beginBinding and endBinding.
            cellView.beginBinding();
            if (absRowIndex < numRowsToBind) {
                if (isCollapsedSection && absRowIndex == collapsedSectionSize - 1) {
                    bindCellViewToExpandableSection(cellView, section, (MediaItem) sectionEntities.get(absRowIndex));
                } else {
                    bindCellViewToMediaEntity(cellView, sectionEntities.get(absRowIndex));
                }
                cellView.setVisibility(View.VISIBLE);
            } else {
                // Slots past the bound entities are made INVISIBLE rather than GONE, so they
                // keep their width and a partial row lines up with the full rows.
                cellView.setVisibility(View.INVISIBLE);
            }
            cellView.endBinding();
            absRowIndex++;
        }
        // After the loop, absRowIndex points one past this row. Only the row that reaches the last
        // bound entity gets no bottom padding.
        if (absRowIndex >= numRowsToBind) {
            bottomPadding = 0;
        } else {
            bottomPadding = getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_v);
        }
        rowView.setPadding(0, 0, 0, bottomPadding);
        return rowView;
    }

    @Override
    public void prepareViewForReuse(View view) {
        cancelImageLoading(view);
    }

    @Override
    protected void onSelectionDidChange(Selection selection) {
        List<Device> devices = getAvailableDevicesForDelete();
        shareAction.setEnabled(selection.countNonEmptyGroups() > 0);
        createAction.setEnabled(selection.countEditable() > 0);
        printAction.setEnabled(selection.countEditable() > 0);
        addToAction.setEnabled(selection.countActionable() > 0);
        renameAction.setEnabled((selection.size() == 1 && selection.first() instanceof MediaItemGroup ? 1 : 0) > 0);
        uploadAction.setEnabled(selection.countShareable() > 0);
        downloadAction.setEnabled(selection.countCancellable() > 0);
        deleteAction.setEnabled(selection.countOnDevices(devices) > 0);
        updateSectionHeaderSelectionStates();
        setSelectionInfoText(getSelectedItemsInfoText());
    }

    private void updateSectionHeaderSelectionStates() {
        // Only headers currently on screen are refreshed; off-screen ones get their state when
        // getSectionHeaderView rebinds them.
        for (View child : getTableView().getVisibleTableViewCells()) {
            if (child instanceof MediaSectionHeaderView) {
                onUpdateSectionHeaderMultiSelectState((MediaSectionHeaderView) child);
            }
        }
    }

    @Override
    public void onItemClicked(ToolbarLayout layout, ToolbarItem item) {
        switch (item.getId()) {
            case 1:
                new MediaActionViewController(getSelection(), getAvailableDevicesForDelete()).prepareAndShare();
                break;
            case 4:
                new MediaActionViewController(getSelection(), getAvailableDevicesForDelete()).editStoryDetails();
                break;
            case 5:
                new MediaActionViewController(getSelection(), getAvailableDevicesForDelete()).confirmDelete();
                break;
            case 6:
                new MediaActionViewController(getSelection(), getAvailableDevicesForDelete()).downloadSelection();
                break;
            case 9:
                new MediaActionViewController(getSelection(), getAvailableDevicesForDelete()).uploadToCloud();
                break;
            case 18:
                new MediaActionViewController(getSelection(), getAvailableDevicesForDelete()).addToAlbum();
                break;
            case 30:
                ActionManager.getInstance().printSelection(getSelection());
                break;
            case 42:
                new CreateAction(getSelection()).execute();
                break;
            default:
                throw new AssertionError();
        }
        endSelectionMode();
    }

    /**
     * Create, share, rename and delete are always offered. Print needs an eligible, signed-in
     * user; add-to needs a signed-in user with cloud operations enabled; upload and download need
     * sync enabled and a filter other than REAL_CLOUD. With every condition true, VIDEOS gets all
     * 8 items and REAL_CLOUD gets 6.
     */
    private ArrayList<ToolbarItem> buildToolbarActions() {
        ArrayList<ToolbarItem> actions = new ArrayList<>();
        boolean isRealCloud = this.filter == Filter.REAL_CLOUD;
        boolean signedIn = UIUtils.isUserSignedIn();
        boolean userInCloud = UIUtils.isCloudUserEligible();
        boolean canPerformCloudOperations = AppConfiguration.getInstance().isCloudOperationsEnabled();
        boolean deviceStateIsCloudBackupOK = UIUtils.isSyncEnabled();
        actions.add(createAction);
        actions.add(shareAction);
        if (userInCloud && signedIn) {
            actions.add(printAction);
        }
        if (signedIn && canPerformCloudOperations) {
            actions.add(addToAction);
        }
        if (!isRealCloud && deviceStateIsCloudBackupOK) {
            actions.add(uploadAction);
            actions.add(downloadAction);
        }
        actions.add(renameAction);
        actions.add(deleteAction);
        return actions;
    }

    /**
     * Cells route clicks and long presses back to this controller and hide the date and sharing
     * info.
     */
    private GenericMediaTileView newCellView(Context context) {
        GenericMediaTileView view = new GenericMediaTileView(context);
        view.setClickable(true);
        view.setOnClickHandler(this);
        view.setOnLongPressHandler(this);
        view.setShowsDate(false);
        view.setShowsSharingInfo(false);
        return view;
    }

    private ViewGroup newRowView(Context context) {
        TableRowView rowView = new TableRowView(context);
        // -1 and -2 are Android's MATCH_PARENT and WRAP_CONTENT: full width, height fitted to
        // content.
        rowView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        rowView.setColumnSpacing(getResources().getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
        // Ratio 1.0 keeps every cell square.
        rowView.setCellAspectRatio(1.0f);
        return rowView;
    }

    private MediaSectionHeaderView newSectionHeaderView(Context context, ViewGroup container, int section) {
        // Inflated without attaching to the container, leaving the table to add it; the tag and
        // delegate make its gestures reach this controller with the right section.
        MediaSectionHeaderView headerView = (MediaSectionHeaderView) LayoutInflater.from(context).inflate(R.layout.photo_video_section_header, container, false);
        headerView.setTag(Integer.valueOf(section));
        headerView.setDelegate(this);
        return headerView;
    }

    /**
     * In selection mode an unselectable entity is disabled; otherwise the cell is enabled and
     * touchable. The selected state is only applied in selection mode to selectable entities, and
     * the location icon shows only in selection mode.
     */
    private void bindCellViewToMediaEntity(GenericMediaTileView cellView, MediaEntity mediaEntity) {
        MediaContentQueryDescriptor descriptor = getCurrentQueryResultsDescriptor();
        boolean isSelectionMode = isSelectionMode();
        boolean isMediaEntitySelectable = isMediaEntitySelectable(mediaEntity);
        cellView.setDevice(descriptor.getDevice());
        cellView.setDeviceTypeMask(descriptor.getDeviceTypeMask());
        cellView.setMediaEntity(mediaEntity);
        cellView.setHero(false);
        if (isSelectionMode && !isMediaEntitySelectable) {
            cellView.setEnabled(false);
        } else {
            cellView.setEnabled(true);
            cellView.setTouchable(true);
        }
        if (isSelectionMode && isMediaEntitySelectable) {
            cellView.setSelectable(true);
            cellView.setSelected(isMediaEntitySelected(mediaEntity));
        } else {
            cellView.setSelectable(false);
        }
        cellView.setShouldShowLocationIcon(isSelectionMode);
    }

    private void bindCellViewToExpandableSection(GenericMediaTileView cellView, Section section, MediaItem mediaItem) {
        // The expand tile itself stands for one entity, hence the +1. With 10 entities and
        // collapsed size 6, the tile reports 5: the entity it shows plus the 4 that are hidden.
        int numAdditionalItems = (section.getCount() - getCollapsedSectionSize()) + 1;
        cellView.setMediaEntity(mediaItem);
        cellView.setSection(section);
        cellView.setEnabled(true);
        cellView.setTouchable(true);
        cellView.setExpandToMoreCount(numAdditionalItems);
    }

    /**
     * The tag is rewritten here as well, so a recycled header always carries the index of the
     * section it now shows.
     */
    private void bindSectionHeaderView(MediaSectionHeaderView sectionHeaderView, int sectionIndex) {
        Section mediaSection = getCurrentQueryResults().getSection(sectionIndex);
        sectionHeaderView.setTitle(mediaSection.getTitle());
        sectionHeaderView.setSubtitle(mediaSection.getSubtitle());
        sectionHeaderView.setTag(Integer.valueOf(sectionIndex));
    }

    /**
     * Each constant needs a case in the switches of getDefaultQueryDescriptorForKey, onVisible and
     * onCreateContentView.
     */
    public enum Filter {
        VIDEOS,
        OTHER_IMAGES,
        REAL_CLOUD,
        PERSON_ITEMS
    }
}
