/*
 * Abstract base for a media source or target: it holds identity, connection state and a
 * per-instance attribute map, and supplies default behavior for item operations that subclasses
 * override. State changes are broadcast through NotificationCenter. Bitrate and multi-rate
 * settings are static per device type, cached in memory and backed by preferences through
 * AppUtils. Item edits follow one order: beginUpdate, change fields, notifyEntityAsync on
 * MediaLibrary, then endUpdate and the caller's callback in ItemRenameCallback or
 * ItemSaveCallback. Operations a device lacks report through their callback rather than throwing,
 * except openStream.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import android.content.Context;

import com.altarel.util.NotificationCenter;
import android.os.Build;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class MediaDevice implements Closeable {
   private Context context;
   private int type;
   private String id;
   private InetAddress address = null;
   private int port;
   protected String label = null;
   private String name;
   private URL identifier = null;
   private String friendlyName = null;
   private int state;
   /**
    * Guards state only, so getState2 and setState never wait on the instance monitor that the
    * synchronized methods hold.
    */
   private Object stateLock;
   private boolean connected;
   /**
    * Guards manager; setManager also holds the instance monitor, but getManager needs only this
    * lock.
    */
   private Object managerLock;
   private CloudUser manager;
   private HashMap<String, Object> attributes;
   /**
    * Shared by every device of a type, keyed by type code, guarded by the class lock of the static
    * synchronized methods and filled from preferences on first read.
    */
   protected static HashMap<Integer, Integer> maxBitrateByDeviceType = new HashMap();
   protected static HashMap<Integer, Boolean> multiRateByDeviceType = new HashMap();

   /**
    * Rejects a null id, name or context with NullPointerException before assigning anything; both
    * locks are created here, so every instance has them.
    */
   protected MediaDevice(Context context, int type, String id, String name, int state) {
      if(id != null && name != null && context != null) {
         this.context = context;
         this.type = type;
         this.id = id;
         this.name = name;
         this.state = state;
         this.stateLock = new Object();
         this.managerLock = new Object();
      } else {
         throw new NullPointerException();
      }
   }

   protected synchronized void setAddress(InetAddress current, int port) {
      this.address = current;
      this.port = port;
   }

   protected void setState(int s) {
      int old = -1;
      boolean changed = false;
      synchronized(this.stateLock) {
         if(this.state != s) {
            old = this.state;
            this.state = s;
            changed = true;
         }
      }

      // Posted after the lock is released, so listeners can call getState2 without blocking; it
      // carries the previous state, and nothing is posted when s equals the current state.
      if(changed) {
         NotificationCenter.getInstance().postNotification("dev.state.change", Integer.valueOf(old), this);
      }

   }

   /**
    * Parses value into a URL; getIdentifierString and getShortIdentifier dereference it, so this
    * must run before either.
    */
   public synchronized void setIdentifier(String value) {
      this.identifier = new URL(value);
   }

   public synchronized void setFriendlyName(String value) {
      this.friendlyName = value;
   }

   protected synchronized void setManager(CloudUser manager) {
      synchronized(this.managerLock) {
         this.manager = manager;
      }
   }

   /**
    * Returns the value just assigned.
    */
   public final boolean setConnected(boolean connected) {
      return this.connected = connected;
   }

   public synchronized int start(HashMap<String, String> deviceInfo) {
      return -1;
   }

   /**
    * Type 8, which getTypeName labels CLOUD, downloads as DOWNLOAD_CLOUD_MP4; every other type
    * uses DOWNLOAD.
    */
   public static HttpClientBase.RequestType getDownloadType(int deviceType) {
      return deviceType == 8?HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4:HttpClientBase.RequestType.DOWNLOAD;
   }

   /**
    * Resolution order: a manufacturer string containing the checked lowercase name on a non-TV
    * device returns true at once without touching the cache; otherwise listed models may force a
    * value once, then the cache is read, and on a miss the preference is read with a default of
    * true from API 17 up.
    */
   public static synchronized boolean isMultiRateEnabled(int deviceType) {
      if(Build.MANUFACTURER.toLowerCase().contains("amazon") && !DeviceType.getInstance().isTv()) {
         return true;
      } else {
         // Some device models get multi-rate forced off (or on) once.
         if((!Build.MODEL.contains("Nexus 4") && !Build.MODEL.contains("Nexus 5") || !Build.MANUFACTURER.contains("LGE")) && (!Build.MODEL.contains("XT1053") || !Build.MANUFACTURER.contains("motorola")) && (!Build.MODEL.contains("GT-I9505G") || !Build.MANUFACTURER.contains("samsung"))) {
            if(Build.MODEL.contains("GT-I8190") && Build.MANUFACTURER.contains("samsung")) {
               ensureMultiRate(deviceType, true);
            }
         } else {
            ensureMultiRate(deviceType, false);
         }

         // Example: type 4 on API 16, matching none of the checks above and with no stored
         // preference, misses the cache, reads false, caches it and returns false; later calls
         // return the cached value.
         Boolean enabledForGroup = (Boolean)multiRateByDeviceType.get(Integer.valueOf(deviceType));
         if(enabledForGroup == null) {
            boolean defaultEnabled = Build.VERSION.SDK_INT >= 17;
            enabledForGroup = Boolean.valueOf(AppUtils.getBooleanPreference("multi_rate_for_device_type_" + deviceType, defaultEnabled));
            multiRateByDeviceType.put(Integer.valueOf(deviceType), enabledForGroup);
         }

         return enabledForGroup.booleanValue();
      }
   }

   /**
    * Type 8 gets 4900 on a TV and 2300 otherwise, type 4 gets 1500, and any other type gets -1.
    */
   private static int defaultMaxBitrate(int deviceType) {
      return deviceType == 8?(DeviceType.getInstance().isTv()?4900:2300):(deviceType == 4?1500:-1);
   }

   public static synchronized int getMaxBitrate(int deviceType) {
      // The first call for type 8 while the is_cloud_rate_changed preference is unset sets that
      // flag and overwrites the cached and stored cloud rate with the current default, so this
      // reset happens once.
      if(deviceType == 8 && !AppUtils.getBooleanPreference("is_cloud_rate_changed", false)) {
         AppUtils.setBooleanPreference("is_cloud_rate_changed", true);
         setMaxBitrate(deviceType, defaultMaxBitrate(8));
      }

      Integer maxRate = (Integer)maxBitrateByDeviceType.get(Integer.valueOf(deviceType));
      if(maxRate == null) {
         // Preferences store a long, cast back to int; with nothing stored the default applies, so
         // type 16 yields -1, which is then cached.
         maxRate = Integer.valueOf((int)AppUtils.getLongPreference("max_bitrate_for_device_type_" + deviceType, (long)defaultMaxBitrate(deviceType)));
         maxBitrateByDeviceType.put(Integer.valueOf(deviceType), maxRate);
      }

      return maxRate.intValue();
   }

   /**
    * Writes the cache and the preference together so later reads from either agree.
    */
   public static synchronized void setMaxBitrate(int deviceType, int rate) {
      maxBitrateByDeviceType.put(Integer.valueOf(deviceType), Integer.valueOf(rate));
      AppUtils.setLongPreference("max_bitrate_for_device_type_" + deviceType, (long)rate);
   }

   /**
    * Applies enable only the first time for a type; the flag preference then stops this method
    * from forcing again, so later setMultiRate values are not overwritten here.
    */
   public static void ensureMultiRate(int deviceType, boolean enable) {
      boolean istoRW = AppUtils.getBooleanPreference("is_multi_rate_forced_for_device_type_" + deviceType, false);
      if(!istoRW) {
         AppUtils.setBooleanPreference("is_multi_rate_forced_for_device_type_" + deviceType, true);
         setMultiRate(deviceType, enable);
      }

   }

   public static synchronized void setMultiRate(int deviceType, boolean enable) {
      multiRateByDeviceType.put(Integer.valueOf(deviceType), Boolean.valueOf(enable));
      AppUtils.setBooleanPreference("multi_rate_for_device_type_" + deviceType, enable);
   }

   public abstract boolean canPlay(MediaItem item);

   public abstract boolean canUpload(MediaItem item);

   /** Only devices whose items can be copied to the phone say yes. */
   public boolean canDownload(MediaItem item) {
      return false;
   }

   public abstract boolean canRename(MediaItem item);

   /** Whether the item's source can be browsed on this device; none can by default. */
   public boolean canBrowse(MediaItem item) {
      return false;
   }

   public boolean canShare(MediaItem item) {
      return false;
   }

   public abstract boolean canDelete(MediaItem item);

   public abstract boolean canPlayGroup(MediaItemGroup group);

   /**
    * Hook called by setAttribute when a key's value changes; it runs while the instance monitor is
    * held.
    */
   protected void onAttributeChanged(Object value, String property) {}

   public void onStart() {}

   public void disconnect() {
      this.connected = false;
   }

   @Override
   public void close() {}

   public void refresh() {}

   public final int getType() {
      return this.type;
   }

   /**
    * Maps a single type code to a label for toString; the codes are powers of two, and anything
    * unlisted, including a combination such as 3, gives UNKNOWN.
    */
   protected String getTypeName(int type) {
      String typeStr = null;
      switch(type) {
      case 1:
         typeStr = "PRIMARY_LOCAL";
         break;
      case 2:
         typeStr = "SECONDARY_LOCAL";
         break;
      case 4:
         typeStr = "PC";
         break;
      case 8:
         typeStr = "CLOUD";
         break;
      case 16:
         typeStr = "MOBILE";
         break;
      case 32:
         typeStr = "NIMBUS";
         break;
      case 512:
         typeStr = "FACEBOOK";
         break;
      case WebVideoDevice.TYPE:
         typeStr = "WEB";
         break;
      case 4096:
         typeStr = "TWITTER";
         break;
      case 8192:
         typeStr = "SCRATCHPAD";
         break;
      default:
         typeStr = "UNKNOWN";
         break;
      }

      return typeStr;
   }

   public final String getId() {
      return this.id;
   }

   public final String getName() {
      return this.name;
   }

   public final Context getContext() {
      return this.context;
   }

   public final CloudUser getManager() {
      synchronized(this.managerLock) {
         return this.manager;
      }
   }

   public final boolean isConnected() {
      return this.connected;
   }

   public boolean requiresAuth() {
      return false;
   }

   /**
    * Delegates to connectTo with no remote id, so overriding connectTo also changes connect.
    */
   public void connect(int activeTransport) {
      this.connectTo((String)null, activeTransport);
   }

   public void connectTo(String remoteId, int activeTransport) {
      this.connected = true;
   }

   /**
    * Answers at once with the given identifier and no error; what, port and extra are not read.
    */
   public void fetchInfo(URL identifier, int what, int port, int extra, InfoCallback callback) {
      if(callback != null) {
         callback.onInfo(this, identifier, (Exception)null);
      }

   }

   /**
    * Returns null both for a missing key and before any attribute was ever set.
    */
   public synchronized Object getAttribute(String key) {
      return this.attributes == null?null:this.attributes.get(key);
   }

   public synchronized void setAttribute(Object value, String key) {
      // Skips storing null while the map doesn't exist yet, so the map is created only on the
      // first non-null value.
      if(this.attributes != null || value != null) {
         if(this.attributes == null) {
            this.attributes = new HashMap();
         }

         Object old = this.attributes.put(key, value);
         // Null-aware inequality: old null replaced by x fires the hook; x replaced by an equal x
         // does not; x replaced by null fires it and leaves the key mapped to null rather than
         // removed.
         if(old != null && !old.equals(value) || value != null && !value.equals(old)) {
            this.onAttributeChanged(value, key);
         }
      }

   }

   /**
    * Hands this device and the item to TransferManager.getOrCreateTransfer.
    */
   public TransferTask queueTransfer(MediaItem item) throws RetryAfterException2, InsufficientStorageException {
      return TransferManager.getInstance().getOrCreateTransfer(this, item);
   }

   /**
    * Throws UnsupportedOperationException unless a subclass overrides it.
    */
   public TransferTask openStream(MediaItem item, MuxerFactory factory) throws RetryAfterException2, InsufficientStorageException {
      throw new UnsupportedOperationException();
   }

   public final int getState2() {
      synchronized(this.stateLock) {
         return this.state;
      }
   }

   public synchronized String getIdentifierString() {
      return this.identifier.toString();
   }

   /**
    * Returns the host part of the identifier URL.
    */
   public synchronized String getShortIdentifier() {
      return this.identifier.getHost();
   }

   public synchronized String getFriendlyNameValue() {
      return this.friendlyName;
   }

   public final synchronized InetAddress getAddress() {
      return this.address;
   }

   public final synchronized int getPort() {
      return this.port;
   }

   /**
    * Reads the shared per-type maximum, so every device of one type reports the same value.
    */
   public synchronized int getCurrentBitrate() {
      return getMaxBitrate(this.getType());
   }

   public synchronized String getDeviceId() {
      return this.getId();
   }

   public boolean supportsDevice(URL url) {
      return false;
   }

   public void fetchDetails(HashMap<String, Object> params, DeviceErrorCallback callback) {}

   /**
    * Picks the entry to notify: a virtual item's getSelfIfLocal result, or a non-virtual item
    * whose device kind has bit 1 or 2 set. If neither applies, nothing changes and the callback is
    * never called.
    */
   public void renameItem(MediaItem item, String newName, OperationCallback callback) {
      MediaItem ensureLocalItemIfInTimeline = null;
      MediaLibrary mediaLibrary = MediaLibrary.getInstance();
      if(item.isVirtual()) {
         ensureLocalItemIfInTimeline = ((VirtualMediaItem)item).getSelfIfLocal();
      } else if((item.getDeviceKind() & 3) != 0) {
         ensureLocalItemIfInTimeline = item;
      }

      if(ensureLocalItemIfInTimeline != null) {
         // The title is set on item inside beginUpdate, while the notified entry may be the
         // virtual item's local self; ItemRenameCallback calls endUpdate on item once
         // notifyEntityAsync completes.
         item.beginUpdate();
         item.setTitle(newName);
         mediaLibrary.notifyEntityAsync(ensureLocalItemIfInTimeline, new ItemRenameCallback(this, item, callback, this));
      }

   }

   /**
    * Removes the single item through MediaLibrary; any exception is caught and passed to the
    * callback, or dropped when callback is null. The attributes map is not read.
    */
   public void removeItem(MediaItem item, HashMap<String, Object> attributes, OperationCallback callback) {
      ArrayList items = new ArrayList(1);
      items.add(item);
      Exception ex = null;

      try {
         MediaLibrary.getInstance().removeEntities(items);
      } catch (Exception e) {
         ex = e;
      }

      if(callback != null) {
         callback.onComplete(this, ex);
      }

   }

   public void updateGroup(MediaItemGroup group, HashMap<String, Object> attributes, OperationCallback callback) {}

   /**
    * Reports success at once without touching the item; setItemFlag does the same.
    */
   public void deleteItem(MediaItem item, OperationCallback callback) {
      if(callback != null) {
         callback.onComplete(this, (Exception)null);
      }

   }

   public void setItemFlag(MediaItem item, boolean favoriteFlag, OperationCallback callback) {
      if(callback != null) {
         callback.onComplete(this, (Exception)null);
      }

   }

   /**
    * Reports UnsupportedOperationException through the callback instead of throwing; renameGroup,
    * createCollection and addToCollection do the same.
    */
   public void syncItem(MediaItem item, OperationCallback callback) {
      if(callback != null) {
         callback.onComplete(this, new UnsupportedOperationException());
      }

   }

   /**
    * Ends the device's playback session sessionId for the item. The base version returns without
    * calling the callback.
    */
   public void stopPlaybackSession(MediaItem item, String sessionId, OperationCallback callback) {}

   public void renameGroup(MediaItemGroup group, String newName, OperationCallback callback) {
      if(callback != null) {
         callback.onComplete(this, new UnsupportedOperationException());
      }

   }

   /**
    * One Date stamps both last-played and last-modified so they match exactly; the play count
    * rises by one only when playDurationChanged is true.
    */
   public void updatePlayback(MediaItem item, double lastPlayedPosition, boolean playDurationChanged, OperationCallback callback) {
      Date now = new Date();
      item.beginUpdate();
      item.setLastPlayedDate(now);
      item.setLastPlayedPosition(lastPlayedPosition);
      if(playDurationChanged) {
         item.setPlayCount(item.getPlayCount() + 1);
      }

      item.setLastModifiedDate(now);
      // ItemSaveCallback ends the update and reports once the library has saved the entity.
      MediaLibrary.getInstance().notifyEntityAsync(item, new ItemSaveCallback(this, item, callback));
   }

   public void createCollection(String path, ArrayList<MediaLibraryItem> groups, String orderBy, OperationCallback callback) {
      if(callback != null) {
         callback.onComplete(this, new UnsupportedOperationException());
      }

   }

   public void addToCollection(ArrayList<MediaLibraryItem> groups, ArrayList<String> paths, OperationCallback callback) {
      if(callback != null) {
         callback.onComplete(this, new UnsupportedOperationException());
      }

   }

   /**
    * Reports a null map with UnsupportedOperationException.
    */
   public void fetchChildren(MediaItem item, List<AccountIdentity> accounts, String groupName, String proxy, HashMap<String, Object> properties, int charset, CloudResponseCallback callback) {
      if(callback != null) {
         callback.onChildren(this, null, new UnsupportedOperationException());
      }

   }

   /**
    * Reports no metadata, not complete, and no error.
    */
   public void fetchMetadata(MediaItem item, int what, MetadataCallback callback) {
      if(callback != null) {
         callback.onComplete(this, (HashMap)null, false, (Exception)null);
      }

   }

   /**
    * Reports no properties, not complete, a count of 0 and no error.
    */
   public void fetchProperties(MediaItem item, int what, boolean removeUntagged, ItemCallback callback) {
      if(callback != null) {
         callback.onProperties(this, (HashMap)null, false, 0, (Exception)null);
      }

   }

   /**
    * Unlike the other defaults, this callback receives no device argument.
    */
   public void fetchFile(MediaItem item, String what, String cacheControl, FileCallback callback) {
      if(callback != null) {
         callback.onFile((URL)null, new UnsupportedOperationException("Not supported for this device."));
      }

   }

   /**
    * Passes a null device, while the other fetch defaults pass this.
    */
   public void fetchItems(URL options, ItemFetchCallback callback) {
      if(callback != null) {
         callback.onItem((MediaDevice)null, (MediaItem)null, new UnsupportedOperationException("Not supported for this device."));
      }

   }

   @Override
   public String toString() {
      // Example: id abc of type 8 prints <id: abc, type: CLOUD>.
      return "<id: " + this.getId() + ", type: " + this.getTypeName(this.getType()) + ">";
   }
}
