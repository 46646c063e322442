/*
 * Abstract base for a library page that shows media items as a grid or a one-column list, and that
 * serves as its own ListView adapter. createContentView wires the views and makes a
 * BaseMediaFilter data source whose criteria come from a per-key FilterCriteria cache. The data
 * source reports back through onDataSourceAttached and onDataChanged, and buildRow then lays out
 * each row with columnCount cells. The column count depends on screen width, orientation and the
 * view mode, which every page shares through a static value and a notification. Long press enters
 * multi-select, where a MediaActionManager tracks the selection for the action bar; search, sort
 * and overflow menus, an empty-state overlay and TV key handling surround this.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;
import com.altarel.IMP.ui.view.BadgeView;
import com.altarel.IMP.ui.viewcontroller.OverflowActionController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * As a ListAdapter, getCount returns rows rather than items, getView builds one row of cells, and
 * item ids are row positions. Notifications for library, device, view-mode, orientation and dialog
 * events all arrive through onNotification.
 */
public abstract class MediaContentFragment extends BaseDialog implements KeyEventReceiver, MenuCallback, ItemActionListener, ActionMenuListener, View.OnClickListener, AbsListView.RecyclerListener,
        ListAdapter, BackHandler, OverflowActionListener, Observer {

    /**
     * Shared by all instances. setGlobalViewMode changes it and posts a notification, and each
     * page observing that notification calls setViewMode with the new value.
     */
    private static int globalViewMode = 0;
    /**
     * A ScrollPosition built once in the static block with its default fields.
     */
    public static final ScrollPosition EMPTY_SCROLL_POSITION;
    /**
     * Keeps the DataSetObservers that the ListView registers through this adapter.
     */
    private DataSetObservable dataSetObservable;
    BaseMediaFilter dataSource;
    /**
     * Set in onDataSourceAttached and cleared in refreshSelectionState. updateContentOverlay uses
     * it to tell an empty result after a load (code 0) from the case with no overlay (-1).
     */
    private boolean dataChanged;
    /**
     * Key into stateCache. createStateForKey casts it to int, so it must be an Integer.
     */
    private Object currentKey;
    /**
     * Position to restore on the next onDataChanged. setCurrentKey sets it and onDataChanged nulls
     * it after use.
     */
    private ScrollPosition scrollPosition;
    ListView listView;
    /**
     * 0 is the grid and 1 the one-column list. It also indexes cellAspectRatios.
     */
    private int viewMode;
    /**
     * Columns allowed by screen size, from updateLayoutForConfiguration: 5 on TV, otherwise
     * between 2 and 5.
     */
    private int maxColumns;
    /**
     * Cells per row: 1 in view mode 1, otherwise maxColumns. getCount, getRowCount and buildRow
     * all divide or step by it.
     */
    private int columnCount;
    /**
     * One FilterCriteria per key, made lazily by getStateFor. Each key therefore keeps its own
     * filter and sort when the page switches between keys.
     */
    private HashMap<Object, FilterCriteria> stateCache;
    /**
     * Non-null while the overflow menu is open, which stops openOverflowMenu from opening a second
     * one.
     */
    private ActionMenu overflowMenu;
    /**
     * Non-null while the sort menu is open. It is set by openSortMenu and cleared by closeSortMenu
     * or onMenuChanged.
     */
    private ActionMenu sortMenu;
    TextView sortLabel;
    private boolean multiSelectMode;
    private SelectionSet selection;
    /**
     * ANDed with getAllowedActionMask when multi-select starts. A long press sets it to -1 (all
     * bits), and closing a menu that has a different count sets it to that count.
     */
    private int allowedActionMask;
    /**
     * Popup menu for one item. It is non-null while that popup is open, which blocks a second
     * popup, and onItemSelected clears it.
     */
    private MediaActionManager popupActions;
    View rootView;
    private ViewGroup navigationSubframe;
    private ViewGroup contentOverlay;
    private ImageView contentOverlayImage;
    private TextView contentOverlayTitle;
    private TextView contentOverlayMessage;
    private Button contentOverlayButton;
    /**
     * Runnable from the overlay content. onClick runs it when the overlay button is tapped.
     */
    private Runnable overlayAction;
    private SearchView searchView;
    /**
     * Non-null exactly while search is active, which is what isSearchActive tests.
     */
    private SearchViewController searchController;
    /**
     * Normal search field width from dimens. exitSearchMode restores it after enterSearchMode
     * widens the field.
     */
    private int searchViewWidth;
    private ChromeDevicePickerButton chromecastButton;
    /**
     * Exists only during multi-select: updateMultiSelectMode creates it on entry and drops it on
     * exit.
     */
    private MediaActionManager mediaActions;
    /**
     * Devices still waiting to load. It is null rather than empty when there are none.
     */
    private HashSet<MediaDevice> pendingItems;
    private ImageButton headerOptionsButton;
    private ImageButton settingsButton;
    /**
     * Non-null while a delayed refresh is pending, which stops scheduleRefresh from queuing
     * another.
     */
    private Handler refreshHandler;
    /**
     * Created on first use for 250 ms delayed actions and dropped by cancelDelayedActions.
     */
    private Handler delayHandler;
    private ViewGroup subheaderFrame;
    ViewGroup navigationBar;
    ViewGroup multiSelectBar;
    private OverflowActionController actionController;
    private TextView multiSelectTitle;
    private ImageButton multiSelectCloseButton;
    FadingProgressBar progressBar;
    /**
     * Index 0 holds the grid ratio and index 1 the list ratio; updateLayoutForConfiguration
     * recomputes both.
     */
    private float[] cellAspectRatios;
    /**
     * Pixel height read from dimens in createContentView.
     */
    float actionControllerHeight;
    /** What the search key (receiver code 5) focuses: the search field. */
    View focusTarget;

    static {
        EMPTY_SCROLL_POSITION = new ScrollPosition();
    }

    /**
     * updateLayoutForConfiguration must run before setViewMode so that maxColumns is known.
     * viewMode is 0 at that point, so columnCount starts at maxColumns, and setViewMode then
     * narrows it to 1 if the global mode is 1. listView is still null here, so the
     * resetScrollToTop inside setViewMode does nothing. Configuration is read from the App's
     * current activity.
     */
    public MediaContentFragment() {
        this.stateCache = new HashMap<>();
        this.dataSetObservable = new DataSetObservable();
        this.viewMode = 0;
        this.selection = new SelectionSet();
        updateLayoutForConfiguration(App.getInstance().getActivity().getResources().getConfiguration());
        setViewMode(getGlobalViewMode());
        // These three notifications are observed until onDestroy. The library and
        // device notifications are added in onCreate instead.
        NotificationCenter.getInstance().addObserver(this, "didChangeGlobalContentViewMode");
        NotificationCenter.getInstance().addObserver(this, "app.screen_orientation_changed");
        NotificationCenter.getInstance().addObserver(this, "notificationShowInstructionView");
    }

    public static int getGlobalViewMode() {
        return MediaContentFragment.globalViewMode;
    }

    /**
     * Creates the set on first use. Adding a device twice has no effect because it is a HashSet.
     */
    private void addPendingItem(final MediaDevice md) {
        if (this.pendingItems == null) {
            this.pendingItems = new HashSet<>();
        }
        this.pendingItems.add(md);
    }

    /**
     * Takes effect only in multi-select, the only time mediaActions exists. It updates the
     * manager's counts for this item, enables the actions the manager now reports as pending, and
     * refreshes the "n selected" title.
     */
    private void applySelectionChange(final MediaLibraryItem item, final boolean selected) {
        if (this.mediaActions != null) {
            this.mediaActions.updateAvailableActions(item, selected, this.isMultiSelectMode());
            this.actionController.setEnabledActions(this.mediaActions.getPendingActions());
            this.updateSelectionTitle();
        }
    }

    /**
     * Runs from 1 to 0 over 270 ms. The listener receives the controller's layout params on each
     * frame; this mirrors expandActionController.
     */
    private void collapseActionController() {
        final ViewGroup.LayoutParams layoutParams = this.actionController.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(270L);
        animator.addUpdateListener(new CollapseAnimationListener(this, layoutParams));
        animator.start();
    }

    private boolean canShowSearch() {
        return true;
    }

    /**
     * Called for each dialog hide except the Chromecast instructions. Once no dialog is on top, it
     * stops listening for hides and lets the Chromecast button show its delayed picker.
     */
    private void onDialogWillHide() {
        if (this.getTopDialog() == null) {
            NotificationCenter.getInstance().removeObserver(this, "dialog.will.hide");
            this.chromecastButton.showDelayedPicker();
        }
    }

    /**
     * Null is the "no pending devices" state, the same one removePendingItem leaves when the set
     * empties.
     */
    private void clearPendingItems() {
        this.pendingItems = null;
    }

    /**
     * Marks every connected device of the current key's device type as pending. It is called at
     * the end of createContentView and from reloadAfterChange.
     */
    private void loadPendingItems() {
        final FilterCriteria currentState = this.getCurrentState();
        final List<MediaDevice> devices = DeviceManager.getInstance().getConnectedDevicesByType(currentState.getDeviceType());
        if (devices.size() > 0) {
            for (final MediaDevice md : devices) {
                this.addPendingItem(md);
            }
        }
    }

    /**
     * Picks an empty-state code and shows the matching overlay in place of the list. It first
     * hides the overlay and shows the list, so any earlier overlay is cleared even when no new one
     * is chosen. A code is chosen only while the progress bar is active.
     */
    private void updateContentOverlay() {
        final boolean hasOverlay = this.hasOverlay();
        if (hasOverlay) {
            this.contentOverlay.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            if (this.progressBar.isActive()) {
                final FilterCriteria currentState = this.getCurrentState();
                final String sourceId = currentState.getSourceId();
                final int deviceType = currentState.getDeviceType();
                final List<MediaDevice> devices = DeviceManager.getInstance().getConnectedDevicesByType(deviceType);
                int overlayCode;
                // Code 1 needs all three conditions together: data not yet loaded, no network and
                // no connected device of this type.
                if (!this.dataSource.isLoaded() && !NetworkMonitor2.getInstance().isNetworkAvailable() && devices.size() == 0) {
                    overlayCode = 1;
                } else if (LibraryUtils.isCloudOrFacebookSource(deviceType, sourceId) && !LibraryUtils.isBrowsableSource(deviceType, sourceId)) {
                    overlayCode = 2;
                } else if (this.getDisplayedItems().size() == 0) {
                    // Example: an empty list, not loaded, network up, a source that is not
                    // cloud-gated and no devices of this type gives code 3. With a device whose
                    // state is 3, or a finished load, the result is code 0 if the data source has
                    // attached and -1 otherwise.
                    if (this.dataSource.isLoaded() || (devices.size() != 0 && (currentState.getDevice() == null || currentState.getDevice().getState2() == 3))) {
                        if (this.dataChanged) {
                            overlayCode = 0;
                        } else {
                            overlayCode = -1;
                        }
                    } else {
                        // no device is available for this source
                        overlayCode = 3;
                    }
                } else {
                    overlayCode = -1;
                }
                // This method only produces -1, 0, 1, 2 or 3. In this class, code 0 yields an
                // empty map from buildOverlayContent and so shows nothing; an override can give it
                // content.
                if (overlayCode != -1) {
                    final Map<String, Object> content = this.buildOverlayContent(overlayCode);
                    // Each part of the overlay is shown only when its entry is present and
                    // non-empty, so a title-only map hides the image, message and button.
                    if (content != null && content.size() > 0) {
                        final Bitmap bitmap = (Bitmap)content.get("IndicatorImage");
                        final String title = (String)content.get("Title");
                        final String message = (String)content.get("Message");
                        final String actionText = (String)content.get("ActionText");
                        final Runnable overlayAction = (Runnable)content.get("ActionRunnable");
                        final View defaultFocusable = (View)content.get("DefaultFocusable");
                        this.contentOverlayImage.setImageBitmap(bitmap);
                        final ImageView contentOverlayImage = this.contentOverlayImage;
                        int visibility;
                        if (bitmap != null) {
                            visibility = View.VISIBLE;
                        }
                        else {
                            visibility = View.GONE;
                        }
                        contentOverlayImage.setVisibility(visibility);
                        this.contentOverlayTitle.setText(title);
                        final TextView contentOverlayTitle = this.contentOverlayTitle;
                        int visibility2;
                        if (title != null && title.length() > 0) {
                            visibility2 = View.VISIBLE;
                        }
                        else {
                            visibility2 = View.GONE;
                        }
                        contentOverlayTitle.setVisibility(visibility2);
                        this.contentOverlayMessage.setText(message);
                        final TextView contentOverlayMessage = this.contentOverlayMessage;
                        int visibility3;
                        if (message != null && message.length() > 0) {
                            visibility3 = View.VISIBLE;
                        }
                        else {
                            visibility3 = View.GONE;
                        }
                        contentOverlayMessage.setVisibility(visibility3);
                        this.contentOverlayButton.setText(actionText);
                        final Button contentOverlayButton = this.contentOverlayButton;
                        int visibility4;
                        if (actionText != null && actionText.length() > 0) {
                            visibility4 = View.VISIBLE;
                        }
                        else {
                            visibility4 = View.GONE;
                        }
                        contentOverlayButton.setVisibility(visibility4);
                        this.overlayAction = overlayAction;
                        this.contentOverlay.setVisibility(View.VISIBLE);
                        this.listView.setVisibility(View.GONE);
                        // The button takes focus when shown. Otherwise focus goes to
                        // "DefaultFocusable", which this class's buildOverlayContent never puts in
                        // the map, so only an override supplies it.
                        if (this.contentOverlayButton.getVisibility() == View.VISIBLE) {
                            this.contentOverlayButton.requestFocus();
                        }
                        else if (defaultFocusable != null) {
                            defaultFocusable.requestFocus();
                        }
                    }
                }
                // Runs whenever the progress bar was active, whether or not an overlay was shown.
                MediaAnalytics.getInstance().setWebCategory(sourceId);
            }
        }
    }

    /**
     * A layout width of -1 is MATCH_PARENT, so the search field spans the header while the
     * navigation, options, subheader and cast button are hidden and the home menu is disabled.
     * Creating searchController is what makes isSearchActive true.
     */
    private void enterSearchMode() {
        ((Home)this.getActivity()).setMenuEnabled(false);
        this.searchView.getLayoutParams().width = -1;
        this.searchView.requestLayout();
        this.navigationSubframe.setVisibility(View.GONE);
        this.headerOptionsButton.setVisibility(View.GONE);
        if (this.subheaderFrame != null) {
            this.subheaderFrame.setVisibility(View.GONE);
        }
        if (this.chromecastButton != null) {
            this.chromecastButton.setPickerButtonEnabled(false);
            this.chromecastButton.setVisibility(View.GONE);
        }
        this.searchController = new SearchViewController(this.rootView, this.searchView, new ParentCallback(this));
        this.searchController.showResultsFrame();
        this.onSearchEntered();
    }

    /** The search key opens the search, as a tap on the search field does. */
    void onFocusRequested() {
        // The guard stops a second search key press from creating another controller over the
        // active one.
        if (!this.isSearchActive()) {
            this.enterSearchMode();
        }
    }

    /** The search controller closed. */
    void onSearchClosed() {
        this.exitSearchMode();
    }

    /**
     * Undoes each step of enterSearchMode. The cast button's visibility follows the Chromecast
     * setting, not what it was before search. The search width comes back from searchViewWidth,
     * and nulling the controller ends search mode.
     */
    private void exitSearchMode() {
        ((Home)this.getActivity()).setMenuEnabled(true);
        this.navigationSubframe.setVisibility(View.VISIBLE);
        if (this.subheaderFrame != null) {
            this.subheaderFrame.setVisibility(View.VISIBLE);
        }
        if (this.chromecastButton != null) {
            this.chromecastButton.setPickerButtonEnabled(true);
            int visibility;
            if (AppSettings.getInstance().isChromecastEnabled()) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.GONE;
            }
            this.chromecastButton.setVisibility(visibility);
        }
        this.headerOptionsButton.setVisibility(View.VISIBLE);
        this.searchView.getLayoutParams().width = this.searchViewWidth;
        this.searchView.requestLayout();
        this.searchController = null;
        this.onSearchExited();
    }

    /**
     * Shows "sorted by" followed by the title of the criteria's sort field. It does nothing when
     * the page has no sort label.
     */
    private void updateSortLabel(final FilterCriteria filterCriteria) {
        if (this.sortLabel != null) {
            final Resources resources = this.getResources();
            this.sortLabel.setText(resources.getString(R.string.sorted_by, new Object[] { resources.getString(LibraryUtils.getSortTitleId(filterCriteria.getSortField())) }));
        }
    }

    /**
     * Sets the field back to null once the last device leaves, so null always means that no device
     * is pending.
     */
    private void removePendingItem(final MediaDevice md) {
        if (this.pendingItems != null) {
            this.pendingItems.remove(md);
            if (this.pendingItems.isEmpty()) {
                this.pendingItems = null;
            }
        }
    }

    public static void setGlobalViewMode(final int globalViewMode) {
        if (globalViewMode != MediaContentFragment.globalViewMode) {
            // The assignment happens inside the argument, so the new mode is both stored and
            // posted. Example: going from 0 to 1 posts 1, and each observing page switches to one
            // column; setting the current value again posts nothing.
            NotificationCenter.getInstance().postNotification("didChangeGlobalContentViewMode", MediaContentFragment.globalViewMode = globalViewMode, null);
        }
    }

    /**
     * Returns null when the data source has no criteria.
     */
    private MediaItemGroup getCurrentGroup() {
        final FilterCriteria criteria = this.dataSource.getCriteria();
        MediaItemGroup group;
        if (criteria != null) {
            group = criteria.getGroup();
        }
        else {
            group = null;
        }
        return group;
    }

    /**
     * Does nothing for pages that do not support multi-select. On entry it creates mediaActions
     * for the current cloud group with all connected devices and shows the selection bar, animated
     * or at once. On exit it hides the bar and drops mediaActions.
     */
    private void updateMultiSelectMode() {
        if (this.supportsMultiSelect()) {
            final boolean animate = this.supportsAnimation();
            if (this.isMultiSelectMode()) {
                // Both masks must allow an action. Example: after a long press the field is -1, so
                // a page mask of 0x9 stays 0x9; after a menu close with count 0x1 it becomes 0x1.
                this.actionController.setAllowedActions(this.getAllowedActionMask() & this.allowedActionMask);
                this.mediaActions = new MediaActionManager(this.getMediaGroup());
                this.mediaActions.setDevices(DeviceManager.getInstance().getConnectedDevicesByType(-1));
                this.updateSelectionTitle();
                if (animate) {
                    this.expandActionController();
                }
                else {
                    this.navigationBar.setVisibility(View.GONE);
                    this.multiSelectBar.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (animate) {
                    this.collapseActionController();
                }
                else {
                    this.navigationBar.setVisibility(View.VISIBLE);
                    this.multiSelectBar.setVisibility(View.GONE);
                }
                this.mediaActions.setDevices(null);
                this.mediaActions = null;
            }
        }
    }

    /**
     * Resets pending counts and enabled actions, but only in multi-select, where mediaActions
     * exists.
     */
    private void closeActionMenu() {
        if (this.mediaActions != null) {
            this.mediaActions.clearPendingCounts();
            this.actionController.clearEnabledActions();
        }
    }

    /**
     * Example: 0 selected shows the "no items" string, 1 shows the singular format with 1, and 3
     * shows the plural format with 3.
     */
    private void updateSelectionTitle() {
        final Resources resources = this.getActivity().getResources();
        final int selectedItemCount = this.selection.size();
        String title;
        if (selectedItemCount == 0) {
            title = resources.getString(R.string.cv_no_items_selected);
        }
        else if (selectedItemCount == 1) {
            title = String.format(resources.getString(R.string.cv_selected_item), new Object[] { 1 });
        }
        else {
            title = String.format(resources.getString(R.string.cv_selected_items), new Object[] { selectedItemCount });
        }
        this.multiSelectTitle.setText(title);
    }

    /**
     * The height is set to 0 and the bar made visible before the 0-to-1 animation starts, so the
     * controller grows from nothing over 270 ms.
     */
    private void expandActionController() {
        final ViewGroup.LayoutParams layoutParams = this.actionController.getLayoutParams();
        layoutParams.height = 0;
        this.multiSelectBar.setVisibility(View.VISIBLE);
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(270L);
        animator.addUpdateListener(new ExpandAnimationListener(this, layoutParams));
        animator.start();
    }

    /**
     * viewMode must be 0 or 1, the only indexes the array has.
     */
    public final float getCellAspectRatio() {
        return this.cellAspectRatios[this.viewMode];
    }

    public final int getListPaddingLeft() {
        return this.listView.getPaddingLeft();
    }

    /**
     * Cell spacing is taken from the list's left padding, the same value getListPaddingLeft
     * returns; createRowLayout uses both.
     */
    public final int getColumnSpacing() {
        return this.listView.getPaddingLeft();
    }

    public int getViewMode() {
        return this.viewMode;
    }

    public BaseMediaFilter getDataSource() {
        return this.dataSource;
    }

    /**
     * Returns the current group only when its device is a CloudDevice; any other group, or no
     * group, gives null.
     */
    public MediaItemGroup getMediaGroup() {
        final MediaItemGroup currentGroup = this.getCurrentGroup();
        if (currentGroup != null) {
            final com.altarel.IMP.device.Device device = currentGroup.getDevice();
            MediaItemGroup mediaItemGroup;
            if (!(device instanceof com.altarel.IMP.device.cloud.CloudDevice)) {
                mediaItemGroup = null;
            }
            else {
                mediaItemGroup = currentGroup;
            }
            return mediaItemGroup;
        }
        return null;
    }

    public Object getCurrentKey() {
        return this.currentKey;
    }

    /**
     * Goes through the per-key cache, so repeated calls for one key return the same
     * FilterCriteria.
     */
    public FilterCriteria getCurrentState() {
        return this.getStateFor(this.currentKey);
    }

    public final boolean isMultiSelectMode() {
        return this.multiSelectMode;
    }

    protected boolean supportsAnimation() {
        return true;
    }

    /**
     * True only on TV in this class. It controls the visible sort label and the search-key
     * receiver (code 5).
     */
    protected boolean hasAlternativeOptions() {
        return this.isTvDevice();
    }

    protected boolean shouldShowAppLogo() {
        return false;
    }

    public final SelectionSet getSelection() {
        return this.selection;
    }

    /**
     * Empty selections are left alone, so onSelectionChanged is not called for them.
     */
    public void clearSelection() {
        if (!this.selection.isEmpty()) {
            this.selection.clear();
            this.closeActionMenu();
            this.onSelectionChanged(this.selection);
        }
    }

    public final void scrollToTop() {
        if (this.listView != null) {
            this.listView.setSelection(0);
        }
    }

    /**
     * Records the first visible row and its top offset in pixels; an empty list gives offset 0.
     * Passing the result to setCurrentKey restores it when the next data arrives.
     */
    public ScrollPosition saveScrollState() {
        final ScrollPosition scrollPosition = new ScrollPosition();
        final int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        final View childAt = this.listView.getChildAt(0);
        int top;
        if (childAt != null) {
            top = childAt.getTop();
        }
        else {
            top = 0;
        }
        scrollPosition.position = firstVisiblePosition;
        scrollPosition.offset = top;
        return scrollPosition;
    }

    /**
     * Posts ScrollToTopRunnable on a new Handler for the calling thread, so it runs after the
     * current message finishes.
     */
    public void postRefresh() {
        final Handler handler = new Handler();
        handler.post(new ScrollToTopRunnable(this));
    }

    public void openHomeMenu() {
        ((Home)this.getActivity()).openMenu();
    }

    public void showHomePage() {
        ((Home)this.getActivity()).showHomePage();
    }

    public void showPageSix() {
        ((Home)this.getActivity()).showPageSix();
    }

    public void showPageFive() {
        ((Home)this.getActivity()).showPageFive();
    }

    public void showPageFiveDelayed() {
        ((Home)this.getActivity()).showPageFiveDelayed();
    }

    /** The web videos page. */
    public void openHomeThree() {
        showPageSix();
    }

    /** The videos page on its all-videos source, once the page is up. */
    public void openHomeFour() {
        // The runnable is posted so that it runs after the work of showPageFive in the current
        // message.
        final Home home = (Home)this.getActivity();
        home.showPageFive();
        new Handler().post(new HomeRefreshRunnable(home));
    }

    /** The videos page on its home network source, once the page is up. */
    public void openHomeFive() {
        final Home home = (Home)this.getActivity();
        home.showPageFive();
        new Handler().post(new HomeResetRunnable(home));
    }

    protected void navigateHomeBack() {
        ((Home)this.getActivity()).runAfterAd((Runnable)null);
    }

    protected void hideHomeNavigation() {
        ((Home)this.getActivity()).requestVideoCapture();
    }

    /**
     * Example: 1080 pixels wide at an xdpi of 420 gives about 2.57. The caller truncates this to
     * 2.
     */
    protected double getScreenWidthInches() {
        final Activity activity = App.getInstance().getActivity();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels / displayMetrics.xdpi;
    }

    /**
     * Grid mode 0 uses cell style 0 and every other mode style 1. Clicks come back to this page as
     * an ItemActionListener.
     */
    protected MediaItemView createMediaCell(final Context context, final int n, final int n2) {
        int cellStyle = 1;
        if (this.viewMode == 0) {
            cellStyle = 0;
        }
        final MediaItemView mediaItemView = new MediaItemView(context, cellStyle);
        mediaItemView.setClickable(true);
        mediaItemView.setOnClickHandler(this);
        return mediaItemView;
    }

    /**
     * Row n shows items from index n2 onward, one per column. A new row gets columnCount cells,
     * while a recycled row is rebound as it stands. restoreScrollState resets the adapter, so rows
     * from an old column count are not recycled into it.
     */
    public View buildRow(final int n, int n2, View layout) {
        final List<MediaLibraryItem> displayedItems = this.getDisplayedItems();
        final int size = displayedItems.size();
        if (layout == null) {
            final Activity activity = this.getActivity();
            layout = this.createRowLayout(activity, n);
            // MATCH_PARENT width, WRAP_CONTENT height and view type 0, matching getItemViewType.
            layout.setLayoutParams(new AbsListView.LayoutParams(-1, -2, 0));
            for (int i = 0; i < this.columnCount; ++i) {
                ((ViewGroup)layout).addView(this.createMediaCell(activity, n, i));
            }
        }
        for (int j = 0; j < this.columnCount; ++j) {
            final MediaItemView mediaItemView = (MediaItemView)((ViewGroup)layout).getChildAt(j);
            // Example: 7 items in 3 columns, row 2 starts at index 6, so cell 0 shows item 6 and
            // cells 1 and 2 have no item.
            if (n2 < size) {
                final MediaLibraryItem mediaLibraryItem = displayedItems.get(n2);
                this.bindCell(mediaItemView, mediaLibraryItem, n, j);
                mediaItemView.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the empty cells' space, so the last row's cells
                // have the same width as the rows above.
                mediaItemView.setVisibility(View.INVISIBLE);
            }
            ++n2;
        }
        return layout;
    }

    @Override
    public View createContentView(final LayoutInflater layoutInflater, final Context context, final Bundle bundle) {
        this.rootView = layoutInflater.inflate(this.getLayoutId(), (ViewGroup)null);
        final Resources resources = this.getResources();
        final int headerLayoutId = this.getHeaderLayoutId();
        if (headerLayoutId != -1) {
            // The header is inflated into the subheader frame, which is shown only when a header
            // layout id is given.
            layoutInflater.inflate(headerLayoutId, (ViewGroup)(this.subheaderFrame = (ViewGroup)this.rootView.findViewById(R.id.subheader_frame)));
            this.subheaderFrame.setVisibility(View.VISIBLE);
        }
        this.searchViewWidth = (int)resources.getDimension(R.dimen.search_view_width);
        this.navigationSubframe = (ViewGroup)this.rootView.findViewById(R.id.navigation_subframe);
        this.actionControllerHeight = resources.getDimension(R.dimen.action_controller_height);
        // The key has to be set before the data source, because getCurrentState resolves the
        // criteria through currentKey.
        this.currentKey = this.getDefaultKey();
        (this.dataSource = this.createDataSource()).addListener(this);
        this.dataSource.setCriteria(this.getCurrentState());
        this.settingsButton = (ImageButton)this.rootView.findViewById(R.id.setting_menu_list);
        if (this.settingsButton != null) {
            if (this.isTvDevice()) {
                this.settingsButton.setImageResource(R.drawable.icon_action_bar_tv);
            }
            this.settingsButton.setOnClickListener(this);
            this.settingsButton.setFocusable(false);
        }
        final BadgeView badgeView = (BadgeView)this.rootView.findViewById(R.id.settings_sharing_badge);
        if (badgeView != null) {
            badgeView.setBadgeController(LibraryCountMonitor.getInstance());
        }
        if (this.hasAlternativeOptions()) {
            final TextView textView = (TextView)this.rootView.findViewById(R.id.alternative_options);
            textView.setVisibility(View.VISIBLE);
            this.setSortLabel(textView);
        }
        this.headerOptionsButton = (ImageButton)this.rootView.findViewById(R.id.header_options);
        if (this.headerOptionsButton != null) {
            this.headerOptionsButton.setOnClickListener(this);
            if (this.isTvDevice()) {
                this.headerOptionsButton.setVisibility(View.GONE);
            }
        }
        this.searchView = (SearchView)this.rootView.findViewById(R.id.search_button);
        // The search field is also the target of the search key, even when it is hidden on TV.
        this.focusTarget = this.searchView;
        if (this.searchView != null) {
            this.searchView.setOnSearchClickListener(this);
            // canShowSearch is true, so only a TV hides the search field.
            if (!this.canShowSearch() || this.isTvDevice()) {
                this.searchView.setVisibility(View.GONE);
            }
        }
        this.chromecastButton = (ChromeDevicePickerButton)this.rootView.findViewById(R.id.chromecast_button);
        this.listView = (ListView)this.rootView.findViewById(R.id.list_view);
        this.listView.setDividerHeight(0);
        this.listView.setRecyclerListener(this);
        this.listView.setAdapter(this);
        this.listView.setItemsCanFocus(true);
        // The overlay fields are found only for pages with an overlay; updateContentOverlay and
        // onClick use them on that same condition.
        if (this.hasOverlay()) {
            this.contentOverlay = (ViewGroup)this.rootView.findViewById(R.id.content_overlay);
            this.contentOverlayImage = (ImageView)this.rootView.findViewById(R.id.content_overlay_image);
            this.contentOverlayTitle = (TextView)this.rootView.findViewById(R.id.content_overlay_title);
            this.contentOverlayMessage = (TextView)this.rootView.findViewById(R.id.content_overlay_message);
            this.contentOverlayButton = (Button)this.rootView.findViewById(R.id.content_overlay_button);
            // On TV the image, title and message get equal vertical margins from dimens.
            if (this.isTvDevice()) {
                final int n = (int)resources.getDimension(R.dimen.mcv_tv_no_content_overlay_vertical_margin);
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.contentOverlayImage.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, n, layoutParams.rightMargin, n);
                this.contentOverlayImage.setLayoutParams(layoutParams);
                final LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)this.contentOverlayTitle.getLayoutParams();
                layoutParams2.setMargins(layoutParams2.leftMargin, n, layoutParams2.rightMargin, n);
                this.contentOverlayTitle.setLayoutParams(layoutParams2);
                final LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams)this.contentOverlayMessage.getLayoutParams();
                layoutParams3.setMargins(layoutParams3.leftMargin, n, layoutParams3.rightMargin, n);
                this.contentOverlayMessage.setLayoutParams(layoutParams3);
            }
            this.contentOverlayButton.setClickable(true);
            this.contentOverlayButton.setOnClickListener(this);
        }
        // Pages without a progress view leave the field null, and showProgress then does nothing.
        if ((this.progressBar = (FadingProgressBar)this.rootView.findViewById(R.id.progress_view)) != null) {
            this.progressBar.setShowAnimationDuration(500L);
            this.progressBar.setHideAnimationDuration(330L);
        }
        // The multi-select views are looked up only when multi-select is supported;
        // updateMultiSelectMode checks the same condition before using them.
        if (this.supportsMultiSelect()) {
            this.navigationBar = (ViewGroup)this.rootView.findViewById(R.id.navigation_bar);
            this.multiSelectBar = (ViewGroup)this.rootView.findViewById(R.id.multi_select_bar);
            this.actionController = (OverflowActionController)this.rootView.findViewById(R.id.action_controller);
            this.multiSelectTitle = (TextView)this.rootView.findViewById(R.id.multi_select_title);
            this.multiSelectCloseButton = (ImageButton)this.rootView.findViewById(R.id.multi_select_close);
            this.multiSelectCloseButton.setOnClickListener(this);
            this.actionController.setDelegate(this);
        }
        if (this.shouldShowAppLogo()) {
            final View appLogo = this.rootView.findViewById(R.id.app_logo);
            if (appLogo != null) {
                appLogo.setVisibility(View.VISIBLE);
            }
        }
        // Runs last so that the current criteria, and with them the device type, are already set.
        this.loadPendingItems();
        return this.rootView;
    }

    /**
     * getCount equals getRowCount, so every row the adapter asks for has n below rowCount and gets
     * the bottom padding. Spacing and the aspect ratio follow the current view mode.
     */
    protected ViewGroup createRowLayout(final Context context, final int n) {
        final TileLayout tileLayout = new TileLayout(context);
        final int rowCount = this.getRowCount();
        tileLayout.setColumnSpacing(this.getColumnSpacing());
        if (n < rowCount) {
            tileLayout.setPadding(0, 0, 0, this.getListPaddingLeft());
        }
        tileLayout.setCellAspectRatio(this.cellAspectRatios[this.viewMode]);
        return tileLayout;
    }

    /**
     * The key must be an Integer. It becomes the device type of a fresh FilterCriteria with
     * nothing else set.
     */
    protected FilterCriteria createStateForKey(final Object o) {
        final FilterCriteria criteria = new FilterCriteria();
        criteria.setDeviceType((int)o);
        return criteria;
    }

    /**
     * Hook called after a key change, on becoming visible and after a menu closes unexpanded; it
     * does nothing here.
     */
    protected void createState(final FilterCriteria criteria) {}

    @Override
    public void onItemSelected(final MenuPresenter menuPresenter, final MenuItem menuItem, final int n) {
        final MediaActionManager popupActions = this.popupActions;
        this.popupActions = null;
        if (this.isTvDevice()) {
            KeyEventDispatcher.removeReceiver(this, 0);
            if (n == 2) {
                this.openHomeMenu();
            }
        }
        if (menuItem != null) {
            if (!this.onPopupActionSelected(popupActions, menuItem)) {
                popupActions.handleMenuItem(menuItem);
            }
            if (menuItem.getId() == 4) {
                MediaAnalytics.getInstance().setTriggerSource(3);
            }
            if (menuItem.getId() == 32) {
                MediaAnalytics.getInstance().setTriggerSource(4);
            }
        }
    }

    /**
     * Shareable items ignore clicks. In multi-select a click toggles the item and rebinds cells;
     * otherwise n picks the action, where 0 plays, 1 opens the popup and 3 deletes, and any other
     * n does nothing.
     */
    protected void onCellClicked(final MediaItemView mediaItemView, final int n) {
        final MediaLibraryItem mediaEntity = mediaItemView.getMediaEntity();
        if (mediaEntity.isShareable()) {
            return;
        }
        if (this.multiSelectMode) {
            if (this.selection.contains(mediaEntity)) {
                this.deselectMediaItem(mediaEntity);
            }
            else {
                this.selectMediaItem(mediaEntity);
            }
            this.resetScrollToTop();
        }
        else {
            switch (n) {
                case 0: {
                    // Action 0 expects a MediaItem, not a group.
                    final MediaItem mediaItem = (MediaItem)mediaEntity;
                    final double duration = mediaItem.getPlaybackDuration();
                    final double position = mediaItem.getLastPlayedPosition();
                    MediaAnalytics.getInstance().setTriggerSource(7);
                    // long items that were stopped part way are flagged for resuming
                    MediaItemManager.getInstance().playItem(mediaEntity, duration > 0.0 && position > 0.0 && position > 2.0 && position < 0.949999988079071 * duration && duration > 600.0);
                    break;
                }
                case 1: {
                    MediaAnalytics.getInstance().setTriggerSource(8);
                    this.showPopupActions(mediaEntity, mediaItemView);
                    break;
                }

                case 3: {
                    this.deleteMediaItem(mediaEntity);
                    break;
                }
            }
        }
    }

    /**
     * Shareable items are disabled and not selectable in multi-select. Other items show a
     * selection check only in multi-select, set from the selection set.
     */
    protected void bindCell(final MediaItemView mediaItemView, final MediaLibraryItem mediaEntity, final int n, final int n2) {
        final FilterCriteria state = this.getCurrentState();
        final boolean shareable = mediaEntity.isShareable();
        mediaItemView.setDevice(state.getDevice());
        mediaItemView.setDeviceTypeMask(state.getDeviceType());
        mediaItemView.setMediaEntity(mediaEntity);
        if (shareable && this.multiSelectMode) {
            mediaItemView.setEnabled(false);
        }
        else {
            mediaItemView.setEnabled(true);
        }
        if (this.multiSelectMode && !shareable) {
            mediaItemView.setSelectable(true);
            mediaItemView.setSelected(this.selection.contains(mediaEntity));
        }
        else {
            mediaItemView.setSelectable(false);
        }
    }

    @Override
    public void onMenuChanged(final ActionMenu actionMenu, final boolean expanded, final int n) {
        this.sortMenu = null;
        if (this.sortLabel != null) {
            this.sortLabel.setSelected(false);
            this.onSortChanged(n);
        }
        this.overflowMenu = null;
        if (this.headerOptionsButton != null) {
            this.headerOptionsButton.setSelected(false);
        }
        if (!expanded) {
            this.refreshSelectionState();
            final FilterCriteria filter = actionMenu.getFilter();
            if (this.isTvDevice() && this.sortLabel != null) {
                this.updateSortLabel(filter);
            }
            this.createState(filter);
            setGlobalViewMode(actionMenu.getViewMode());
            // This one count value adds to a collection and leaves the action mask and selection
            // unchanged. Any other count becomes the mask and clears the selection.
            if (actionMenu.getCount() == 8388608) {
                new MediaActionManager(this.getMediaGroup()).addToCollectionById(8388608);
            }
            else {
                this.allowedActionMask = actionMenu.getCount();
                this.clearSelection();
                this.onSortChanged(actionMenu.getFlags());
            }
        }
    }

    /**
     * Example: a tablet 7 inches wide, in landscape and not extra-large, gives min(7, 4) = 4
     * columns. A phone 2.5 inches wide in portrait gives max(2, min(2, 3)) = 2. columnCount
     * follows only in grid mode; the list stays at 1.
     */
    protected void updateLayoutForConfiguration(final Configuration configuration) {
        final int n = (int)this.getScreenWidthInches();
        if (this.isTvDevice()) {
            this.maxColumns = 5;
        }
        else {
            int n2;
            // The 0x4 bit of screenLayout is set for the extra-large size class.
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if ((0x4 & configuration.screenLayout) != 0x0) {
                    n2 = 5;
                }
                else {
                    n2 = 4;
                }
            }
            else {
                n2 = 3;
            }
            this.maxColumns = Math.max(2, Math.min(n, n2));
        }
        if (this.viewMode == 0) {
            this.columnCount = this.maxColumns;
        }
        // Example: a width of 7 gives a list ratio of 4 / 21, about 0.19. Widths below 2 are
        // treated as 2, so the ratio is never more than 0.25.
        this.cellAspectRatios = new float[] { 1.0f, 4.0f / (Math.max(n, 2) + 14) };
    }

    @Override
    public void onItemSelected(final View view, final int n) {
        this.onCellClicked((MediaItemView)view, n);
    }

    /**
     * Turns a TextView into the sort button: it gets a popup background, focus and click handling,
     * and shows the current sort.
     */
    protected void setSortLabel(final TextView sortLabel) {
        if ((this.sortLabel = sortLabel) != null) {
            this.sortLabel.setBackgroundResource(R.drawable.bkg_popup_menu_button);
            this.sortLabel.setFocusable(true);
            this.sortLabel.setOnClickListener(this);
            this.updateSortLabel(this.getCurrentState());
        }
    }

    @Override
    public void onDataSourceAttached(final BaseMediaFilter mediaFilter) {
        this.dataChanged = true;
        this.showProgress(false);
        this.refreshAfterDataChange();
    }

    @Override
    public void onDataChanged(final BaseMediaFilter mediaFilter, final List<MediaLibraryItem> list) {
        this.restoreScrollState(this.scrollPosition);
        this.scrollPosition = null;
        this.refreshIfNotEmpty();
    }

    protected void onSelectionChanged(final SelectionSet selectionSet) {
    }

    /**
     * With no saved position, the first visible row and its top offset are kept, so the list stays
     * where it is.
     */
    protected void restoreScrollState(final ScrollPosition scrollPosition) {
        if (this.listView != null) {
            this.recycleCells();
            int firstVisiblePosition;
            int offset;
            if (scrollPosition != null) {
                firstVisiblePosition = scrollPosition.position;
                offset = scrollPosition.offset;
            }
            else {
                firstVisiblePosition = this.listView.getFirstVisiblePosition();
                final View childAt = this.listView.getChildAt(0);
                if (childAt != null) {
                    offset = childAt.getTop();
                }
                else {
                    offset = 0;
                }
            }
            // Setting the adapter again makes the ListView drop its recycled rows. buildRow
            // therefore builds fresh rows for the current column count, view mode and selection
            // state.
            this.listView.setAdapter((ListAdapter)null);
            this.listView.setAdapter(this);
            this.listView.setSelectionFromTop(firstVisiblePosition, offset);
            this.postRefresh();
        }
    }

    @Override
    public void onActionSelected(final OverflowActionController overflowActionController, final MenuItem menuItem) {
        if (this.mediaActions != null) {
            this.mediaActions.setSelection(this.selection, null);
            this.mediaActions.dispatchAction(menuItem.getId(), menuItem.getTag());
            this.setMultiSelectMode(!this.isMultiSelectMode());
            this.clearSelection();
        }
    }

    /**
     * The criteria must be pushed to the data source before the reload in refreshSelectionState,
     * so the reload fetches the new key's items.
     */
    public void setCurrentKey(final Object currentKey, final ScrollPosition scrollPosition) {
        this.currentKey = currentKey;
        this.scrollPosition = scrollPosition;
        this.dataSource.setCriteria(this.getCurrentState());
        this.refreshSelectionState();
        this.onKeyChanged(this.currentKey);
        this.createState(this.dataSource.getCriteria());
    }

    /**
     * All delayed actions share one Handler, so handleKeyDown can cancel them together.
     */
    protected void postDelayedAction(final Runnable runnable) {
        if (this.delayHandler == null) {
            this.delayHandler = new Handler();
        }
        this.delayHandler.postDelayed(runnable, 250L);
    }

    @Override
    public void onNotification(final String s, final Object o, final Object o2) {
        if (s == "didChangeGlobalContentViewMode") {
            this.setViewMode(getGlobalViewMode());
        }
        else if (s == "app.screen_orientation_changed") {
            this.onOrientationChanged((Configuration)o);
        }
        else if (s != "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE" && s != "dev.state.change") {
            // The dialog-hide observer is added here and removed in onDialogWillHide once no
            // dialog remains on top, or in onDestroy.
            if (s == "notificationShowInstructionView") {
                NotificationCenter.getInstance().addObserver(this, "dialog.will.hide");
            }
            else if (s == "dialog.will.hide") {
                if (!(o2 instanceof ChromecastInstructionsFragment)) {
                    this.onDialogWillHide();
                }
            }
            else {
                super.onNotification(s, o, o2);
            }
        }
        else {
            // runOnUiThread drops the work when the page has no activity.
            this.runOnUiThread(new StateChangeRunnable(this, s, o, o2));
        }
    }

    /**
     * Feeds a device into the data source when it reaches state 3 or the reported code is 3. If it
     * matches the current device type, the overlay is refreshed, and progress is shown while it is
     * loading into an empty list. A device not at state 3 stops being pending.
     */
    protected void onMediaDownloadUpdate(final MediaDevice mediaDevice, final int n) {
        final int state = mediaDevice.getState2();
        // The two tests reduce to state == 3 or n == 3. Example: state 2 with n 3 passes, while
        // state 2 with n 1 does not.
        final boolean b = state == 3 || (state != 3 && n == 3);
        if (b && this.isLoadingAllowed()) {
            this.onDataSourceDetached(this.dataSource);
            this.dataSource.addDevice(mediaDevice);
        }
        if (mediaDevice.getType() == this.getCurrentState().getDeviceType()) {
            if (mediaDevice.getState2() == 3 && this.getDisplayedItems().size() == 0) {
                this.addPendingItem(mediaDevice);
                this.showProgress(true);
            }
            this.updateContentOverlay();
        }
        if (mediaDevice.getState2() != 3) {
            this.removePendingItem(mediaDevice);
        }
    }

    /**
     * Opens only when no popup is already open. The selection holds just this item.
     */
    protected void showPopupActions(final MediaLibraryItem mediaLibraryItem, final View view) {
        final SelectionSet selection = new SelectionSet(mediaLibraryItem);
        if (this.popupActions == null) {
            this.popupActions = new MediaActionManager(this, this.getMediaGroup(), selection, null);
            if (this.isTvDevice()) {
                KeyEventDispatcher.addReceiver(this, 0);
                this.popupActions.setMenuStyle(2);
            }
            this.popupActions.setDevices(DeviceManager.getInstance().getConnectedDevicesByType(-1));
            // A fresh criteria for the default key is used, not the current or cached one, so the
            // popup always gets the default key's device type.
            final int deviceType = this.createStateForKey(this.getDefaultKey()).getDeviceType();
            this.popupActions.showMenu(view, deviceType, this);
        }
    }

    @Override
    public boolean onKeyPressed(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = false;
        // Off TV the menu key toggles the overflow menu. On TV, onKeyReleased forwards it to the
        // dispatcher instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && !this.isTvDevice()) {
            if (!this.isOverflowMenuOpen()) {
                this.openOverflowMenu();
            }
            else {
                this.closeOverflowMenu();
            }
            handled = true;
        }
        return handled;
    }

    public boolean onPopupActionSelected(final MediaActionManager mediaActionManager, final MenuItem menuItem) {
        return false;
    }

    /**
     * Clears the items and asks the data source to load again. Pages that disallow loading only
     * hide the progress bar.
     */
    protected void refreshSelectionState() {
        if (this.isLoadingAllowed()) {
            this.dataChanged = false;
            this.onDataSourceDetached(this.dataSource);
            this.dataSource.clearItems();
            this.dataSource.refresh();
        }
        else {
            this.showProgress(false);
        }
    }

    protected List<MediaLibraryItem> getDisplayedItems() {
        return this.dataSource.getItems();
    }

    protected void resetScrollToTop() {
        this.restoreScrollState(null);
    }

    /**
     * Refreshes thumbnails of direct ListView children that are MediaItemView.
     */
    protected void recycleCells() {
        if (this.listView != null) {
            for (int childCount = this.listView.getChildCount(), i = 0; i < childCount; ++i) {
                final View child = this.listView.getChildAt(i);
                if (child instanceof MediaItemView) {
                    ((MediaItemView)child).refreshThumbnails();
                }
            }
        }
    }

    /**
     * Shows the overflow menu anchored to the options button, unless one is already open.
     */
    protected void openOverflowMenu() {
        MediaAnalytics.getInstance().setTriggerSource(11);
        if (this.overflowMenu == null) {
            this.overflowMenu = this.createOverflowMenu();
            this.overflowMenu.show((View)this.headerOptionsButton);
            this.headerOptionsButton.setSelected(true);
        }
    }

    protected void closeOverflowMenu() {
        if (this.overflowMenu != null) {
            this.headerOptionsButton.setSelected(false);
            this.overflowMenu.dismiss();
            this.overflowMenu = null;
        }
    }

    /**
     * A menu that is still referenced but no longer showing counts as closed.
     */
    protected boolean isOverflowMenuOpen() {
        return this.overflowMenu != null && this.overflowMenu.isShowing();
    }

    /**
     * Needs a sort label to anchor to. The label keeps focus while the menu is open so that the
     * key handling can close it.
     */
    protected void openSortMenu() {
        MediaAnalytics.getInstance().setTriggerSource(11);
        if (this.sortMenu == null && this.sortLabel != null) {
            this.sortMenu = this.createSortMenu();
            this.sortMenu.show(this.sortLabel);
            this.sortLabel.setSelected(true);
            this.sortLabel.requestFocus();
        }
    }

    protected void closeSortMenu() {
        if (this.sortMenu != null && this.sortLabel != null) {
            this.sortLabel.setSelected(false);
            this.sortMenu.dismiss();
            this.sortMenu = null;
        }
    }

    protected boolean isSortMenuOpen() {
        return this.sortMenu != null && this.sortMenu.isShowing();
    }

    /**
     * Carries the current criteria and view mode. onMenuChanged reads them back when the menu
     * closes.
     */
    protected ActionMenu createSortMenu() {
        final ActionMenu actionMenu = new ActionMenu();
        actionMenu.setListener(this);
        actionMenu.setFilter(this.dataSource.getCriteria());
        actionMenu.setViewMode(this.getViewMode());
        actionMenu.setOffset(2);
        actionMenu.setFlags(4096);
        return actionMenu;
    }

    protected int getHeaderLayoutId() {
        return -1;
    }

    /**
     * Queues at most one refresh, 500 ms out. A pending refresh keeps refreshHandler set until
     * cancelRefresh.
     */
    public void scheduleRefresh() {
        if (this.refreshHandler == null) {
            this.refreshHandler = new Handler();
            this.refreshHandler.postDelayed(new DelayedRefreshRunnable(this), 500L);
        }
    }

    /**
     * Drops the pending refresh and any other message on that handler, so scheduleRefresh can
     * queue again.
     */
    public void cancelRefresh() {
        if (this.refreshHandler != null) {
            this.refreshHandler.removeCallbacksAndMessages((Object)null);
            this.refreshHandler = null;
        }
    }

    /**
     * An empty list leaves the progress bar running until showProgress(false) is called or its
     * timeout runs.
     */
    protected void refreshIfNotEmpty() {
        if (this.getDisplayedItems().size() > 0) {
            this.showProgress(false);
        }
    }

    protected void refreshAfterDataChange() {
        this.updateContentOverlay();
    }

    /**
     * Drops the loaded items and marks every connected device of the current type as pending
     * again.
     */
    protected void reloadAfterChange() {
        this.dataSource.clearItems();
        this.loadPendingItems();
    }

    public final boolean isSearchActive() {
        return this.searchController != null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Called on each key down, so a focus request from a previous key up cannot fire late.
     */
    protected void cancelDelayedActions() {
        if (this.delayHandler != null) {
            this.delayHandler.removeCallbacksAndMessages((Object)null);
        }
        this.delayHandler = null;
    }

    protected void onSortChanged(final int n) {
    }

    /**
     * Sets the mask to all bits before entering multi-select, so only the page's own mask limits
     * the actions. TV pages and pages with a zero mask never enter. A shareable item starts
     * multi-select without being selected.
     */
    protected void onCellCheckLongPress(final MediaItemView mediaItemView, final int n) {
        this.allowedActionMask = -1;
        if (!this.isTvDevice() && this.getAllowedActionMask() != 0) {
            this.setMultiSelectMode(true);
            if (!mediaItemView.getMediaEntity().isShareable()) {
                this.selectMediaItem(mediaItemView.getMediaEntity());
            }
            MediaAnalytics.getInstance().setTriggerSource(2);
        }
    }

    /**
     * Only tablets recompute columns on rotation. The rebind then applies the new count.
     */
    protected void onOrientationChanged(final Configuration configuration) {
        if (DeviceType.getInstance().isTablet()) {
            this.updateLayoutForConfiguration(configuration);
            this.resetScrollToTop();
        }
    }

    @Override
    public void onItemLongPressed(final View view, final int n) {
        this.onCellCheckLongPress((MediaItemView)view, n);
    }

    protected void onDataSourceDetached(final BaseMediaFilter mediaFilter) {
    }

    @Override
    public void onDataRemoved(final BaseMediaFilter mediaFilter, final List<MediaLibraryItem> list) {
    }

    public void setCurrentKey(final Object currentKey) {
        this.setCurrentKey(currentKey, null);
    }

    /**
     * The field must change before updateMultiSelectMode, which reads it. The rebind afterwards
     * redraws cells with or without selection checks.
     */
    public final void setMultiSelectMode(final boolean multiSelectMode) {
        if (this.multiSelectMode != multiSelectMode) {
            this.multiSelectMode = multiSelectMode;
            this.updateMultiSelectMode();
            this.onMultiSelectChanged(multiSelectMode);
            this.resetScrollToTop();
        }
    }

    @Override
    public boolean onKeyReleased(final int keyCode, final KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_MENU && this.isTvDevice()) {
            KeyEventDispatcher.dispatchKeyEvent(keyEvent);
        }
        return false;
    }

    @Override
    protected void onVisible() {
        this.scheduleRefresh();
        this.onKeyChanged(this.currentKey);
        this.createState(this.dataSource.getCriteria());
        this.refreshIfNotEmpty();
        this.refreshSelectionState();
        final BaseDialog parentDialog = this.getParentDialog();
        final boolean enabled = parentDialog == null || parentDialog.isVisible();
        if (enabled && this.hasAlternativeOptions()) {
            KeyEventDispatcher.addReceiver(this, 5);
        }
    }

    /**
     * Creates and caches the criteria on first request. A null result is not cached, so it is
     * requested again each time.
     */
    public FilterCriteria getStateFor(final Object key) {
        FilterCriteria criteria = this.stateCache.get(key);
        if (criteria == null) {
            criteria = this.createStateForKey(key);
            if (criteria != null) {
                this.stateCache.put(key, criteria);
            }
        }
        return criteria;
    }

    /**
     * Builds the overlay parts for codes 1 to 4; code 4 has only an image and title, and only code
     * 2 has an action. Any other code, such as 0, returns an empty map, which updateContentOverlay
     * treats as no overlay.
     */
    protected Map<String, Object> buildOverlayContent(final int n) {
        final Resources resources = this.getActivity().getResources();
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(8);
        final int deviceType = this.getCurrentState().getDeviceType();
        Bitmap bitmap = null;
        Runnable runnable = null;
        String title = null;
        String message = null;
        String actionText = null;
        if (n == 2) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_status_cloud);
            title = resources.getString(R.string.cv_co_signedout_title_cloud);
            actionText = resources.getString(R.string.sign_in);
            runnable = new SignInAction(this);
        }
        else if (n == 1) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_status_connection);
            title = String.format(resources.getString(R.string.cv_co_disconnected_title), LibraryUtils.getSourceName(deviceType, this.getCurrentState().getSourceId()));
            message = resources.getString(R.string.cv_co_disconnected_message);
        }
        else if (n == 4) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_status_filter);
            title = resources.getString(R.string.cv_co_nocontentwithfilter_title);
        }
        else if (n == 3) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_status_connection);
            title = String.format(resources.getString(R.string.cv_co_nodevices_title), LibraryUtils.getSourceName(deviceType, this.getCurrentState().getSourceId()));
            message = resources.getString(R.string.cv_co_nodevices_message);
        }
        if (bitmap != null || title != null || message != null || actionText != null) {
            if (bitmap != null) {
                hashMap.put("IndicatorImage", bitmap);
            }
            if (title != null) {
                hashMap.put("Title", title);
            }
            if (message != null) {
                hashMap.put("Message", message);
            }
            if (actionText != null) {
                hashMap.put("ActionText", actionText);
            }
            if (runnable != null) {
                hashMap.put("ActionRunnable", runnable);
            }
        }
        return hashMap;
    }

    /**
     * Null items are ignored. applySelectionChange updates the action bar only in multi-select.
     */
    public void selectMediaItem(final MediaLibraryItem mediaLibraryItem) {
        if (mediaLibraryItem != null) {
            this.selection.add(mediaLibraryItem);
            this.applySelectionChange(mediaLibraryItem, true);
            this.onSelectionChanged(this.selection);
        }
    }

    protected void onMultiSelectChanged(final boolean b) {
    }

    protected void onKeyChanged(final Object o) {
        this.updateContentOverlay();
    }

    public void deselectMediaItem(final MediaLibraryItem mediaLibraryItem) {
        if (mediaLibraryItem != null) {
            this.selection.remove(mediaLibraryItem);
            this.applySelectionChange(mediaLibraryItem, false);
            this.onSelectionChanged(this.selection);
        }
    }

    /**
     * Showing progress also posts a timeout after getRefreshDelay, 2000 ms here. Hiding it cancels
     * the pending refresh and clears the pending devices.
     */
    protected void showProgress(final boolean b) {
        if (this.progressBar != null) {
            if (b) {
                this.progressBar.show();
                this.progressBar.postDelayed(new ProgressTimeoutRunnable(this), this.getRefreshDelay());
            }
            else {
                this.cancelRefresh();
                this.progressBar.hide();
                this.clearPendingItems();
            }
        }
    }

    @Override
    public boolean handleKeyUp(final int n) {
        boolean b = false;
        if (n == 5 && !this.isSortMenuOpen()) {
            this.postDelayedAction(new FocusRunnable(this));
            b = true;
        }
        return b;
    }

    /**
     * An argument that is not a MediaLibraryChangeEvent reaches applyChange as null.
     */
    protected void deleteMediaItemSafe(final Object o) {
        MediaLibraryChangeEvent changeEvent = null;
        if (o instanceof MediaLibraryChangeEvent) {
            changeEvent = (MediaLibraryChangeEvent)o;
        }
        if (this.isLoadingAllowed()) {
            this.onDataSourceDetached(this.dataSource);
            this.dataSource.applyChange(changeEvent);
        }
    }

    /**
     * Single items cancel their own transfers. For a group, the transfers recorded under its title
     * are cancelled and the record is removed. Both cancel with reason 1.
     */
    protected void deleteMediaItem(final MediaLibraryItem mediaLibraryItem) {
        if (mediaLibraryItem instanceof MediaItem) {
            final MediaItem mediaItem = (MediaItem)mediaLibraryItem;
            for (final TransferTask transfer : TransferManager.getInstance().getTransfersForMedia(mediaItem)) {
                transfer.cancelWithReason(1);
            }
        }
        else {
            final String title = ((MediaItemGroup)mediaLibraryItem).getTitle();
            for (final TransferTask transfer : TransferNotifier.getInstance().getCollectionItems(title)) {
                transfer.cancelWithReason(1);
            }
            TransferNotifier.getInstance().removeCollectionRecord(title);
        }
    }

    protected boolean supportsMultiSelect() {
        return true;
    }

    @Override
    public boolean handleKeyDown(final int n) {
        this.cancelDelayedActions();
        boolean b = true;
        if (n == 0 && this.popupActions != null) {
            this.popupActions.dismissMenu();
        }
        else if (n == 5 && this.isSortMenuOpen()) {
            this.closeSortMenu();
        }
        else {
            b = false;
        }
        return b;
    }

    protected boolean hasOverlay() {
        return true;
    }

    @Override
    public boolean handleKeyShortcut(final int n) {
        boolean b = true;
        if (n == 0) {
            b = false;
        }
        return b;
    }

    protected int getLayoutId() {
        return R.layout.media_content_view;
    }

    /**
     * Mode 1 gives one column and any other mode maxColumns. Setting the current mode again does
     * nothing.
     */
    public void setViewMode(final int viewMode) {
        if (viewMode != this.viewMode) {
            this.viewMode = viewMode;
            int columns;
            // view mode 1 is a single-column list
            if (viewMode == 1) {
                columns = 1;
            }
            else {
                columns = this.maxColumns;
            }
            this.columnCount = columns;
            this.resetScrollToTop();
        }
    }

    @Override
    public int getCount() {
        final int size = this.dataSource.getItems().size();
        int n = size / this.columnCount;
        if (this.columnCount * n < size) {
            n++;
        }
        return n;
    }

    @Override
    public Object getItem(final int n) {
        return null;
    }

    @Override
    public long getItemId(final int n) {
        return n;
    }

    @Override
    public int getItemViewType(final int n) {
        return 0;
    }

    @Override
    public final View getView(final int n, final View view, final ViewGroup viewGroup) {
        return this.buildRow(n, this.columnCount * n, view);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    protected int getAllowedActionMask() {
        return 0;
    }

    /**
     * Limits the data source to the web category ids with the value 1024.
     */
    protected BaseMediaFilter createDataSource() {
        final BaseMediaFilter mediaFilter = new BaseMediaFilter();
        mediaFilter.restrictTo(LibraryUtils.webCategoryIds, 1024);
        return mediaFilter;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The Integer 3, which createStateForKey uses as the device type.
     */
    protected Object getDefaultKey() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    @Override
    public boolean isEnabled(final int n) {
        return true;
    }

    protected boolean isLoadingAllowed() {
        return true;
    }

    /**
     * Starts from the menu's default flags. An empty list adds bit 0x10; otherwise each test below
     * clears one flag bit the page's mask or sign-in state does not support.
     */
    protected ActionMenu createOverflowMenu() {
        final ActionMenu actionMenu = new ActionMenu();
        int n = actionMenu.getFlags();
        final boolean cloudSignedIn = LibraryUtils.isCloudSignedIn();
        final boolean accountEnabled = LibraryUtils.isAccountEnabled();
        actionMenu.setListener(this);
        actionMenu.setFilter(this.dataSource.getCriteria());
        actionMenu.setViewMode(this.getViewMode());
        if (this.getDisplayedItems().isEmpty()) {
            n |= 0x10;
        }
        else {
            // drop the menu entries the current content cannot support
            final FilterCriteria state = this.getCurrentState();
            final boolean emptyGroup = state.getKind() == 1 && state.getGroup() != null && state.getGroup().getItems().isEmpty();
            final int allowedActions = this.getAllowedActionMask();
            // The masks clear bits 0x80, 0x100, 0x200, 0x800, 0x400 and 0x2000 in turn. Example:
            // mask 0x1 while signed in to the cloud clears 0x80, keeps 0x100, then clears 0x200,
            // 0x800, 0x400 and 0x2000.
            if (emptyGroup || ((allowedActions & 0xE00) == 0x0 && (allowedActions & 0x8) == 0x0 && (allowedActions & 0x1000000) == 0x0)) {
                n &= 0xFFFFFF7F;
            }
            if (emptyGroup || (allowedActions & 0x1) == 0x0 || (!cloudSignedIn && !accountEnabled)) {
                n &= 0xFFFFFEFF;
            }
            if ((allowedActions & 0x200000) == 0x0 || !cloudSignedIn) {
                n &= 0xFFFFFDFF;
            }
            if ((allowedActions & 0x20000) == 0x0 || !cloudSignedIn) {
                n &= 0xFFFFF7FF;
            }
            if ((allowedActions & 0x80) == 0x0) {
                n &= 0xFFFFFBFF;
            }
            if ((allowedActions & 0x4000) == 0x0) {
                n &= 0xFFFFDFFF;
            }
        }
        actionMenu.setFlags(n);
        return actionMenu;
    }

    @Override
    protected void onHidden() {
        this.cancelRefresh();
        if (this.hasAlternativeOptions()) {
            KeyEventDispatcher.removeReceiver(this, 5);
        }
        this.recycleCells();
    }

    @Override
    public void onClick(final View view) {
        if (view == this.settingsButton) {
            ((Home)this.getActivity()).detachMenu();
        }
        else if (view == this.headerOptionsButton) {
            this.openOverflowMenu();
        }
        else if (view == this.sortLabel) {
            this.openSortMenu();
        }
        else if (view == this.contentOverlayButton && this.contentOverlayButton != null && this.overlayAction != null && this.contentOverlayButton.getVisibility() == View.VISIBLE && this.contentOverlayButton.isEnabled()) {
            this.overlayAction.run();
        }
        else if (view == this.multiSelectCloseButton) {
            this.setMultiSelectMode(false);
            this.clearSelection();
        } else if (view == this.searchView) {
            this.enterSearchMode();
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        NotificationCenter.getInstance().removeObserver(this, "dev.state.change");
        NotificationCenter.getInstance().removeObserver(this, "notificationShowInstructionView");
        NotificationCenter.getInstance().removeObserver(this, "didChangeGlobalContentViewMode");
        NotificationCenter.getInstance().removeObserver(this, "app.screen_orientation_changed");
        NotificationCenter.getInstance().removeObserver(this, "dialog.will.hide");
        // a load the data source finishes after the page is gone reaches no page
        if (this.dataSource != null) {
            this.dataSource.removeListener(this);
        }
    }

    @Override
    public void onMovedToScrapHeap(final View view) {
        if (view instanceof MediaItemView) {
            ((MediaItemView)view).refreshThumbnails();
        }
    }

    /**
     * Milliseconds before the progress timeout that showProgress(true) posts.
     */
    protected long getRefreshDelay() {
        return 2000L;
    }

    protected void onSearchEntered() {
    }

    protected void onSearchExited() {
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver dataSetObserver) {
        this.dataSetObservable.registerObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver dataSetObserver) {
        this.dataSetObservable.unregisterObserver(dataSetObserver);
    }

    @Override
    public boolean isBackAllowed() {
        boolean b = true;
        if (this.isSearchActive()) {
            this.searchController.dismiss();
        }
        else if (this.isMultiSelectMode()) {
            this.setMultiSelectMode(false);
            this.clearSelection();
        }
        else {
            b = false;
        }
        return b;
    }

    public final int getColumnCountValue() {
        return this.columnCount;
    }

    /**
     * Same rounding as getCount, but null items give 0 rows.
     */
    public final int getRowCount() {
        final List<MediaLibraryItem> items = this.dataSource.getItems();
        int n = 0;
        if (items != null) {
            final int size = items.size();
            n = size / this.columnCount;
            if (this.columnCount * n < size) {
                n++;
            }
        }
        return n;
    }

    /**
     * True on a TV, where the page is driven by the remote's keys.
     */
    protected final boolean isTvDevice() {
        return DeviceType.getInstance().isTv();
    }

    /**
     * Does nothing when the page has no activity.
     */
    protected final void runOnUiThread(final Runnable runnable) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(runnable);
        }
    }
}
