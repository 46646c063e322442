/*
 * Base class for a media device. It holds the device's identity and guards connection state, name
 * and user with their own locks, while other mutable fields use the instance monitor. It posts
 * NotificationCenter events when state, name or refresh status change. Per-type max bitrate and
 * multi-rate settings live in AppSettings, with a static in-memory cache in front. Many operations
 * have a base behaviour that throws UnsupportedOperationException, reports through the callback or
 * does nothing. Delete, rename and playback updates save through MediaLibrary and call back once
 * the save finishes.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.os.Build;

import unnamed.TransferManager;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.stickeredphotoeditor.EditorModel;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.emojimatics.EmojimaticSource;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.FeatureFlags;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Device implements Closeable {
	private Context context;
	private int type;
	private String id;
	private URL shareUrl;
	private String title;
	private String name;
	private int state;
	/**
	 * stateLock guards state and name, and userLock guards user. Title, host, share URL, extras,
	 * refresh status and status code are guarded by the instance monitor.
	 */
	private Object stateLock;
	private Object userLock;
	private volatile User user;
	private HashMap<String, Object> extras;
	private boolean refreshing;
	private Date lastRefreshDate;
	private String host;
	private int statusCode;

	/**
	 * Per-process caches of the AppSettings values for each device type, each locked on its own
	 * map. A type is read from AppSettings once; later changes reach the cache only through
	 * putMaxBitrate and putMultiRate.
	 */
	protected static HashMap<Integer, Integer> maxBitrateByType = new HashMap<>();
	protected static HashMap<Integer, Boolean> multiRateByType = new HashMap<>();

	public interface OperationCallback {
		void onCompleted(Device device, Exception err);
	}

	public interface UrlCallback {
		void onUrlResolved(URL url, Exception err);
	}

	public interface NameChangeCallback extends OperationCallback {
		void onNameChanged(Device device, String newName, Exception err);
	}

	public interface DataCallback {
		void onDataLoaded(Device device, HashMap<String, Object> data, Exception err);
	}

	public interface RequestCallback {
		void onRequestComplete(Device device, HashMap<PropertyKey, Object> data, boolean fromCache, int timeout, Exception err);
	}

	public interface ShareUrlListener {
		void deviceDidResolveShareURL(Device device, MediaItem item, Exception err);
	}

	public interface QueryCallback {
		void onQueryComplete(Device device, HashMap<PropertyKey, Object> result, boolean finalResponse, Exception err);
	}

	public interface SaveCallback {
		public void onSaved(Device device, Exception err);
	}

	/**
	 * One-shot per device type. The first call stores the flag and the value; every later call
	 * does nothing, whatever forced is, so a value set afterwards through putMultiRate is kept.
	 */
	public static void setMultiRateForced(int deviceType, boolean forced) {
		if (!AppSettings.getBoolean("is_multi_rate_forced_for_device_type_" + deviceType, false)) {
			AppSettings.putBoolean("is_multi_rate_forced_for_device_type_" + deviceType, true);
			putMultiRate(deviceType, forced);
		}
	}

	public static boolean isMultiRateEnabled(int deviceType) {
		// Amazon devices off Wi-Fi always get multi-rate, and this skips the cache and settings.
		// In the model checks below, && binds tighter than ||, so each model matches only with its
		// own manufacturer, e.g. Nexus 5 only on LGE.
		if (Build.MANUFACTURER.toLowerCase().contains("amazon") && !ApplicationState.getInstance().isWiFi()) {
			return true;
		} else if ((Build.MODEL.contains("Nexus 4") || Build.MODEL.contains("Nexus 5")) && Build.MANUFACTURER.contains("LGE") ||
				Build.MODEL.contains("XT1053") && Build.MANUFACTURER.contains("motorola") ||
				(Build.MODEL.contains("GT-I9505G") || Build.MODEL.contains("SCV32")) && Build.MANUFACTURER.toLowerCase().contains("samsung") ||
				(Build.MODEL.contains("KYY24") && Build.MANUFACTURER.toLowerCase().contains("kyocera") ||
						Build.MODEL.contains("SHV33") && Build.MANUFACTURER.toLowerCase().contains("sharp") ||
						Build.MODEL.contains("HWT31") && Build.MANUFACTURER.toLowerCase().contains("huawei"))) {
			// these models get multi-rate forced off once
			setMultiRateForced(deviceType, false);
		} else if (Build.MODEL.contains("GT-I8190")  && Build.MANUFACTURER.contains("samsung")) {
			// This model gets multi-rate forced on, once per device type.
			setMultiRateForced(deviceType, true);
		}

		synchronized (multiRateByType) {
			// On a cache miss the stored setting is read, defaulting to false, and cached. For
			// example, type 4 with nothing stored yields false from then on in this process.
			Boolean multiRate = multiRateByType.get(deviceType);
			if (multiRate == null) {
				multiRate = AppSettings.getBoolean("multi_rate_for_device_type_" + deviceType, false);
				multiRateByType.put(deviceType, multiRate);
			}

			return multiRate;
		}
	}

	/**
	 * Returns -1 for any type other than 4, 8, 128 and 256. Type 8 on a device that is not low-end
	 * and off Wi-Fi falls through to the shared case and gets 2300; on a low-end device it gets
	 * 800 on any network.
	 */
	private static int getDefaultMaxBitrate(int deviceType) {
		boolean isWiFi = ApplicationState.getInstance().isWiFi();

		switch (deviceType) {
			case 4:
				return FeatureFlags.isLowEndDevice() ? 900 : 1500;

			case 8:
				if (FeatureFlags.isLowEndDevice()) {
					return 800;
				}

				// fall through

			case 128:
			case 256:
				return isWiFi ? 4900 : 2300;

			default:
				Logger.warn("RP-Device", "Cannot determine default max streaming bitrate for device type: " + deviceType);
				break;
		}

		return -1;
	}

	protected Device(Context context, int type, String id, String name, int state)
	{
		// Throws NullPointerException if id, name or context is null; type and state are not
		// checked.
		if (id == null || name == null || context == null) { throw new NullPointerException(); }

		this.context = context;
		this.type = type;
		this.id = id;
		this.name = name;
		this.state = state;
		stateLock = new Object();
		userLock = new Object();
	}

	/**
	 * Dispatches to the type-specific check for the kind of the given entity.
	 * @param entity the MediaEntity for which to determine the support level
	 * @return true if the Device can handle the entity, and false otherwise
	 */
	public final boolean canHandle(MediaEntity entity) {
		if (entity == null) {
			return false;
		}

		// Flags are tested in this order and the first true one picks the check, so an entity that
		// is both purchased and selectable goes to isItemDownloadable. Each branch casts the
		// entity to the class its check needs.
		if (entity.isPurchased()) {
			return isItemDownloadable((MediaItem)entity);
		}

		if (entity.isSelectable()) {
			return isItemStreamable((MediaItem)entity);
		}

		if (entity.isLocked()) {
			return acceptsItem((MediaItem)entity);
		}

		if (entity.isSearchable()) {
			return supportsGroup(((RealTimesGroup)entity).getItemGroup());
		}

		if (entity.isRenamable()) {
			return supportsItem(((PhotoCollage)entity).getCollageItem());
		}

		if (entity.isArchived()) {
			return supportsItem(((EditorModel)entity).getEditedItem());
		}

		if (entity.isSyncable()) {
			return supportsItem(((EmojimaticSource)entity).getSourceItem());
		}

		// An entity with none of these flags is not handled.
		return false;
	}

	public Transfer download(MediaItem item) throws NotEnoughStorageException {
		TransferManager xm = TransferManager.getInstance();
		return xm.queueDownload(this, item);
	}

	public Transfer downloadOriginal(MediaItem item) {
		TransferManager xm = TransferManager.getInstance();
		// Unlike download, this passes 0 and the NOCOMPRESS transcoder profile to
		// queueDownloadWithProfile, and it declares no storage exception.
		return xm.queueDownloadWithProfile(this, item, 0, HelixVideoTranscoder.Profile.NOCOMPRESS);
	}

	public Transfer startTransfer(MediaItem item, HelixVideoTranscoder.Profile xcode) throws NotEnoughStorageException {
		throw new UnsupportedOperationException();
	}

	/** Queues an upload of the item to this device. The base class always throws, like startTransfer. */
	public Transfer queueTransfer(MediaItem item) throws NotEnoughStorageException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Connects the device with the given parameters. The base class reports failure, like
	 * resolveShareUrl.
	 */
	public void connect(Map<String, Object> params, SaveCallback callback) {
		if (callback != null) {
			callback.onSaved(this, new UnsupportedOperationException("Not supported for this device."));
		}
	}

	public boolean addItems(List<MediaItem> items) {
		throw new UnsupportedOperationException();
	}

	public boolean supportsEntity(MediaEntity entity) {
		// Null, or any entity that is neither a MediaItem nor a MediaItemGroup, gives false.
		return entity instanceof MediaItem ? supportsItem((MediaItem) entity)
				: entity instanceof MediaItemGroup && supportsGroup((MediaItemGroup) entity);
	}

	public abstract boolean supportsItem(MediaItem item);

	public abstract boolean supportsGroup(MediaItemGroup group);

	public boolean isRemote() {
		return false;
	}

	public boolean isTypeSupported(int type) {
		return false;
	}

	protected abstract boolean isItemDownloadable(MediaItem item);

	public abstract boolean isEntityDownloadable(MediaEntity entity);

	public abstract boolean isItemStreamable(MediaItem item);

	public abstract boolean isEntityPlayable(MediaEntity entity);

	public boolean isUrlStreamable(URL url) {
		return false;
	}

	public boolean isUrlSupported(URL url) {
		return false;
	}

	public void resolveShareUrl(URL shareUrl, ShareUrlListener listener) {
		if (listener != null) {
			// The failure is reported with a null device and a null item rather than this device.
			listener.deviceDidResolveShareURL(null, null, new UnsupportedOperationException("Not supported for this device."));
		}
	}

	public abstract boolean acceptsEntity(MediaEntity entity);

	protected abstract boolean acceptsItem(MediaItem item);

	public void reset() {}

	public void release() throws IOException {}

	public void updateItem(MediaItem item, String imageUrl, OperationCallback callback) {}

	public void deleteEntity(MediaEntity entity, Map<String, Object> params, OperationCallback callback) {
		Exception err = null;
		// Removes the entity from the library unless params holds a fileOnly value other than
		// Boolean.FALSE. So fileOnly=true skips removal and reports success, while null params or
		// fileOnly=false remove it. Any exception from removal goes to the callback instead of
		// being thrown.
		if (params == null || params.get("fileOnly") == null || params.get("fileOnly") == Boolean.FALSE) {
			try {
				ArrayList<MediaEntity> entities = new ArrayList<MediaEntity>(1);
				entities.add(entity);
				MediaLibrary.getInstance().removeEntities(entities);
			} catch (Exception e) {
				err = e;
			}
		}
		if (callback != null) {
			callback.onCompleted(this, err);
		}
	}

	public void renameEntity(final MediaEntity entity, String name, final OperationCallback callback) {
		final Device device = this;
		MediaLibrary lib = MediaLibrary.getInstance();
		// entities on device types 0x8003 are saved as they are
		MediaEntity mediaEntity = (entity.isContainer()) ? ((EditableMediaItem) entity).getSourceEntity() : (entity.getDeviceCode() & 0x8003) != 0 ? entity : null;
		// A container saves its source entity. A non-container is saved itself only when its
		// device code shares a bit with 0x8003; otherwise the method returns without renaming or
		// calling back.
		if (mediaEntity == null) {
			return;
		}

		// Title and flags change on entity itself, which may differ from the saved mediaEntity.
		// The update opened here is closed in the save listener.
		entity.beginUpdate();
		entity.setTitle(name);
		int flags = entity.getFlags();
		// Clears bits 0x40 and 0x80; for example, flags 0xC5 become 0x05.
		if ((flags & 0xc0) != 0) {
			entity.setFlags(flags & ~0xc0);
		}
		lib.saveEntity(mediaEntity, new MediaLibrarySaveListener() {
			@Override
			public void mediaLibraryDidSave(MediaLibrary library, Exception err) {
				entity.endUpdate();
				if (callback != null) {
					callback.onCompleted(device, err);
				}
			}
		});
	}

	public void applySettings(Map<String, Object> settings, SaveCallback callback) {}

	public Map<String, String> getHeaders(URL deviceURL) {
		// Base devices add no headers, and each call returns a fresh mutable map.
		return new HashMap<String, String>();
	}

	public void requestItem(MediaItem item, int keys, boolean allowRetries, RequestCallback callback) {
		if (callback != null) {
			// Base reply, delivered synchronously: no data, not from cache, timeout 0 and no
			// error.
			callback.onRequestComplete(this, null, false, 0, null);
		}
	}

	public void requestItemWithOptions(MediaItem item, int keys, HashMap<PropertyKey, Object> options, boolean allowRetries, QueryCallback callback) {
		if (callback != null) {
			// Base reply: a null result marked as not final, with no error.
			callback.onQueryComplete(this, null, false, null);
		}
	}

	public void updatePlaybackPosition(final MediaEntity entity, double playbackPosition, boolean incrementPlayCount, final OperationCallback callback) {
		final Device device = this;
		Date date = new Date();
		entity.beginUpdate();
		// Items get a last-played date, a playback position and an optional play-count increment.
		// Searchable non-items, cast to RealTimesGroup, get only their last-play date. Every
		// entity gets the same date as its modification date.
		if (entity instanceof MediaItem) {
			MediaItem item = (MediaItem)entity;
			item.setLastPlayedDate(date);
			item.setPlaybackPosition(playbackPosition);
			if (incrementPlayCount) {
				item.setPlayCount(item.getPlayCount() + 1);
			}
		} else if (entity.isSearchable()) {
			((RealTimesGroup) entity).setLastPlayDate(date);
		}
		entity.setLastModificationDate(date);
		MediaLibrary.getInstance().saveEntity(entity, new MediaLibrarySaveListener() {
			@Override
			public void mediaLibraryDidSave(MediaLibrary library, Exception err) {
				// endUpdate runs whether or not the save failed. The error is logged only when a
				// callback was given.
				entity.endUpdate();
				if (callback != null) {
					if (err == null) {
						callback.onCompleted(device, null);
					} else {
						callback.onCompleted(device, err);
						Logger.error("RP-Device", "failed to update media item:", err);
					}
				}
			}
		});
	}

	public void queueItemRequest(MediaItem item, int keys, HashMap<PropertyKey, Object> options, boolean allowResponseUpdates, QueryCallback callback) {
		// allowResponseUpdates is passed as allowRetries, so subclasses that override
		// requestItemWithOptions receive it in that slot.
		requestItemWithOptions(item, keys, options, allowResponseUpdates, callback);
	}

	public File getFile(boolean createIfNonexistent) {
		// Base devices have no backing file, so any value of createIfNonexistent gives null.
		return null;
	}

	@Override
	public void close() {}

	public static HttpClientBase.RequestType getRequestType(int deviceType) {
		// Cloud type 8 downloads as DOWNLOAD_CLOUD_MP4; every other type uses plain DOWNLOAD.
		return deviceType == 8 ? HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4 : HttpClientBase.RequestType.DOWNLOAD;
	}

	public static HttpClientBase.RequestType getRequestTypeForFlags(int deviceType, int flags) {
		// Flags are compared for equality, not tested as bits. 0x8000 defers to the device type,
		// 0x10000 gives DOWNLOAD_PHOTO, and a combined 0x18000 falls back to DOWNLOAD.
		return flags == 0x8000 ? getRequestType(deviceType) :
				flags == 0x10000 ? HttpClientBase.RequestType.DOWNLOAD_PHOTO :
						HttpClientBase.RequestType.DOWNLOAD;
	}

	public static HttpClientBase.RequestType getRequestTypeWithFlag(int deviceType, int flags, boolean original) {
		// original overrides the flags and always gives DOWNLOAD.
		return original ? HttpClientBase.RequestType.DOWNLOAD : getRequestTypeForFlags(deviceType, flags);
	}

	public ImageRequest2 getImage(URL url, int width, int height, boolean disableCache) {
		// The base request ignores width, height and disableCache.
		return new ImageRequest2(url, 0, true);
	}

	protected void setState(int state) {
		boolean didChangeState = false;
		int oldState = 0;
		// Compares and swaps under stateLock. The notification carries the old state, is posted
		// only on a real change, and is sent after the lock is released so the lock is not held
		// while posting.
		synchronized (stateLock) {
			if (this.state != state) {
				oldState = this.state;
				this.state = state;
				didChangeState = true;
			}
		}
		if (didChangeState) {
			NotificationCenter.getDefaultCenter().postNotification("dev.state.change", Integer.valueOf(oldState), this);
		}
	}

	protected void setUser(User user) {
		synchronized (userLock) {
			this.user = user;
		}
	}

	public void setQuality(int quality) {}

	/** When the device last finished a refresh of its media (null before the first): the date its content sorts by. */
	public final synchronized Date getSortDate() {
		return lastRefreshDate;
	}

	public final synchronized boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing(boolean refreshing) {
		boolean didStateChange;
		// Stamps lastRefreshDate only on a true-to-false transition, when a refresh ends; starting
		// a refresh keeps the previous date. The notification goes out after the monitor is
		// released, and only when the value changed.
		synchronized (this) {
			didStateChange = this.refreshing != refreshing;
			if (this.refreshing && !refreshing) {
				lastRefreshDate = new Date();
			}
			this.refreshing = refreshing;
		}
		if (didStateChange) {
			NotificationCenter.getDefaultCenter().postNotification("dev.refreshingStateDidChange", null, this);
		}
	}

	protected void onExtraChanged(Object newValue, String key) {}

	public void putExtra(Object extra, String key) {
		Object oldExtra;
		synchronized (this) {
			// With no map yet, a null extra has nothing to clear, so no map is allocated.
			// Otherwise a null extra is stored as a null value under key rather than removing the
			// key.
			if (extras == null && extra == null) {
				return;
			}
			if (extras == null) {
				extras = new HashMap<String, Object>();
			}
			oldExtra = extras.put(key, extra);
		}
		// onExtraChanged fires only when old and new values differ by equals, with null counting
		// as a value. So "a" to "a" fires nothing, while null to "x" and "x" to null both fire. It
		// runs outside the monitor.
		if (oldExtra != null && !oldExtra.equals(extra) || extra != null && !extra.equals(oldExtra)) {
			onExtraChanged(extra, key);
		}
	}

	/** The status code of the device's last request to its service; 0 before any. */
	public synchronized int getStatusCode() {
		return statusCode;
	}

	protected synchronized void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public synchronized Object getExtra(String key) {
		return extras == null ? null : extras.get(key);
	}

	public final Context getContext() {
		return context;
	}

	public final String getDeviceId() {
		return id;
	}

	public String getId() { return getDeviceId(); }

	/** The device's identifier, its id: what the cloud keys its tokens and owned items by. */
	public String getIdentifier() { return getDeviceId(); }

	public int getDeviceType() { return getType(); }

	/** The host the device is reached at. */
	public synchronized void setHost(String host) { this.host = host; }

	public synchronized String getAddress() { return host; }

	public String getName() {
		synchronized (stateLock) {
			return name;
		}
	}

	public void setName(String name) {
		boolean didChange = false;
		synchronized (stateLock) {
			// The notification carries the new name. It is posted outside stateLock, and only when
			// the name differs by equals.
			didChange = !this.name.equals(name);
			this.name = name;
		}
		if (didChange) {
			NotificationCenter.getDefaultCenter().postNotification("dev.name.change", name, this);
		}
	}

	public final int getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	public final User getUser() {
		synchronized (userLock) {
			return user;
		}
	}

	public final int getType() {
		return type;
	}

	public synchronized void setTitle(String title) {
		this.title = title;
	}

	public synchronized String getTitle() {
		return title;
	}

	public synchronized void setShareUrl(String shareUrl) {
		this.shareUrl = new URL(shareUrl);
	}

	public synchronized String getShareUrlText() {
		// Requires setShareUrl to have run first, since shareUrl starts null.
		return shareUrl.toString();
	}

	public synchronized String getShareUrlValue() {
		return shareUrl.stringValue();
	}

	public synchronized int getMaxBitrate() {
		// Delegates to the static per-type value, so every device of the same type shares one max
		// bitrate.
		return getMaxBitrateForType(getType());
	}

	/**
	 * Updates the cache before persisting, so readers in this process see the new value at once.
	 */
	public static void putMaxBitrate(int deviceType, int bitrate) {
		synchronized (maxBitrateByType) {
			maxBitrateByType.put(deviceType, bitrate);
		}
		AppSettings.putInt("max_bitrate_for_device_type_" + deviceType, bitrate);
	}

	public static void putMultiRate(int deviceType, boolean multiRate) {
		synchronized (multiRateByType) {
			multiRateByType.put(deviceType, multiRate);
		}
		AppSettings.putBoolean("multi_rate_for_device_type_" + deviceType, multiRate);
	}

	public static int getMaxBitrateForType(int type) {
		// The first call for cloud type 8, tracked by a stored flag, overwrites any stored cloud
		// bitrate with the current default and sets the flag. Later calls skip this.
		if (type == 8 && !AppSettings.getBoolean("is_cloud_rate_changed", false)) {
			AppSettings.putBoolean("is_cloud_rate_changed", true);
			putMaxBitrate(type, getDefaultMaxBitrate(8));
		}

		synchronized (maxBitrateByType) {
			Integer maxBitrate = maxBitrateByType.get(type);
			if (maxBitrate == null) {
				// The type default is computed before the lookup and used when nothing is stored.
				// An unknown type with nothing stored therefore caches -1 and logs a warning.
				maxBitrate = (int)AppSettings.getLong("max_bitrate_for_device_type_" + type, getDefaultMaxBitrate(type));
				maxBitrateByType.put(type, maxBitrate);
			}

			return maxBitrate;
		}
	}

	protected static String getTypeName(int type) {
		// Device types are single bits, e.g. 8 for CLOUD; any other value, including combinations,
		// maps to UNKNOWN.
		switch (type) {
			case 16384:
				return "APP_SANDBOX";
			case 32768:
				return "APP_TRANSIENT_SANDBOX";
			case 512:
				return "FACEBOOK";
			case 4096:
				return "TWITTER";
			case 131072:
				return "DROPBOX";
			case 65536:
				return "GOOGLE";
			case 2:
				return "SECONDARY_LOCAL";
			case 128:
				return "VERIZON";
			case 1:
				return "PRIMARY_LOCAL";
			case 8:
				return "CLOUD";
			case 16:
				return "MOBILE";
			case 4:
				return "PC";
			case 8192:
				return "SCRATCHPAD";
			case 262144:
				return "VIVO";
			default:
				return "UNKNOWN";
		}
	}

	protected static String getStateName(int state) {
		// States run from 0, DISCONNECTED, to 3, CONNECTED; anything else is UNKNOWN.
		switch (state) {
			case 3:
				return "CONNECTED";
			case 2:
				return "REACHABLE";
			case 1:
				return "UNREACHABLE";
			case 0:
				return "DISCONNECTED";
			default:
				return "UNKNOWN";
		}
	}

	@Override
	public String toString() {
		// Reads state under stateLock and gives, for example, <id: abc, type: CLOUD, state:
		// CONNECTED>.
		return "<id: " + getDeviceId() + ", type: " + getTypeName(getType()) + ", state: " + getStateName(getState()) + ">";
	}
}
