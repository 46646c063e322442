/*
 * Keeps an ordered list of filter tiles for a photos and videos carousel and serves it to a
 * RecyclerView through an inner adapter. attach stores the activity, builds the list and registers
 * for notifications; detach unregisters and clears both. Notifications can arrive on any thread,
 * so each one is moved onto the UI thread before it changes the list. Device events add or remove
 * per-device tiles, and media library changes clear the cached image and title of the affected
 * tiles. Each tile loads its title and image lazily and caches them until refreshFilter clears
 * them.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.R;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageLoader;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.mediatiles.PhotosVideosFilterCarouselCardView;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with NotificationCenter in attach, so the shared notification center calls
 * handleNotification for each event name subscribed there.
 */
public final class PhotosVideosFilterCarouselController implements NotificationListener {
	/**
	 * Read and written only under lock because notifications may call getActivity off the UI
	 * thread. Null means detached, and every runnable posted by handleNotification checks it
	 * before doing anything.
	 */
	private Activity activity;
	private final Object lock = new Object();

	private CoachMarkPopover coachMarkPopover;
	/**
	 * Backs the adapter by position, so after each structural change reload and the add and remove
	 * helpers call notifyDataSetChanged, but only when a card view is set.
	 */
	private List<FilterItem> filterItems = new ArrayList<>();
	private PhotosVideosFilterCarouselCardView cardView;
	private FilterSelectionListener selectionListener;
	/**
	 * Created once and handed out by getAdapter; it reads filterItems directly rather than holding
	 * a copy.
	 */
	private FilterAdapter adapter = new FilterAdapter();

	/**
	 * Each FilterItem subclass reports one constant. Only CONNECTED_DEVICE and
	 * EXTERNAL_CLOUD_STORAGE items carry a Device, and indexOfFilter relies on that when it
	 * compares identifiers.
	 */
	public enum FilterType {
		ALBUMS, PEOPLE, VIDEOS, COLLAGES, OTHER_IMAGES, LOCAL_CONTENT, REAL_CLOUD, EXTERNAL_CLOUD_STORAGE, CONNECTED_DEVICE
	}

