/*
 * Turns user actions on selected library items (play, delete, rename, share, upload, offline
 * toggles, collections) into calls on media devices looked up through DeviceManager. Most public
 * set methods first filter a SelectionSet through predicate methods such as canHandle, isSharable
 * or isSyncable. They then start one asynchronous device call per remaining item. Each call gets a
 * callback object built with this manager, the listener and result lists shared by all calls of
 * that action, so those lists are created before the first call starts. Virtual (downloadable)
 * items are expanded with resolveOrientationFromFile into their per-device parts before most
 * checks and operations.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaItemManager {

	/**
	 * Holds the single shared manager; it is created lazily by getInstance on first use and never
	 * reset.
	 */
	static MediaItemManager instance = null;

	private MediaItemManager() {
	}

	/**
	 * Returns the one instance, creating it on the first call; the static upload helpers reach the
	 * manager through here.
	 */
	public static MediaItemManager getInstance() {
		if (instance == null)
			instance = new MediaItemManager();
		return instance;
	}

	/**
	 * A virtual item expands to its parts and any other item is renamed alone. Each part goes to
	 * its own device's renameItem, and every callback receives the same items list, the same
	 * visited list and the caller's listener.
	 */
	private void renameItemParts(MediaItem obj, String title, DeviceCallback listener) {
		List<MediaItem> items = new ArrayList<MediaItem>();

		// isDownloadable decides the cast: only items for which it is true are treated as
		// VirtualMediaItem.
		if (obj.isDownloadable()) {
			final List<MediaItem> unified = ((VirtualMediaItem) obj).resolveOrientationFromFile();
			items.addAll(unified);
		} else {
			items.add(obj);
		}

		final List<MediaItem> visited = new ArrayList<MediaItem>();
		// The callbacks count down items (on the library's thread), so the loop walks a copy, as
		// deleteItem walks filteredItems while its callbacks count down itemsLeft.
		for (final MediaItem item : new ArrayList<MediaItem>(items)) {
			final MediaDevice service = item.getMediaDevice();
			service.renameItem(item, title, new ItemRemovalReportCallback(this, items, item, visited, listener));
		}
	}

	/**
	 * Deletes each part of an item that passes the service and device-type filter, one removeItem
	 * call per part on that part's own device, with all callbacks sharing itemsLeft, errors and
	 * listener.
	 */
	private void deleteItem(MediaItem obj, List<MediaDevice> services, HashMap<String, Object> origins, DeviceCallback listener) {
		List<MediaItem> items;

		if (obj.isDownloadable()) {
			items = ((VirtualMediaItem) obj).resolveOrientationFromFile();
		} else {
			items = new ArrayList<MediaItem>();
			items.add(obj);
		}

		// Ids of the requested services are built once so each part check is a set lookup; the set
		// stays empty when services is null.
		final Set<String> serviceIds = new HashSet<String>();
		if (services != null)
			for (final MediaDevice service : services)
				serviceIds.add(service.getId());
		final List<MediaItem> filteredItems = new ArrayList<MediaItem>();
		for (final MediaItem item : items) {
			// With no services given, every part is a candidate; otherwise the part's service id
			// must be among them. Either way its device type must be 8 or share a bit with 3:
			// types 8, 1 and 5 pass, type 4 fails because 4 & 3 is 0.
			if (services == null || services.isEmpty()) {
				if (item.getMediaDevice().getType() == 8 || (item.getMediaDevice().getType() & 3) != 0) {
					filteredItems.add(item);
				}
			} else {
				if (serviceIds.contains(item.getServiceId())) {
					if (item.getMediaDevice().getType() == 8 || (item.getMediaDevice().getType() & 3) != 0) {
						filteredItems.add(item);
					}
				}
			}
		}

		// itemsLeft is a separate copy handed to every callback, so filteredItems stays fixed
		// while the loop below walks it.
		final List<MediaItem> itemsLeft = new ArrayList<MediaItem>();
		itemsLeft.addAll(filteredItems);
		final List<Exception> errors = new ArrayList<Exception>();

		// When no part passes, the listener gets one error against the original item's device
		// right away; the loop below then has nothing to start.
		if (itemsLeft.isEmpty()) {
			errors.add(new Exception("This item cannot be deleted!"));
			listener.onComplete(obj.getMediaDevice(), errors.get(errors.size() - 1));
		}

		for (final MediaItem item : filteredItems) {
			// The event id joins the part's global id, the word Delete and its service id, so ids
			// ab12 and svc1 give ab12Deletesvc1.
			MediaAnalytics.getInstance().createEvent(item.getGlobalPersistentId() + "Delete" + item.getServiceId());
			final MediaDevice service = item.getMediaDevice();
			service.removeItem(item, origins, new ItemRemovalCallback(this, itemsLeft, item, errors, listener));
		}
	}

	/**
	 * Unsharing goes through syncItem on the type-8 device, with the listener passed straight
	 * through.
	 */
	private void removeItem(MediaItem obj, OperationCallback listener) {
		DeviceManager.getInstance().getDeviceByType(8).syncItem(obj, listener);
	}

	/**
	 * Builds an upload prompt from the item and the cast error code and starts playback through
	 * it, giving the PlaybackActionListener this manager, the item and resume.
	 */
	private void showCastPrompt(MediaItem obj, boolean resume, int errorCode) {
		final CastUploadPrompt prompt = new CastUploadPrompt(obj, errorCode);
		prompt.startCastPlayback(new PlaybackActionListener(this, obj, resume));
	}

	/**
	 * Static entry point for code that holds a manager reference but cannot call the private
	 * showCastPrompt.
	 */
	static void handleCastError(MediaItemManager owner, MediaItem obj, boolean resume, int errorCode) {
		owner.showCastPrompt(obj, resume, errorCode);
	}

	/**
	 * Groups are renamed on the device matching the group's own device type, not on each member's
	 * device.
	 */
	private void renameGroup(MediaItemGroup grp, String name, OperationCallback listener) {
		final MediaDevice service = DeviceManager.getInstance().getDeviceByType(grp.getDeviceType());
		service.renameGroup(grp, name, listener);
	}

	private void deleteGroup(MediaItemGroup grp, List<MediaDevice> services, HashMap<String, Object> hashMap, OperationCallback listener) {
		final MediaDevice service = DeviceManager.getInstance().getDeviceByType(grp.getDeviceType());
		service.updateGroup(grp, hashMap, listener);
	}

	/**
	 * Dispatches by runtime type; a library item that is neither a MediaItem nor a MediaItemGroup
	 * starts no call, so its listener is never passed anywhere.
	 */
	private void deleteObject(MediaLibraryItem obj, List<MediaDevice> services, HashMap<String, Object> hashMap, OperationCallback listener) {
		if (obj instanceof MediaItem) {
			deleteItem((MediaItem) obj, services, hashMap, listener);
		} else if (obj instanceof MediaItemGroup) {
			deleteGroup((MediaItemGroup) obj, services, hashMap, listener);
		}
	}

	/**
	 * state true is sent by enableOffline and false by disableOffline, both through setItemFlag on
	 * the WebVideoDevice type.
	 */
	private void updateItemState(boolean state, MediaItem item, OperationCallback listener) {
		DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE)
				.setItemFlag(item, state, listener);
	}

	/**
	 * True when a part of the item whose service id is among services can be uploaded by its own
	 * device. A null item, null services or an empty list gives false without any lookup.
	 */
	private boolean canHandle(MediaItem item, List<MediaDevice> services) {
		boolean flag = false;
		if (item != null && services != null && services.size() != 0) {
			final Set<String> serviceIds = new HashSet<String>(services.size());
			for (final MediaDevice service : services)
				serviceIds.add(service.getId());
			if (item.isDownloadable()) {
				final List<MediaItem> items = ((VirtualMediaItem) item).resolveOrientationFromFile();
				for (final MediaItem mediaItem : items) {
					if (serviceIds.contains(mediaItem.getServiceId())) {
						// flag is overwritten on each matching part, so the first accepting part
						// returns true at once and a virtual item whose matching parts all refuse
						// ends false.
						flag = mediaItem.getMediaDevice().canUpload(mediaItem);
						if (flag)
							return flag;
					}
				}
			} else {
				if (serviceIds.contains(item.getServiceId())) {
					final MediaDevice service = item.getMediaDevice();
					if (service.canUpload(item))
						flag = true;
				}
				return flag;
			}
		}
		return flag;
	}

	/**
	 * Stops the session on the item's own device with a NoOpCallback, so no caller listener is
	 * involved.
	 */
	private void stopSession(final MediaItem item, final String sessionId) {
		item.getMediaDevice().stopPlaybackSession(item, sessionId, new NoOpCallback(this));
	}

	/**
	 * Deletes the item through CloudDevice.deleteItem on the type-8 device; VirtualItemCallback
	 * receives the listener and the item.
	 */
	private void unmarkItem(final MediaItem item, final DeviceCallback listener) {
		((CloudDevice) DeviceManager.getInstance().getDeviceByType(8))
				.deleteItem(item, new VirtualItemCallback(this, listener, item));
	}

	// Uploads the item to the cloud right away when signed in, otherwise defers it to the home screen.
	static void startUpload(final MediaItem obj) {
		if (LibraryUtils.isCloudSignedIn()) {
			uploadToCloud(obj);
		} else {
			final Home home = (Home) App.getInstance()
					.getActivity();
			// App's current activity is cast to Home, so this branch requires that Home is the
			// active activity.
			home.runAfterSignIn(new CloudRemovalTask(obj), 2);
		}
	}

	/**
	 * Sends the single item to the type-8 cloud device through sendItemToService with a null
	 * listener, so sendToService reports nothing.
	 */
	static void uploadToCloud(final MediaItem obj) {
		final CloudDevice service = (CloudDevice) DeviceManager.getInstance()
				.getDeviceByType(8);
		getInstance().sendItemToService(obj, service, null);
	}

	/**
	 * True only when attribute bit 8 and cloud attribute bit 2 are both set; attributes 12 with
	 * cloud attributes 3 give true, attributes 4 give false.
	 */
	boolean isSharedItem(MediaItem obj) {
		final int attributes = obj.getAttributes();
		return (attributes & 8) != 0
				&& (obj.getCloudAttributes() & 2) != 0;
	}

	/**
	 * Collects selected items whose cloud attributes equal 4, looking at each part of a virtual
	 * item and adding the virtual item itself when one part matches.
	 */
	private Set<MediaLibraryItem> collectItemsWithType(SelectionSet groupSelection) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> items = groupSelection.getItems();
		for (final MediaLibraryItem item : items) {
			if (item instanceof VirtualMediaItem) {
				final VirtualMediaItem vmItem = (VirtualMediaItem) item;
				for (final MediaItem mediaItem : vmItem
						.resolveOrientationFromFile()) {
					// This is equality, not a bit test, so cloud attributes 6 do not count. A
					// virtual item with several matching parts is added again each time, which the
					// set collapses.
					if (mediaItem.getCloudAttributes() == 4)
						result.add(item);
				}
			} else if (item instanceof MediaItem) {
				if (((MediaItem) item).getCloudAttributes() == 4)
					result.add(item);
			}
		}
		return result;
	}

	/**
	 * True when the item's device, or for a virtual item any one of its parts' devices, allows
	 * deletion; the first accepting part returns at once.
	 */
	private boolean canDeleteItem(MediaItem obj) {
		if (obj.isDownloadable()) {
			final VirtualMediaItem item = (VirtualMediaItem) obj;
			final List<MediaItem> items = item.resolveOrientationFromFile();
			for (final MediaItem mediaItem : items) {
				if (mediaItem.getMediaDevice().canDelete(mediaItem))
					return true;
			}
		} else {
			final MediaDevice service = obj.getMediaDevice();
			if (service.canDelete(obj))
				return true;
		}
		return false;
	}

	/**
	 * Picks the device to ask: a virtual item uses its primary part's device, any other item only
	 * a device whose id is RPCLOUD. With no such device the answer is false.
	 */
	private boolean isRemoteOwned(MediaItem obj) {
		MediaDevice service = null;
		if (obj.isDownloadable()) {
			final VirtualMediaItem item = (VirtualMediaItem) obj;
			final MediaItem item2 = item.getPrimaryItem();
			if (item2 != null)
				service = item2.getMediaDevice();
		} else {
			final MediaDevice tmpService = obj.getMediaDevice();
			if (tmpService != null && tmpService.getId().equals("RPCLOUD"))
				service = tmpService;
		}
		// canRename is always asked about obj itself, even when the device came from the primary
		// part.
		return service != null ? service.canRename(obj) : false;
	}

	/**
	 * Any transfer for the item with flag bit 0x10 makes the item not shareable; otherwise the
	 * type-8 device's canDownload decides.
	 */
	private boolean isShareable(MediaItem obj) {
		final MediaDevice service = DeviceManager.getInstance().getDeviceByType(8);
		boolean hasFlaggedTransfer = false;
		final List<TransferTask> transfers = TransferManager.getInstance().getTransfersForMedia(obj);
		for (final TransferTask task : transfers) {
			if ((task.getFlags() & 0x10) != 0) {
				hasFlaggedTransfer = true;
				break;
			}
		}
		return hasFlaggedTransfer ? false : service.canDownload(obj);
	}

	/**
	 * Same scan as isShareable without the device check; it is true as soon as one transfer has
	 * bit 0x10.
	 */
	private boolean hasShareFlag(MediaItem obj) {
		boolean hasFlag = false;
		final List<TransferTask> tasks = TransferManager.getInstance()
				.getTransfersForMedia(obj);
		for (final TransferTask task : tasks) {
			if ((task.getFlags() & 0x10) != 0) {
				hasFlag = true;
				break;
			}
		}
		return hasFlag;
	}

	/**
	 * The mask 0x60b covers bits 0, 1, 3, 9 and 10, so attributes 4 give false while 2 or 0x200
	 * give true.
	 */
	private boolean hasDeleteFlags(MediaItem obj) {
		final int v = obj.getAttributes();
		return (v & 0x60b) != 0;
	}

	/**
	 * Keeps the selected items isOwnedItem accepts; unshareItems uses this as its filter.
	 */
	public Set<MediaLibraryItem> getSupportedItems(SelectionSet items) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (isOwnedItem(libraryItem))
				result.add(libraryItem);
		}
		return result;
	}

	/**
	 * @param clusterName
	 *            group name whose media items are left out, or null
	 */
	public Set<MediaLibraryItem> getItemsExcludingTag(SelectionSet items, String clusterName) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			// Only items isSharable accepts are considered. When clusterName is given, a MediaItem
			// already in that group is left out, so with clusterName Trip an item in groups [Trip,
			// Home] is dropped and one in [Home] is kept.
			if (isSharable(libraryItem)) {
				boolean shouldAdd = false;
				if (clusterName != null) {
					if (libraryItem instanceof MediaItem) {
						final List<String> groupList = ((MediaItem) libraryItem)
								.getGroupNameList();
						if (!groupList.contains(clusterName)) {
							shouldAdd = true;
						}
					} else {
						shouldAdd = true;
					}
				} else {
					shouldAdd = true;
				}

				if (shouldAdd)
					result.add(libraryItem);
			}
		}
		return result;
	}

	/**
	 * Keeps the items isItemInServices accepts; deleteItems uses this to choose what to delete.
	 */
	public Set<MediaLibraryItem> getItemsForServices(SelectionSet items, List<MediaDevice> services) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (isItemInServices(libraryItem, services))
				result.add(libraryItem);
		}
		return result;
	}

	/**
	 * An item qualifies when canSendItem allows it or isItemNewerThanService holds for it.
	 */
	public Set<MediaLibraryItem> getItemsForService(SelectionSet items, MediaDevice service) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (canSendItem(libraryItem, service)
					|| isItemNewerThanService(libraryItem, service))
				result.add(libraryItem);
		}
		return result;
	}

	/**
	 * Splits the removable MediaItems from getMediaItems by price, then either reports the priced
	 * ones or processes the unpriced ones, never both.
	 */
	public void processItems(SelectionSet items, OperationListener listener) {
		final Set<MediaItem> enterpriseItems = new HashSet<MediaItem>();
		final List<MediaLibraryItem> purchaseItems = new ArrayList<MediaLibraryItem>();

		for (final MediaLibraryItem libraryItem : getMediaItems(items)) {
			final MediaItem item = (MediaItem) libraryItem;
			if (item.getPrice() > 0)
				purchaseItems.add(item);
			else
				enterpriseItems.add(item);
		}

		// If any item has a price, the listener gets code 0 with the priced items in the sixth
		// argument after two empty lists, and nothing is processed. Only with no priced item are
		// the others handed to MediaItemProcessor; with neither kind, the listener is not called.
		if (purchaseItems.size() > 0) {
			if (listener != null)
				listener.onResult(this,
						0,
						null,
						new ArrayList<MediaLibraryItem>(),
						new ArrayList<MediaLibraryItem>(),
						purchaseItems,
						new ArrayList<Exception>()
				);
		} else if (enterpriseItems.size() > 0)
			new MediaItemProcessor().process(enterpriseItems, listener);
	}

	/**
	 * Creates a cloud collection named clusterName from every sharable selected item in one
	 * createCollection call on the type-8 device.
	 */
	public void createCollection(SelectionSet items, String clusterName, String ownerId, OperationListener listener) {
		final Set<MediaLibraryItem> members = getAllItems(items);
		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> videoTimeoutList = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> collections = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final ArrayList<MediaLibraryItem> eventGroups = new ArrayList<MediaLibraryItem>();
		eventGroups.addAll(members);

		// The event id joins the name, the current time in milliseconds and a fixed suffix, so
		// Trip at 123 gives Trip123Create_Collection.
		String eventId = clusterName + System.currentTimeMillis() + "Create_Collection";
		MediaAnalytics.getInstance().createEvent(eventId);
		MediaAnalytics.getInstance().setTriggerSource(20);
		final CloudDevice service = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);
		// GroupCreateCallback receives every result list, the listener and eventId, so the report
		// is tied to the analytics event created above.
		service.createCollection(clusterName, eventGroups, ownerId, new GroupCreateCallback(this, collections, eventGroups, timeoutItems, clusterName, failedItems, listener, videoTimeoutList, eventId));
	}

	/**
	 * Deletes the selected items accepted for the given services, one deleteObject call per item,
	 * with every callback sharing the same result lists and listener.
	 */
	public void deleteItems(SelectionSet items, List<MediaDevice> services, HashMap<String, Object> hashMap, OperationListener listener) {
		final Set<MediaLibraryItem> filteredItems = getItemsForServices(items, services);
		// The RemoveShareOnly key only needs to be present, as its value is not read. It adds
		// items with cloud attributes 4 even when no service accepts them.
		if (hashMap.containsKey("RemoveShareOnly")) {
			Set<MediaLibraryItem> vitem = collectItemsWithType(items);
			filteredItems.addAll(vitem);
		}
		final List<MediaLibraryItem> itemsToRemove = new ArrayList<MediaLibraryItem>();
		itemsToRemove.addAll(filteredItems);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();
		// delete_option must hold an Integer. When it is 2, each member of a selected group gets
		// its own Delete analytics event before the group is deleted.
		final Integer deleteOption = (Integer) hashMap.get("delete_option");

		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			// Selected items that failed the filter are collected in otherItems and get no device
			// call.
			if (!filteredItems.contains(libraryItem)) {
				otherItems.add(libraryItem);
				continue;
			}

			if (libraryItem instanceof MediaItemGroup && deleteOption == 2) {
				final MediaItemGroup group = (MediaItemGroup) libraryItem;
				final List<MediaItem> mItems = group.getItems();
				for (final MediaItem aItem : mItems) {
					MediaAnalytics.getInstance().createEvent(aItem.getGlobalPersistentId() + "Delete" + aItem.getServiceId());
				}
			}

			// itemsToRemove starts as a copy of all filtered items and, like the other lists and
			// deleteOption, is the same object in each callback.
			deleteObject(libraryItem, services, hashMap, new MixedAddCallback(this, itemsToRemove, libraryItem, timeoutItems, errors, failedItems, listener, otherItems, deleteOption));
		}

	}

	/**
	 * Queues a transfer to service for each selected item getItemsForService accepts, then reports
	 * once, without callbacks.
	 */
	public void sendToService(SelectionSet items, MediaDevice service, OperationListener listener) {
		final Set<MediaLibraryItem> filteredItems = getItemsForService(items, service);
		final List<MediaLibraryItem> itemsToRemove = new ArrayList<MediaLibraryItem>();
		itemsToRemove.addAll(filteredItems);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();
		final List<MediaItem> mItems = new ArrayList<MediaItem>();

		for (final MediaLibraryItem item : filteredItems) {
			// Every accepted item is cast to MediaItem, so getItemsForService must only return
			// MediaItems.
			mItems.add((MediaItem) item);
		}

		// The transfer record for all items is written before any transfer is queued.
		TransferNotifier.getInstance().addRecord(mItems, service.getId());

		// A failing queueTransfer is caught and collected, so the remaining items are still
		// queued.
		for (final MediaItem item : mItems) {
			try {
				service.queueTransfer(item);
			} catch (final Exception e) {
				errors.add(e);
			}
		}

		// The listener runs synchronously once queueing ends, with code 4 and the service id. The
		// failed, other and timeout lists are never filled in this method.
		if (listener != null) {
			listener.onResult(this, 4, service.getId(), failedItems, otherItems, timeoutItems, errors);
		}
	}

	public void sendToServiceSession(SelectionSet items, MediaDevice service, String sessionId, OperationListener listener) {
		final Set<MediaLibraryItem> filteredItems = getItemsForService(items, service);
		final List<MediaLibraryItem> itemsToRemove = new ArrayList<MediaLibraryItem>();
		itemsToRemove.addAll(filteredItems);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();
		final List<MediaItem> mItems = new ArrayList<MediaItem>();

		for (final MediaLibraryItem item : filteredItems) {
			mItems.add((MediaItem) item);
		}

		// Records the items under sessionId through addCollectionRecord instead of addRecord.
		TransferNotifier.getInstance().addCollectionRecord(mItems, service.getId(), sessionId);

		for (final MediaItem item : mItems) {
			try {
				service.queueTransfer(item);
			} catch (final Exception e) {
				errors.add(e);
			}
		}

		if (listener != null) {
			// This is the same flow as sendToService, but it records the session and reports
			// code 15 with the session id instead of the service id.
			listener.onResult(this, 15, sessionId, failedItems, otherItems, timeoutItems, errors);
		}
	}

	/**
	 * Plays the first MediaItem in the selection, casting it when a cast session is active and
	 * falling back to the upload prompt on a cast error.
	 */
	public void playItems(SelectionSet items, boolean resume) {
		final Set<MediaLibraryItem> itemList = items.getItems();
		for (final MediaLibraryItem item : itemList) {
			if (item instanceof MediaItem) {
				final MediaItem mItem = (MediaItem) item;
				// The cast path runs only when chromecastMode is on and ChromeController reports
				// active playback; the item to cast comes from resolveMatchingItem, and the local
				// video player is shown as well.
				if (AppConfig.chromecastMode
						&& ChromeController.getInstance().isPlaybackActive()) {
					try {
						final MediaItem cItem = mItem.resolveMatchingItem(
								true, -1);
						ChromeController.getInstance().setMediaItemToCast(
								cItem, resume, false);
						VideoPlayerController.showVideoPlayer(mItem, resume);
					} catch (final CastErrorException e) {
						// A cast error shows the upload prompt with its code instead of the
						// player.
						showCastPrompt(mItem, resume, e.getCode());
					}
				} else {
					VideoPlayerController.showVideoPlayer(mItem, resume);
				}
				// Stops after the first MediaItem the set yields; later items are ignored and
				// earlier non-MediaItem entries are skipped.
				break;
			}
		}
	}

	/**
	 * Sends volume to the device of every part of the item, marking exactly one update with true.
	 */
	public void setItemVolume(MediaItem item, double volume) {
		if (item.isDownloadable()) {
			final VirtualMediaItem unifiedItem = (VirtualMediaItem) item;
			final List<MediaItem> mediaItems = unifiedItem.resolveOrientationFromFile();
			int index = 0;
			for (final MediaItem media : mediaItems) {
				if (media != null && media.getMediaDevice() != null)
					media.getMediaDevice().updatePlayback(media, volume, index == 0 ? true : false, new NoOpCallbackB(this));
				// index only moves from 0 to 1, so the first part gets true and each later part
				// false; parts A, B and C get true, false and false. A skipped null first part
				// still uses up the true.
				index = index == 0 ? 1 : index;
			}
		} else {
			if (item != null && item.getMediaDevice() != null)
				item.getMediaDevice().updatePlayback(item, volume, true, new NoOpCallbackC(this));

			// After the item's own update with true, each other part of its virtual item, if any,
			// gets false. The check is by reference, so only the very same object is skipped.
			VirtualMediaItem vItem = item.getVirtualMediaItem();
			if (vItem != null) {
				for (final MediaItem vmedia : vItem.resolveOrientationFromFile()) {
					if (item != vmedia) {
						vmedia.getMediaDevice().updatePlayback(vmedia, volume, false, new NoOpCallbackD(this));
					}
				}
			}
		}
	}

	/**
	 * A virtual item stops the session only on parts with attribute bit 4 set; any other item
	 * stops it on its own device.
	 */
	public void stopPlaybackSession(final MediaItem item, final String sessionId) {
		if (item.isDownloadable()) {
			final VirtualMediaItem unifiedItem = (VirtualMediaItem) item;
			final List<MediaItem> mediaItems = unifiedItem.resolveOrientationFromFile();
			for (final MediaItem media : mediaItems) {
				if ((media.getAttributes() & 4) != 0) {
					AppLog.debug("PC info", "stopPlaybackSession found a pc hsoting item sessionId : " + sessionId);
					stopSession(media, sessionId);
				}
			}
		} else
			stopSession(item, sessionId);
	}

	/**
	 * Cancels the item's transfers whose source info is the same object as device, compared by
	 * reference.
	 */
	public void closeSessions(final MediaItem item, final MediaDevice device) {
		final List<TransferTask> tasks = TransferManager.getInstance().getTransfersForMedia(item);
		for (final TransferTask task : tasks) {
			if (task.getSourceInfo() == device) {
				task.cancel();
			}
		}
	}

	/**
	 * Adds the participants through the type-8 CloudDevice, passing the listener straight through.
	 */
	public void sendInvitations(List<MediaShareParticipant> emails, DeviceCallback listener) {
		((CloudDevice) DeviceManager.getInstance().getDeviceByType(8)).addShareParticipants(emails, listener);
	}

	/**
	 * Wraps the single item in a SelectionSet so it takes the same path as processItems.
	 */
	public void processItem(MediaLibraryItem libraryItem, OperationListener listener) {
		final SelectionSet items = new SelectionSet(libraryItem);
		processItems(items, listener);
	}

	/**
	 * Starts a rename for one item or group, with fresh result lists for that one operation.
	 */
	public void renameItem(MediaLibraryItem libraryItem, String title, OperationListener listener) {
		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();

		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			// Groups are renamed through renameGroup. Any other type does nothing, and the listener
			// is never called.
			renameItemParts(item, title, new ItemAddCallback(this, timeoutItems, libraryItem, errors, failedItems, listener, otherItems));
		} else if (libraryItem instanceof MediaItemGroup) {
			final MediaItemGroup group = (MediaItemGroup) libraryItem;
			renameGroup(group, title, new ItemAddReportCallback(this, timeoutItems, libraryItem, errors, failedItems, listener, otherItems));
		}
	}

	/**
	 * Wraps the single item in a SelectionSet, so it is still filtered by getItemsForService
	 * before any transfer.
	 */
	public void sendItemToService(MediaLibraryItem libraryItem, MediaDevice service, OperationListener listener) {
		final SelectionSet items = new SelectionSet(libraryItem);
		sendToService(items, service, listener);
	}

	/**
	 * Records the item as a transfer to service and opens a stream for it with the given muxer
	 * factory, then reports once.
	 */
	public void submitItem(MediaLibraryItem libraryItem, MediaDevice service, MuxerFactory muxerFactory,
			OperationListener listener) {
		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();
		final List<MediaItem> mItems = new ArrayList<MediaItem>();

		// libraryItem must be a MediaItem, because it is cast here and again for openStream.
		mItems.add((MediaItem) libraryItem);
		TransferNotifier.getInstance().addRecord(mItems, service.getId());

		try {
			service.openStream((MediaItem) libraryItem, muxerFactory);
		} catch (final Exception e) {
			errors.add(e);
		}

		if (listener != null) {
			// Code 4 and the service id, as in sendToService. Only errors from openStream can
			// be non-empty.
			listener.onResult(this, 4, service.getId(), failedItems, otherItems, timeoutItems, errors);
		}
	}

	public void playItem(MediaLibraryItem libraryItem, boolean resume) {
		final SelectionSet items = new SelectionSet(libraryItem);
		playItems(items, resume);
	}

	/**
	 * True when any member whose attributes share no bit with 3 can be sent to the type-3 device;
	 * an empty group gives false.
	 */
	public boolean isGroupShared(MediaItemGroup group) {
		final List<MediaItem> items = group.getItems();
		boolean hasItemToSend = false;
		final MediaDevice cloudDevice = DeviceManager.getInstance()
				.getDeviceByType(3);
		for (final MediaItem libraryItem : items) {
			if ((libraryItem.getAttributes() & 3) == 0)
				hasItemToSend |= canSendItem(libraryItem, cloudDevice);
		}
		return hasItemToSend;
	}

	/**
	 * Only a MediaItem can be removable, decided by hasDeleteFlags; any other type gives false.
	 */
	public boolean isRemovable(MediaLibraryItem libraryItem) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return hasDeleteFlags(item);
		} else if (libraryItem instanceof MediaItemGroup) {

		}
		return false;
	}

	/**
	 * A MediaItem is checked by canHandle; a group qualifies when any listed service can play it,
	 * so an empty list gives false.
	 */
	public boolean isItemInServices(MediaLibraryItem libraryItem, List<MediaDevice> services) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return canHandle(item, services);
		} else if (libraryItem instanceof MediaItemGroup) {
			final MediaItemGroup group = (MediaItemGroup) libraryItem;
			boolean hasService = false;
			for (final MediaDevice service : services)
				hasService |= service.canPlayGroup(group);
			return hasService;
		}
		return false;
	}

	/**
	 * True only for a virtual item with both a local copy and a primary part, when
	 * VideoQuality.lower of the requested quality and the local copy's quality is known and ranks
	 * above the primary part's quality.
	 */
	public boolean isNewerThan(MediaLibraryItem libraryItem, VideoQuality quality) {
		boolean newerThan = false;
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			if (item instanceof VirtualMediaItem) {
				final VirtualMediaItem virtualMediaItem = (VirtualMediaItem) item;
				if (virtualMediaItem.getSelfIfLocal() != null) {
					if (virtualMediaItem.getPrimaryItem() != null) {
						VideoQuality qualityMax = VideoQuality.lower(quality,
								VideoQuality
										.fromItem(virtualMediaItem
												.getSelfIfLocal()));
						if (qualityMax != VideoQuality.UNKNOWN)
							newerThan = qualityMax.compareTo(VideoQuality
									.fromItem(virtualMediaItem
											.getPrimaryItem())) > 0;
					}
				}
			}
		}
		return newerThan;
	}

	/**
	 * Applies only to a CloudDevice and a virtual item with both a primary part and a local copy;
	 * true when the primary part's quality ranks below the local copy's default quality.
	 */
	public boolean isItemNewerThanService(MediaLibraryItem libraryItem, MediaDevice service) {
		boolean newerThan = false;

		if (service instanceof CloudDevice) {
			if (libraryItem instanceof VirtualMediaItem) {
				final MediaItem primaryItem = ((VirtualMediaItem) libraryItem)
						.getPrimaryItem();
				final MediaItem selfMediaItem = ((VirtualMediaItem) libraryItem)
						.getSelfIfLocal();
				if (primaryItem != null && selfMediaItem != null)
					newerThan = VideoQuality.fromItem(primaryItem).compareTo(
							VideoQuality.defaultFor(selfMediaItem)) < 0;
			}
		}

		return newerThan;
	}

	/**
	 * A MediaItem can be sent when no transfer for it already comes from this service and the
	 * service can play it.
	 */
	public boolean canSendItem(MediaLibraryItem libraryItem, MediaDevice service) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return !isItemInService(libraryItem, service)
					&& service.canPlay(item);
		}
		return false;
	}

	/**
	 * Keeps the selected items isRemoteItem accepts; unmarkItems uses this as its filter.
	 */
	public Set<MediaLibraryItem> getEditableItems(SelectionSet items) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (isRemoteItem(libraryItem))
				result.add(libraryItem);
		}
		return result;
	}

	/**
	 * Unshares each selected item isOwnedItem accepts through removeItem, with every callback
	 * sharing the result lists and listener; the rest go to otherItems.
	 */
	public void unshareItems(SelectionSet items, OperationListener listener) {
		final Set<MediaLibraryItem> filteredItems = getSupportedItems(items);
		final List<MediaLibraryItem> itemsToRemove = new ArrayList<MediaLibraryItem>();
		itemsToRemove.addAll(filteredItems);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();

		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (!filteredItems.contains(libraryItem)) {
				otherItems.add(libraryItem);
				continue;
			}
			if (libraryItem instanceof MediaItem)
				MediaAnalytics.getInstance().createEvent(libraryItem.getGlobalPersistentId() + "Unshare");
			removeItem((MediaItem) libraryItem, new ItemRemoveCallback(this,
					itemsToRemove, libraryItem, timeoutItems, errors,
					failedItems, listener, otherItems));
		}
	}

	/**
	 * Adds the sharable selected items not already in clusterId to the cloud collection in one
	 * call, and reports the rest as unclaimed.
	 */
	public void addItemsToCollection(SelectionSet items, String clusterId, String ownerId, OperationListener listener) {
		final Set<MediaLibraryItem> itemsToAdd = getItemsExcludingTag(items, clusterId);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> videoTimeoutList = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();
		final ArrayList<MediaLibraryItem> eventGroups = new ArrayList<MediaLibraryItem>();

		eventGroups.addAll(itemsToAdd);

		final List<MediaLibraryItem> unclaimedItems = new ArrayList<MediaLibraryItem>();
		unclaimedItems.addAll(items.getItems());
		// unclaimedItems are the selected items getItemsExcludingTag rejected, such as unsharable
		// ones or ones already in the collection.
		unclaimedItems.removeAll(itemsToAdd);

		final CloudDevice service = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);
		String eventId = ownerId + System.currentTimeMillis() + "Add_To_Collection";
		MediaAnalytics.getInstance().createEvent(eventId);
		MediaAnalytics.getInstance().setTriggerSource(20);
		final ArrayList<String> titles = new ArrayList<String>();
		titles.add(clusterId);
		// If nothing qualifies, the listener gets code 14 with ownerId right away and no cloud
		// call is made.
		if (eventGroups.size() == 0) {
			if (listener != null)
				listener.onResult(this,
						14, ownerId,
						unclaimedItems,
						failedItems,
						videoTimeoutList, errors);
		} else
			service.addToCollection(eventGroups, titles, new PlaylistAddCallback(this,
					videoTimeoutList, eventGroups, errors, unclaimedItems,
					listener, ownerId, failedItems, eventId));
	}

	/**
	 * Removes the participants through the type-8 CloudDevice, passing the listener straight
	 * through.
	 */
	public void removeParticipants(List<MediaShareParticipant> participants, DeviceCallback listener) {
		((CloudDevice) DeviceManager.getInstance().getDeviceByType(8)).removeShareParticipants(participants, listener);
	}

	/**
	 * Wraps the single item in a SelectionSet and routes it through unmarkItems, so it must pass
	 * isRemoteItem.
	 */
	public void unshareItem(MediaLibraryItem libraryItem, OperationListener listener) {
		unmarkItems(new SelectionSet(libraryItem), listener);
	}

	/**
	 * Passes on the TransferManager answer unchanged.
	 */
	public boolean hasFlaggedSpecialTransfer() {
		if (TransferManager.getInstance().hasFlaggedSpecialTransfer()) {
			return true;
		}
		return false;
	}

	/**
	 * Only a MediaItem can be owned, decided by isSharedItem; any other type gives false.
	 */
	public boolean isOwnedItem(MediaLibraryItem libraryItem) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return isSharedItem(item);
		} else if (libraryItem instanceof MediaItemGroup) {

		}
		return false;
	}

	/**
	 * True as soon as one transfer for the item has a source id equal to the service id;
	 * non-MediaItems give false.
	 */
	public boolean isItemInService(MediaLibraryItem libraryItem, MediaDevice service) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			final List<TransferTask> tasks = TransferManager.getInstance().getTransfersForMedia(item);
			final String serviceId = service.getId();
			for (TransferTask transferTask : tasks) {
				if (transferTask.getSourceId().equals(serviceId)) {
					return true;
				}
			}
		}
		return false;
	}

	public void resumeSpecialTransfer() {
		TransferManager.getInstance().resumeSpecialTransfer();
	}

	/**
	 * Keeps the selected items isSyncable accepts; enableOffline and disableOffline share this
	 * filter.
	 */
	public Set<MediaLibraryItem> getItemsForDownload(SelectionSet items) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (isSyncable(libraryItem)) {
				result.add(libraryItem);
			}
		}
		return result;
	}

	/**
	 * Deletes each selected item isRemoteItem accepts through unmarkItem, with every callback
	 * sharing the result lists and listener; the rest go to otherItems.
	 */
	public void unmarkItems(SelectionSet items, OperationListener listener) {
		final Set<MediaLibraryItem> filteredItems = getEditableItems(items);
		final List<MediaLibraryItem> itemsToRemove = new ArrayList<MediaLibraryItem>();
		itemsToRemove.addAll(filteredItems);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();

		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (!filteredItems.contains(libraryItem)) {
				otherItems.add(libraryItem);
				continue;
			}
			unmarkItem((MediaItem) libraryItem, new ItemDeleteCallback(this, itemsToRemove,
					libraryItem, timeoutItems, errors, failedItems, listener,
					otherItems));
		}
	}

	public boolean isGroup(MediaLibraryItem libraryItem) {
		return (libraryItem instanceof MediaItemGroup);
	}

	/**
	 * Keeps the selected MediaItems that isRemovable accepts, which is the input processItems
	 * splits by price.
	 */
	public Set<MediaLibraryItem> getMediaItems(SelectionSet items) {
		final Set<MediaLibraryItem> result = new HashSet<MediaLibraryItem>();
		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (!(libraryItem instanceof MediaItem))
				continue;
			if (!isRemovable(libraryItem))
				continue;
			result.add(libraryItem);
		}
		return result;
	}

	/**
	 * Sets the offline flag on each item isSyncable accepts, one setItemFlag call per item; the
	 * rest go to otherItems.
	 */
	public void enableOffline(SelectionSet items, OperationListener listener) {
		final Set<MediaLibraryItem> filteredItems = getItemsForDownload(items);
		final List<MediaLibraryItem> itemsToRemove = new ArrayList<MediaLibraryItem>();
		itemsToRemove.addAll(filteredItems);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();

		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (!filteredItems.contains(libraryItem)) {
				otherItems.add(libraryItem);
				continue;
			}
			updateItemState(true, (MediaItem) libraryItem,
					new ItemDeleteReportCallback(this, itemsToRemove,
							libraryItem, timeoutItems, errors, failedItems,
							listener, otherItems));
		}
	}

	/**
	 * Only a MediaItem can be deleted, decided by canDeleteItem; any other type gives false.
	 */
	public boolean canDelete(MediaLibraryItem libraryItem) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return canDeleteItem(item);
		}
		return false;
	}

	/**
	 * A null clusterName makes getItemsExcludingTag keep every sharable item.
	 */
	public Set<MediaLibraryItem> getAllItems(SelectionSet items) {
		return getItemsExcludingTag(items, null);
	}

	/**
	 * Clears the offline flag on the same items enableOffline would choose, with
	 * ItemRemoveQuietCallback as the callback.
	 */
	public void disableOffline(SelectionSet items, OperationListener listener) {
		final Set<MediaLibraryItem> filteredItems = getItemsForDownload(items);
		final List<MediaLibraryItem> itemsToRemove = new ArrayList<MediaLibraryItem>();
		itemsToRemove.addAll(filteredItems);

		final List<MediaLibraryItem> failedItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> otherItems = new ArrayList<MediaLibraryItem>();
		final List<MediaLibraryItem> timeoutItems = new ArrayList<MediaLibraryItem>();
		final List<Exception> errors = new ArrayList<Exception>();

		final Set<MediaLibraryItem> libraryItems = items.getItems();
		for (final MediaLibraryItem libraryItem : libraryItems) {
			if (!filteredItems.contains(libraryItem)) {
				otherItems.add(libraryItem);
				continue;
			}
			updateItemState(false, (MediaItem) libraryItem,
					new ItemRemoveQuietCallback(this, itemsToRemove,
							libraryItem, timeoutItems, errors, failedItems,
							listener, otherItems)

					);
		}
	}

	/**
	 * Only a MediaItem counts, decided by isRemoteOwned; any other type gives false.
	 */
	public boolean isRemoteItem(MediaLibraryItem libraryItem) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return isRemoteOwned(item);
		} else if (libraryItem instanceof MediaItemGroup) {

		}
		return false;
	}

	/**
	 * Only a MediaItem can be sharable, decided by isShareable; any other type gives false.
	 */
	public boolean isSharable(MediaLibraryItem libraryItem) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return isShareable(item);
		}
		return false;
	}

	/**
	 * Only a MediaItem is checked, by hasShareFlag; any other type gives false.
	 */
	public boolean hasFlagged(MediaLibraryItem libraryItem) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			return hasShareFlag(item);
		}
		return false;
	}

	/**
	 * True only while the WebVideoDevice type reports state 3 and that device can browse the item.
	 */
	public boolean isSyncable(MediaLibraryItem libraryItem) {
		if (libraryItem instanceof MediaItem) {
			final MediaItem item = (MediaItem) libraryItem;
			final MediaDevice service = DeviceManager.getInstance().getDeviceByType(WebVideoDevice.TYPE);
			final boolean isActiveConnection = (service.getState2() == 3);
			return isActiveConnection && service.canBrowse(item);
		}
		return false;
	}

}