	/**
	 * Replaces every FilterItem with a new instance, so all cached titles and images are dropped,
	 * and holders keep pointing at the old items until the adapter rebinds them.
	 */
	private void reload() {
		rebuildFilterList();
		if (cardView != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only dispatches here; the work runs later on the UI thread, so the list is never changed
	 * from the posting thread.
	 */
	@Override
	public void handleNotification(String notificationName, Object sender, Object data) {
		// Once detached there is no activity to post to, and the event is dropped.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// A full rebuild runs for these four events because the People and Albums entries are
		// added conditionally and only rebuildFilterList checks those conditions.
		if ("cloud.user.did.sign.in".equals(notificationName) || notificationName == "cloud.user.did.sign.out"
		|| "covi.terms.update.failed" == notificationName || "covi.terms.update.success" == notificationName) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// detach may run between posting and running, so the activity is checked again
					// inside each runnable.
					if (getActivity() != null) {
						reload();
					}
				}
			});
		}
		// The media-library notification carries a MediaLibraryNotification as sender. Device
		// events carry a Device as data; the older layer's MediaDevices post state changes too, and
		// are not this carousel's. The storage event carries a Boolean as sender. The casts below
		// rely on this.
		if (notificationName == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE") {
			final Object sender_ = sender;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						onMediaLibraryChanged((MediaLibraryNotification) sender_);
					}
				}
			});
		}
		else if (notificationName == "dev.state.change" && data instanceof Device) {
			final Object data_ = data;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						onDeviceStateChanged((Device) data_);
					}
				}
			});
		}
		else if (notificationName == "dev.name.change") {
			final Object data_ = data;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						onDeviceNameChanged((Device) data_);
					}
				}
			});
		}
		else if (notificationName == "external.storage.state.change") {
			final Object sender_ = sender;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						onExternalStorageStateChanged((Boolean) sender_);
					}
				}
			});
		}
	}



	/**
	 * Fixed order: People if UIUtils.isCoviAllowed(), Albums if enabled, then Videos, Collages,
	 * Other images, Local content and the real cloud tile, followed by one tile per external
	 * storage device and then one per connected device.
	 */
	private void rebuildFilterList() {
		filterItems.clear();

		if (UIUtils.isCoviAllowed()) {
			filterItems.add(new PeopleFilter());
		}

		if (AppConfiguration.getInstance().isAlbumsEnabled()) {
			filterItems.add(new AlbumsFilter());
		}
		filterItems.add(new VideosFilter());
		filterItems.add(new CollagesFilter());
		filterItems.add(new OtherImagesFilter());
		filterItems.add(new LocalContentFilter());
		filterItems.add(new RealCloudFilter());

		if (AppConfiguration.getInstance().isExternalStorageEnabled()) {
			// The flag value 393344 equals 0x60080, the mask onDeviceStateChanged uses for
			// external storage types, so startup and later events pick the same devices.
			for (Device device : DeviceManager.getInstance().getDevicesByFlags(393344)) {
				filterItems.add(new ExternalStorageFilter(device));
			}
		}

		// The value 20 equals 0x14, the connected-device mask in onDeviceStateChanged.
		for (Device device : DeviceManager.getInstance().getDevicesByFlags(20)) {
			filterItems.add(new ConnectedDeviceFilter(device));
		}
	}

	private Activity getActivity() {
		synchronized (lock) {
			return activity;
		}
	}

	/**
	 * Clearing the activity first makes any runnable still queued from handleNotification return
	 * without touching the list.
	 */
	public void detach() {
		synchronized (lock) {
			activity = null;
		}
		NotificationCenter.getInstance().removeListener(this, "dev.name.change");
		NotificationCenter.getInstance().removeListener(this, "dev.state.change");
		NotificationCenter.getInstance().removeListener(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
		NotificationCenter.getInstance().removeListener(this, "external.storage.state.change");
		NotificationCenter.getInstance().removeListener(this, "cloud.user.did.sign.in");
		NotificationCenter.getInstance().removeListener(this, "cloud.user.did.sign.out");
		NotificationCenter.getInstance().removeListener(this, "covi.terms.update.success");
		NotificationCenter.getInstance().removeListener(this, "covi.terms.update.failed");

		// The adapter is not notified here. A card view still showing the list must be detached or
		// rebound by its owner.
		filterItems.clear();
		cardView = null;
	}

	/**
	 * Returns the first matching position, or -1. With a non-null device, any connected-device or
	 * external storage item whose device identifier equals device's counts as a match, and other
	 * items match by type. With a null device the first item of filterType matches, which the add
	 * helpers use to find where to insert.
	 */
	private int indexOfFilter(FilterType filterType, Device device) {
		int idx = 0;
		for (FilterItem item : filterItems) {
			FilterType type = item.getFilterType();

			if (device != null && (type == FilterType.CONNECTED_DEVICE)) {
				if (item.getDevice().getIdentifier().equals(device.getIdentifier())) {
					return idx;
				}
			}
			else if (device != null && (type == FilterType.EXTERNAL_CLOUD_STORAGE)) {
				if (item.getDevice().getIdentifier().equals(device.getIdentifier())) {
					return idx;
				}
			}
			else if (type == filterType) {
				return idx;
			}

			idx++;
		}
		return -1;
	}

	/**
	 * A device with no tile leaves the list and the adapter untouched.
	 */
	private void removeExternalStorageFilter(Device device) {
		int idx = indexOfFilter(FilterType.EXTERNAL_CLOUD_STORAGE, device);
		if (idx >= 0) {
			filterItems.remove(idx);
			if (cardView != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void removeConnectedDeviceFilter(Device device) {
		int idx = indexOfFilter(FilterType.CONNECTED_DEVICE, device);
		if (idx >= 0) {
			filterItems.remove(idx);
			if (cardView != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A non-null view is given this controller through setController so it can call back. Passing
	 * null only drops the reference.
	 */
	public void setCardView(PhotosVideosFilterCarouselCardView cardView) {
		if (cardView != null) {
			this.cardView = cardView;
			this.cardView.setController(this);
		} else {
			this.cardView = null;
		}
	}

	/**
	 * Inserts ahead of the first existing external storage tile, or appends when there is none.
	 * For example, with [..., RealCloud, Ext(A), Conn(B)], adding Ext(C) places it at Ext(A)'s
	 * index, which gives [..., RealCloud, Ext(C), Ext(A), Conn(B)].
	 */
	private void addExternalStorageFilter(Device device) {
		ExternalStorageFilter filter = new ExternalStorageFilter(device);
		int idx = indexOfFilter(FilterType.EXTERNAL_CLOUD_STORAGE, null);
		if (idx >= 0) {
			filterItems.add(idx, filter);
		}
		else {
			filterItems.add(filter);
		}

		if (cardView != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setSelectionListener(FilterSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public FilterAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The activity is stored before the listeners are added, so the first notification does not
	 * return early at the null check.
	 */
	public void attach(Activity activity) {
		synchronized (lock) {
			this.activity = activity;
		}

		// No adapter notification is sent here, so a card view set before attach must rebind by
		// itself.
		rebuildFilterList();

		NotificationCenter.getInstance().addListener(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
		NotificationCenter.getInstance().addListener(this, "dev.state.change");
		NotificationCenter.getInstance().addListener(this, "dev.name.change");
		NotificationCenter.getInstance().addListener(this, "external.storage.state.change");
		NotificationCenter.getInstance().addListener(this, "cloud.user.did.sign.in");
		NotificationCenter.getInstance().addListener(this, "cloud.user.did.sign.out");
		NotificationCenter.getInstance().addListener(this, "covi.terms.update.success");
		NotificationCenter.getInstance().addListener(this, "covi.terms.update.failed");
	}

	public boolean isCoachMarkShowing() {
		return coachMarkPopover != null && coachMarkPopover.isShowing();
	}

	/**
	 * Only connected-device tiles are looked up. Refreshing clears the cached title so that the
	 * next getTitle call reads device.getName() again.
	 */
	private void onDeviceNameChanged(Device device) {
		FilterItem filter = findFilter(FilterType.CONNECTED_DEVICE, device);
		if (filter != null) {
			refreshFilter(filter);
		}
	}

	/**
	 * Only states 3 and 0 are acted on: 3 adds a missing tile and 0 removes an existing one. Other
	 * states change nothing. The find before each add keeps a device from getting two tiles.
	 */
	private void onDeviceStateChanged(Device device) {
		int deviceType = device.getType();
		int deviceState = device.getState();
		// The connected-device mask is tested first, so a type that matches both masks is treated
		// only as a connected device.
		if ((deviceType & 0x14) != 0) {
			if (deviceState == 3) {
				FilterItem filter = findFilter(FilterType.CONNECTED_DEVICE, device);
				if (filter == null) {
					addConnectedDeviceFilter(device);
				}
			}
			else if (deviceState == 0) {
				FilterItem filter = findFilter(FilterType.CONNECTED_DEVICE, device);
				if (filter != null) {
					removeConnectedDeviceFilter(device);
				}
			}
		}
		else if ((deviceType & 0x60080) != 0) {
			if (deviceState == 3) {
				FilterItem filter = findFilter(FilterType.EXTERNAL_CLOUD_STORAGE, device);
				if (filter == null) {
					addExternalStorageFilter(device);
				}
			}
			else if (deviceState == 0) {
				FilterItem filter = findFilter(FilterType.EXTERNAL_CLOUD_STORAGE, device);
				if (filter != null) {
					removeExternalStorageFilter(device);
				}
			}
		}
	}

	/**
	 * Expects a card view to be set, since the popover is anchored to its people tile. A single
	 * popover instance is reused for each call.
	 */
	public void showCoachMark(int labelResid, int descResid, CoachMarkPopover.CompletionHandler completionHandler) {
		if (coachMarkPopover == null) {
			coachMarkPopover = new CoachMarkPopover();
		}
		coachMarkPopover.setPosition(3);
		coachMarkPopover.setTitleResId(labelResid);
		coachMarkPopover.setBodyResId(descResid);
		coachMarkPopover.showWithAnchor(cardView.getPeopleFilterView(), cardView, completionHandler);
	}

	/**
	 * Views not tagged by onCreateViewHolder are ignored.
	 */
	public void cancelImageLoading(View view) {
		if (view.getTag() instanceof FilterViewHolder) {
			FilterViewHolder vh = (FilterViewHolder) view.getTag();
			vh.imageView.cancelImageLoading();
		}
	}

	/**
	 * Reads the field directly, so tile titles should be loaded only while the controller is
	 * attached.
	 */
	private String getString(int resid) {
		return activity.getString(resid);
	}

	/**
	 * Returns null where indexOfFilter returns -1. With a null device that means no item of that
	 * type exists.
	 */
	private FilterItem findFilter(FilterType filterType, Device device) {
		int idx = indexOfFilter(filterType, device);
		return idx >= 0 ? filterItems.get(idx) : null;
	}

	/**
	 * Same insertion rule as addExternalStorageFilter: ahead of the first connected-device tile,
	 * otherwise at the end of the list.
	 */
	private void addConnectedDeviceFilter(Device device) {
		ConnectedDeviceFilter filter = new ConnectedDeviceFilter(device);
		int idx = indexOfFilter(FilterType.CONNECTED_DEVICE, null);
		if (idx >= 0) {
			filterItems.add(idx, filter);
		}
		else {
			filterItems.add(filter);
		}

		if (cardView != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears only the item's own cache; the list and adapter are unchanged, so no rebind of other
	 * tiles happens.
	 */
	private void refreshFilter(FilterItem filterItem) {
		filterItem.clearCache();
		if (cardView != null) {
			cardView.applyToCarouselItems(filterItem);
		}
	}

	/**
	 * A recycled view may now be bound to another item, so the tile is rewritten only if its
	 * holder still points at filterItem by identity.
	 */
	public void updateTile(FilterItem filterItem, View view) {
		if (view.getTag() instanceof FilterViewHolder) {
			FilterViewHolder vh = (FilterViewHolder) view.getTag();
			if (vh.item == filterItem) {
				vh.imageView.setImageURL(vh.item.getImageUrl());
				vh.titleView.setText(vh.item.getTitle());
				vh.imageView.setPlaceholderImage(vh.item.getPlaceholderResId());
			}
		}
	}

	/**
	 * Each check below maps one kind of library change to one filter type. When that type has no
	 * tile, findFilter adds null, which the loop at the end skips. For device types, findFilter
	 * with a null device returns only the first tile of that type.
	 */
	private void onMediaLibraryChanged(MediaLibraryNotification notification) {
		List<FilterItem> filtersToRefresh = new ArrayList<FilterItem>(8);
		if (notification.hasAddedGroupsMatching(2, 8)
			|| notification.hasChangedGroupsMatching(2, 8)) {

			filtersToRefresh.add(findFilter(FilterType.ALBUMS, null));

		}
		if (notification.hasAddedPlaceholders()
			|| notification.hasRemovedPlaceholders()
			|| notification.hasAddedGroups()) {

			filtersToRefresh.add(findFilter(FilterType.PEOPLE, null));

		}
		if (notification.hasAddedItemsMatching(65280, 32779)
			|| notification.hasChangedItemsMatching(65280, 32779)) {

			filtersToRefresh.add(findFilter(FilterType.VIDEOS, null));

		}
		if (notification.hasAddedGroupsMatching(16, 32779)
			|| notification.hasChangedGroupsMatching(16, 32779)) {

			filtersToRefresh.add(findFilter(FilterType.COLLAGES, null));

		}
		if (notification.hasAddedItemsMatching(65536, 32779)
			|| notification.hasChangedItemsMatching(65536, 32779)) {

			filtersToRefresh.add(findFilter(FilterType.OTHER_IMAGES, null));

		}
		if (notification.hasAddedItemsMatching(130816, 32771)
			|| notification.hasChangedItemsMatching(130816, 32771)) {

			filtersToRefresh.add(findFilter(FilterType.LOCAL_CONTENT, null));

		}
		if (notification.hasAddedItemsMatching(130816, 8)
			|| notification.hasChangedItemsMatching(130816, 8)) {

			filtersToRefresh.add(findFilter(FilterType.REAL_CLOUD, null));

		}
		if (notification.hasAddedItemsMatching(130816, 393344)
			|| notification.hasChangedItemsMatching(130816, 393344)) {

			filtersToRefresh.add(findFilter(FilterType.EXTERNAL_CLOUD_STORAGE, null));

		}
		if (notification.hasAddedItemsMatching(130816, 20)
			|| notification.hasChangedItemsMatching(130816, 20)) {

			filtersToRefresh.add(findFilter(FilterType.CONNECTED_DEVICE, null));
		}

		// Each type is added at most once, so no item is refreshed twice in one call.
		for (FilterItem filterToRefresh : filtersToRefresh) {
			if (filterToRefresh != null) {
				refreshFilter(filterToRefresh);
			}
		}
	}

	/**
	 * Goes over the devices returned for the external storage flags. A true value adds tiles that
	 * are missing; false removes tiles that exist.
	 */
	private void onExternalStorageStateChanged(Boolean mounted) {
		for (Device device : DeviceManager.getInstance().getDevices(393344)) {
			if (mounted) {
				FilterItem filter = findFilter(FilterType.EXTERNAL_CLOUD_STORAGE, device);
				if (filter == null) {
					addExternalStorageFilter(device);
				}
			}
			else {
				FilterItem filter = findFilter(FilterType.EXTERNAL_CLOUD_STORAGE, device);
				if (filter != null) {
					removeExternalStorageFilter(device);
				}
			}
		}
	}

	/**
	 * Returns without showing when the preference is already set or UIUtils.isCoviAllowed() is false. This
	 * method never writes the preference. The check in the delayed runnable skips showing when a
	 * popover is already up.
	 */
	public void showCoachMarkIfNeeded(final int labelResid, final int descResid, final CoachMarkPopover.CompletionHandler completionHandler) {
		// Read-only check. Setting this preference is left to whoever handles the completion of
		// the coach mark.
		final boolean didShowCoachMark = AppSettings.getBoolean("pref.did.show.covi.coachmark", false);
		if (!UIUtils.isCoviAllowed() || didShowCoachMark) {
			return;
		}
		else {
			// Delay a bit to show coachmark.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isCoachMarkShowing() && cardView != null) {
						showCoachMark(labelResid, descResid, completionHandler);
					}
				}
			}, 500);
		}
	}

	/**
	 * Stored as the tag on both the tile root and its touch view, so click handling, updateTile
	 * and cancelImageLoading can all recover it from a plain View.
	 */
	private final class FilterViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;
		public TextView titleView;
		public FilterItem item;

		public FilterViewHolder(View itemView, ImageView imageView, TextView titleView) {
			super(itemView);
			this.imageView = imageView;
			this.titleView = titleView;
		}
	}

	/**
	 * The private constructor means only the controller creates the adapter. There is a single
	 * view type, and each position shows filterItems at that index.
	 */
	public final class FilterAdapter extends RecyclerView.Adapter {

		private FilterAdapter() {
		}

		@Override
		public int getItemCount() {
			return filterItems.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder only returns FilterViewHolder instances.
			FilterViewHolder vh = (FilterViewHolder) holder;
			FilterItem item = filterItems.get(position);

			// The getters load on first use and cache the result, so the first bind of a tile may
			// run its media query on the UI thread.
			vh.imageView.setImageURL(item.getImageUrl());
			vh.imageView.setPlaceholderImage(item.getPlaceholderResId());
			vh.titleView.setText(item.getTitle());
			vh.item = item; // Used by clicking
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// viewType is the layout resource id returned by getItemViewType, so it is inflated
			// directly.
			View v = inflater.inflate(viewType, parent, false);

			ImageView imageView = (ImageView) v.findViewById(R.id.image);
			TextView titleView = (TextView) v.findViewById(com.facebook.core.R.id.title);
			View touchView = v.findViewById(com.altarel.RealPlayerCloud.R.id.touch);

			// Image caching is turned off on each tile's request options; the URL itself is cached
			// by FilterItem.getImageUrl.
			imageView.getImageRequestOptions().setCacheEnabled(false);

			// The holder is read from the clicked view's tag at click time, so the click reports
			// whatever item was bound most recently, not the one present at creation.
			touchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FilterViewHolder vh = (FilterViewHolder) v.getTag();
					if (selectionListener != null) {
						selectionListener.onFilterSelected(PhotosVideosFilterCarouselController.this, vh.item);
					}
				}
			});

			FilterViewHolder vh = new FilterViewHolder(v, imageView, titleView);
			// Both tags are required: the click handler reads the touch view's tag and updateTile
			// reads the root's tag.
			v.setTag(vh);
			touchView.setTag(vh);
			return vh;
		}

		@Override
		public int getItemViewType(int position) {
			// The layout id doubles as the only view type, which is what lets onCreateViewHolder
			// inflate viewType as is.
			return com.altarel.RealPlayerCloud.R.layout.photos_videos_filter_tile_layout;
		}
	}

	/**
	 * Called from a tile click with the item bound to that tile, and only if a listener has been
	 * set.
	 */
	public interface FilterSelectionListener {
		void onFilterSelected(PhotosVideosFilterCarouselController filterListController, FilterItem item);
	}

	/**
	 * Inner and non-static so subclasses can reach getString, getActivity and the adapter of the
	 * enclosing controller. The cached fields stay set until clearCache runs.
	 */
	public abstract class FilterItem {
		private int placeholderResId;
		private URL imageUrl;
		private String title;

		/**
		 * Returns whether or not image URL caching is enabled. Default returns true.
		 *
		 * @return whether or not caching is enabled
		 */
		protected boolean shouldCacheImage() {
			return true;
		}

		/**
		 * Returns the image associated with this filter item.
		 *
		 * @return the image URL
		 */
		public final URL getImageUrl() {
			// When caching is on, a non-null URL is kept. A null result triggers a reload on every
			// call, so a tile with no media is queried again each time it is bound.
			if (!(shouldCacheImage()) || imageUrl == null) {
				// An aborted load keeps whatever imageUrl held before, which after clearCache is
				// null.
				try {
					imageUrl = loadImageUrl();
				}
				catch (AbortedException e) {
				}
			}

			return imageUrl;
		}

		/**
		 * Loads the image associated with this filter item. Do not call this method directly.
		 * Call getImageUrl() instead.
		 *
		 * @return the image URL
		 */
		protected abstract URL loadImageUrl() throws AbortedException;

		/**
		 * Returns the title associated with this filter item.
		 *
		 * @return the title
		 */
		public String getTitle() {
			// A null from loadTitle is not cached, so it is loaded again on the next call while ""
			// is returned.
			if (title == null) {
				title = loadTitle();
			}

			return title == null ? "" : title;
		}

		/**
		 * Loads the title associated with this filter item. Do not call this method directly.
		 * Call getTitle() instead.
		 * <p/>
		 * If null is returned, an empty title will be used.
		 *
		 * @return the title
		 */
		protected abstract String loadTitle();

		/**
		 * Returns the filter type.
		 *
		 * @return the filter type
		 */
		public abstract FilterType getFilterType();

		int getPlaceholderResId() {
			// Zero means unresolved, so with the default of 0 the lookup repeats on each call and
			// the result is still 0.
			if (placeholderResId == 0) {
				placeholderResId = getDefaultPlaceholderResId();
			}

			return placeholderResId;
		}

		/**
		 * Returns the default placeholder resource id, used while no
		 * placeholder resource id has been resolved yet.
		 * <p/>
		 * The default implementation returns 0
		 *
		 * @return the default placeholder resource id
		 */
		protected int getDefaultPlaceholderResId() {
			return 0;
		}

		/**
		 * Clears the cached image URL and title (so that they
		 * are recalculated next time they are requested).
		 */
		void clearCache() {
			// The placeholder id is left alone because it does not depend on library content.
			imageUrl = null;
			title = null;
		}

		/**
		 * Returns the MediaLibrary device of this filter.
		 * Only makes sense for EXTERNAL_CLOUD_STORAGE and CONNECTED_DEVICE
		 */
		public Device getDevice() {
			// Only the two device-backed subclasses override this; indexOfFilter calls it only for
			// items of those types.
			throw new AssertionError();
		}
	}

	/**
	 * One per device. Its tile shows the most recent match from that device and the device's name.
	 */
	private final class ConnectedDeviceFilter extends FilterItem {
		private final Device device;

		public ConnectedDeviceFilter(Device device) {
			super();
			this.device = device;
		}

		@Override
		public Device getDevice() {
			return this.device;
		}

		@Override
		public FilterType getFilterType() {
			return FilterType.CONNECTED_DEVICE;
		}

		@Override
		protected URL loadImageUrl() {
			// Matches media on this device's identifier, with the type and flag predicates shared
			// by the other item filters, and fetches only the primary key.
			MediaQuery query = new MediaQuery(0);
			query.addPredicate(new MediaPropertyPredicate(this.device.getIdentifier(), MediaEntity.DEVICE_ID, 0));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(130816), MediaItem.MEDIA_TYPE, 8));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256), MediaEntity.FLAGS, 10));
			query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));

			MediaQueryOptions options = new MediaQueryOptions();
			options.addProperty(MediaItem.PRIMARY_KEY);
			query.setOptions(options);

			query.setAscending(true);

			// Only the first result of queryAll is used. No result gives a null URL, and the base
			// class then tries again on the next call.
			MediaItem item = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();

			return item != null ? item.getUrl() : null;
		}

		@Override
		protected String loadTitle() {
			// Read fresh after each clearCache, which is how onDeviceNameChanged shows a renamed
			// device.
			return this.device.getName();
		}
}

	/**
	 * Unlike ConnectedDeviceFilter, media is matched on the fixed "RPCLOUD" device id and this
	 * device's identifier is compared against MediaItem.DEVICE_IDENTIFIER.
	 */
	private final class ExternalStorageFilter extends FilterItem {
		private Device device;

		public ExternalStorageFilter(Device device) {
			super();
			this.device = device;
		}

		@Override
		public Device getDevice() {
			return this.device;
		}

		@Override
		public FilterType getFilterType() {
			return FilterType.EXTERNAL_CLOUD_STORAGE;
		}

		@Override
		protected URL loadImageUrl() {
			MediaQuery query = new MediaQuery(0);
			// Both predicates are added to the same query, so an item has to satisfy both.
			query.addPredicate(new MediaPropertyPredicate("RPCLOUD", MediaEntity.DEVICE_ID, 0));
			query.addPredicate(new MediaPropertyPredicate(this.device.getIdentifier(), MediaItem.DEVICE_IDENTIFIER, 0));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(130816), MediaItem.MEDIA_TYPE, 8));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256), MediaEntity.FLAGS, 10));
			query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));

			MediaQueryOptions options = new MediaQueryOptions();
			options.addProperty(MediaItem.PRIMARY_KEY);
			query.setOptions(options);

			query.setAscending(true);

			MediaItem item = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();

			return item != null ? item.getUrl() : null;
		}

		@Override
		protected String loadTitle() {
			return this.device.getName();
		}
}

	/**
	 * Same query shape as the external storage filter, without the per-device identifier
	 * predicate.
	 */
	private final class RealCloudFilter extends FilterItem {
		@Override
		public FilterType getFilterType() {
			return FilterType.REAL_CLOUD;
		}

		@Override
		protected URL loadImageUrl() {
			MediaQuery query = new MediaQuery(0);
			query.addPredicate(new MediaPropertyPredicate("RPCLOUD", MediaEntity.DEVICE_ID, 0));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(130816), MediaItem.MEDIA_TYPE, 8));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256), MediaEntity.FLAGS, 10));
			query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));

			MediaQueryOptions options = new MediaQueryOptions();
			options.addProperty(MediaItem.PRIMARY_KEY);
			query.setOptions(options);

			query.setAscending(true);

			MediaItem item = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();

			return item != null ? item.getUrl() : null;
		}

		@Override
		protected String loadTitle() {
			return getString(com.altarel.RealPlayerCloud.R.string.pv_filter_realcloud);
		}
}

	private final class LocalContentFilter extends FilterItem {
		@Override
		public FilterType getFilterType() {
			return FilterType.LOCAL_CONTENT;
		}

		@Override
		protected URL loadImageUrl() {
			// The list of identifiers goes into a single predicate with operator 5, in place of
			// the single-id match used by the device filters.
			ArrayList<String> identifiers = DeviceManager.getInstance().getIdentifiers(32771);

			MediaQuery query = new MediaQuery(0);
			query.addPredicate(new MediaPropertyPredicate(identifiers, MediaEntity.DEVICE_ID, 5));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(130816), MediaItem.MEDIA_TYPE, 8));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256), MediaEntity.FLAGS, 10));
			query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));

			MediaQueryOptions options = new MediaQueryOptions();
			options.addProperty(MediaItem.PRIMARY_KEY);
			query.setOptions(options);

			query.setAscending(true);

			MediaItem item = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();

			return item != null ? item.getUrl() : null;
		}

		@Override
		protected String loadTitle() {
			// Picks the tablet or phone string at load time; the choice is cached with the title
			// until clearCache.
			return UIUtils.isTablet()
				? getString(com.altarel.RealPlayerCloud.R.string.pv_filter_local_tablet)
				: getString(com.altarel.RealPlayerCloud.R.string.pv_filter_local_phone);
		}
}

	private final class OtherImagesFilter extends FilterItem {
		@Override
		public FilterType getFilterType() {
			return FilterType.OTHER_IMAGES;
		}

		@Override
		protected URL loadImageUrl() {
			// Same as the videos query except that the media type value is 65536 instead of 65280.
			ArrayList<String> identifiers = DeviceManager.getInstance().getIdentifiers(32779);

			MediaQuery query = new MediaQuery(0);
			query.addPredicate(new MediaPropertyPredicate(identifiers, MediaEntity.DEVICE_ID, 5));

			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(65536), MediaItem.MEDIA_TYPE, 8));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256), MediaEntity.FLAGS, 10));
			query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));

			MediaQueryOptions options = new MediaQueryOptions();
			options.addProperty(MediaItem.PRIMARY_KEY);
			query.setOptions(options);

			query.setAscending(true);

			MediaItem item = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();

			return item != null ? item.getUrl() : null;
		}

		@Override
		protected String loadTitle() {
			return getString(com.altarel.RealPlayerCloud.R.string.pv_filter_other_images);
		}
}

	private final class CollagesFilter extends FilterItem {
		@Override
		public FilterType getFilterType() {
			return FilterType.COLLAGES;
		}

		@Override
		protected URL loadImageUrl() {
			ArrayList<String> identifiers = DeviceManager.getInstance().getIdentifiers(
				32779);

			// Filters on GROUP_TYPE 16 and fetches the group primary key, in contrast with the
			// item queries built with MediaQuery(0).
			MediaQuery query = new MediaQuery(1);
			query.addPredicate(new MediaPropertyPredicate(identifiers, MediaEntity.DEVICE_ID,
				5));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(16), MediaItemGroup.GROUP_TYPE,
				0));
			query
				.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));

			MediaQueryOptions options = new MediaQueryOptions();
			options.addProperty(MediaItemGroup.PRIMARY_KEY);
			query.setOptions(options);

			query.setAscending(true);
			// The first result is cast to PhotoCollage, and its artwork URL is used as the tile
			// image.
			MediaItemGroup collage = (PhotoCollage) MediaLibrary.getInstance().queryAll(query).getFirst();

			return collage != null ? collage.getArtworkURL() : null;
		}

		@Override
		protected String loadTitle() {
			return getString(com.altarel.RealPlayerCloud.R.string.pv_filter_collages);
		}
}

	private final class VideosFilter extends FilterItem {
		@Override
		public FilterType getFilterType() {
			return FilterType.VIDEOS;
		}

		@Override
		protected URL loadImageUrl() {
			// The device identifiers come from the same 32779 flags the collages and other images
			// filters use.
			ArrayList<String> identifiers = DeviceManager.getInstance().getIdentifiers(
				32779);

			MediaQuery query = new MediaQuery(0);
			query.addPredicate(new MediaPropertyPredicate(identifiers, MediaEntity.DEVICE_ID, 5));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(65280), MediaItem.MEDIA_TYPE, 8));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256), MediaEntity.FLAGS,
				10));
			query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));

			MediaQueryOptions options = new MediaQueryOptions();
			options.addProperty(MediaItem.PRIMARY_KEY);
			query.setOptions(options);

			query.setAscending(true);
			MediaItem entity = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();

			return entity != null ? entity.getUrl() : null;
		}

		@Override
		protected String loadTitle() {
			return getString(com.altarel.RealPlayerCloud.R.string.pv_filter_videos);
		}
}

	/**
	 * shouldCacheImage() is false, so loadImageUrl() runs on every getImageUrl(). The lasting
	 * value is loadedImageUrl, which only onImageLoaded sets. clearCache() never resets it, so
	 * refreshFilter() does not discard a loaded people image.
	 */
	private final class PeopleFilter extends FilterItem implements ImageLoader.ImageLoadListener {
		/**
		 * Written only on the UI thread in onImageLoaded and read by loadImageUrl during binds.
		 */
		private URL loadedImageUrl;
		private ImageLoader imageLoader;

		@Override
		public void onImageLoaded(final URL url) {
			// filterItems and the adapter are touched only on the UI thread, so the callback hops
			// there. A full notifyDataSetChanged() rebinds the tile, and the rebind then reads
			// loadedImageUrl.
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(() -> {
				if (UIUtils.isCoviAllowed()) {
					loadedImageUrl = url;
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public FilterType getFilterType() {
			return FilterType.PEOPLE;
		}

		@Override
		protected boolean shouldCacheImage() {
			return false;
		}

		@Override
		protected URL loadImageUrl() {
			URL result = null;

			if (UIUtils.isCoviAllowed() && UIUtils.isUserSignedIn()) {
				// The listener is added only while no image is known and the loader is idle. After
				// loadedImageUrl is set, no further loader work is started.
				if (loadedImageUrl == null) {
					if (imageLoader == null) {
						// Created on first need with the attached activity's resources.
						imageLoader = new ImageLoader(getActivity().getResources());
					}
					// While the loader is already loading, no listener is added, so a single load
					// does not register this item twice.
					if (!imageLoader.isLoading()) {
						imageLoader.addListener(this);
					}
				}
				result = loadedImageUrl;
			}

			return result;
		}

		@Override
		protected String loadTitle() {
			return getString(com.altarel.RealPlayerCloud.R.string.pv_filter_people);
		}

		@Override
		protected int getDefaultPlaceholderResId() {
			// The person placeholder is shown until loadedImageUrl is set and the tile is rebound.
			return com.altarel.RealPlayerCloud.R.drawable.person_placeholder;
		}
}

	private final class AlbumsFilter extends FilterItem {
		@Override
		public FilterType getFilterType() {
			return FilterType.ALBUMS;
		}

		@Override
		protected URL loadImageUrl() throws AbortedException {
			// Takes the first album group on the "RPCLOUD" device, then asks the library for one
			// URL belonging to that album.
			URL url = null;
			final MediaQuery query = new MediaQuery(1);
			query.addPredicate(new MediaPropertyPredicate("RPCLOUD", MediaEntity.DEVICE_ID,
				0));
			query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(2), MediaItemGroup.GROUP_TYPE,
				0));
			query
				.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));
			query.setAscending(true);

			Album entity = (Album) MediaLibrary.getInstance().queryAll(query).getFirst();
			if (entity != null) {
				// An album with no URLs gives null, so the tile keeps its placeholder and the
				// query runs again on the next bind.
				List<URL> thumbnails = MediaLibrary.getInstance().queryUrls(entity.getId(), 1, null);
				url = thumbnails.isEmpty() ? null : thumbnails.get(0);
			}

			return url;
		}

		@Override
		protected String loadTitle() {
			return getString(com.altarel.RealPlayerCloud.R.string.pv_filter_albums);
		}
}
}
