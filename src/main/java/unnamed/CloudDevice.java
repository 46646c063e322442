/*
 * Connects one networked media source to the media library and runs its operations. The source is
 * either the cloud account (type 8) or a LAN server of type 4 or 16. Sign-in starts on worker
 * threads, and handleLogin turns the server's status into HTTP sessions, a RequestDispatcher,
 * device state and callbacks. Most user operations then become numbered dispatch requests carrying
 * a TaskParams. Synchronisation needs this order: initContentValues creates mCloudStorageValues,
 * checkAccessToDevice fills it with the server's dates, and reconcileDelta or
 * fullRefreshCloudMovies reconcile the library and advance mOldLastMediaUpdate for the next since
 * query. Notification-center events for app suspend/resume and network changes pause or resume the
 * refresh scheduled on mScheduler.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import com.altarel.util.NotificationCenter;
import android.content.ContentValues;
import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.RealPlayerCloud.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an Observer, the device receives notification-center events in handleNotification. Most
 * mutable state is guarded by this object's monitor; the three network flags are guarded by mLock
 * instead.
 */
public class CloudDevice extends CloudSession implements Observer {
   // failed access checks before the device is marked unreachable
   private final int mUnreachableThreshold;
   /**
    * Environment string seen at class load. fetchDetails compares it with the current one and
    * rebuilds the identifier from the media server URL when it has changed.
    */
   private static String sDomainSuffix = AppUtils.getEnvironment();
   /**
    * When true, onSyncFailed also shows the signed-out error to the user before reporting it.
    */
   private boolean mErrorReporting;
   /**
    * Static and shared by every instance. After each login it is set from the auth helper's
    * new-user flag, and while it is true initContentValues starts the watermark at 0 instead of
    * the stored preference.
    */
   private static boolean sEnabled = true;
   /**
    * Watermark of the last reconciled server modification date. checkAccessToDevice sends it as
    * "since", delta listings use it as the query start, and disposeSession stores it as a long
    * preference under the device id.
    */
   long mOldLastMediaUpdate;
   /**
    * Path suffix for type 4 servers, taken from "device_suffix" minus its final character by
    * setBaseUrlSuffix.
    */
   private String mBaseUrlSuffix = null;
   /**
    * Single-thread scheduler for the refresh run. connectTo or startServices create it on demand,
    * and disconnect shuts it down and sets it back to null.
    */
   ScheduledExecutorService mScheduler = null;
   /**
    * Pending refresh run. It is read and written only through the synchronized accessors so that
    * cancel and reschedule see the same value.
    */
   private ScheduledFuture<?> mScheduledFuture = null;
   DeviceUpdateTask mRefreshGroupTask = null;
   /**
    * Dispatcher for numbered server requests. Most public operations do nothing, and do not call
    * their callback, while it is null.
    */
   RequestDispatcher mRequestHandler = null;
   CloudUserManager mAuthHelper = null;
   /**
    * Primary HTTP session, used for status checks, login and non-cloud listings. Failed logins,
    * stopBackgroundThreads and updateSessionState set it to null.
    */
   CloudDevice2 mHttpSession = null;
   /**
    * Session against the media server, created on a successful login. fetchCloudMovies uses no
    * other session, so cloud listings return null until it exists.
    */
   private CloudDevice2 mSecondaryHttpSession = null;
   /**
    * Holds mod_date, used_storage, allocated_storage and devices_mod_date as Longs. It is null
    * until initContentValues runs and again after resetState.
    */
   private ContentValues mCloudStorageValues = null;
   /**
    * Changed only for type 8. Types 4 and 16 report a fixed 5000 ms from getPollInterval.
    */
   private long mPollIntervalMs = 0L;
   /**
    * Uploads waiting for their transfer to end. Created on first use; entries are added and
    * removed only while holding the list's own lock.
    */
   private ArrayList<PendingTransfer> mPendingTransfers = null;
   PendingCollection mCreateCollectionTask = null;
   private UploadTracker mAddToCollectionTask = null;
   /**
    * Created on a successful login with mUnreachableThreshold − 1 permits per 5000 ms window.
    * Whether it grants a permit picks the poll interval after a good status check.
    */
   private SlidingWindowRateLimiter mBackoff = null;
   /**
    * Environment string cached on the first supportsDevice call. A later environment change is not
    * reflected here.
    */
   private String mCachedDomain = null;
   /**
    * Set while a connect is in flight so that fetchDetails and autoStart do not start another. It
    * is cleared at the end of each status check and on every failed or pending login.
    */
   boolean mIsConnecting = false;
   private boolean mLanAvailable = true;
   private boolean mWanAvailable = true;
   private boolean mUsableNetwork = true;
   private boolean mAppActive = true;
   /**
    * Cleared at the start of each full refresh, whether or not that refresh succeeds.
    */
   boolean mNeedRefresh = true;
   boolean mForceSync = false;
   private String mDeviceVersion = null;
   private String mParentDeviceId = null;
   /**
    * Callback saved by fetchDetails. handleLogin calls it once and then sets the field to null.
    */
   private DeviceErrorCallback mPendingConnectCallback = null;
   /**
    * Starts from the "Show_Cloud_Sync_Messages" preference. It gates the sync toasts and error
    * dialogs.
    */
   private boolean mShowSyncMessages = AppUtils.getBooleanPreference("Show_Cloud_Sync_Messages", false);
   private boolean mCloudSyncing = false;
   /**
    * Lock used only for the LAN, WAN and usable-network flags, so network checks do not wait for
    * this object's monitor.
    */
   private Object mLock = new Object();
   /**
    * Futures of the two tasks queued on mExecutor by startBackgroundThreads; both are set to null
    * again in stopBackgroundThreads.
    */
   private Future<?> mLoopFuture = null;
   private Future<?> mBackgroundFuture = null;
   private ExecutorService mExecutor = null;
   /**
    * Receives the clearCache, getCacheSize and isCacheValid calls, and is unregistered on
    * sign-out.
    */
   private CloudOfferingsManager mOfferingsManager;

   /**
    * Builds the cloud account device: type 8 with the "RPCLOUD" id and a threshold of two failed
    * checks. setIdentifier is given the media server URL and uses it unless an address is already
    * known.
    */
   public CloudDevice(Context context) {
      super(context, 8, "RPCLOUD", context.getResources().getString(R.string.cloud_device_name), 0);
      CloudErrors.loadMessages();
      this.mOfferingsManager = new CloudOfferingsManager(this);
      this.mUnreachableThreshold = 2;
      this.setIdentifier(buildServerUrl(1));
   }

   public CloudDevice(Context context, int type, String identifier, String name, String ip, String port) {
      super(context, type, identifier, name, 0);
      if(AppConfig.debugModeDev) {
         AppLog.debug("RP-CloudDevice", "CloudDevice ++ type: " + type + " identifier: " + identifier + " name: " + name + " ip: " + ip + " port: " + port);
      }

      this.setAddressAndPort(ip, port);
      this.setIdentifier(null);
      (new Thread(new ConnectTask(this, null, null))).start();
      this.mUnreachableThreshold = 3;
      if(AppConfig.debugModeDev) {
         AppLog.debug("RP-CloudDevice", "CloudDevice -- identifier: " + identifier);
      }

   }

   /**
    * Map-driven variant of the LAN constructor. "type" is parsed with Integer.valueOf, so a
    * missing or non-numeric value throws before anything is set. The suffix, parent id and version
    * are stored before the connect thread starts.
    */
   public CloudDevice(Context context, HashMap<String, String> info) {
      super(context, Integer.valueOf(info.get("type")), info.get("identifier"), info.get("name"), 0);
      if(AppConfig.debugModeDev) {
         AppLog.debug("RP-CloudDevice", "CloudDevice v2 ++ type: " + info.get("type") + " identifier: " + info.get("identifier") + " name: " + info.get("name") + " ip: " + info.get("ip") + " port: " + info.get("port"));
      }

      this.setAddressAndPort(info.get("ip"), info.get("port"));
      this.setBaseUrlSuffix(info.get("device_suffix"));
      this.setParentDeviceId(info.get("device_parent_id"));
      this.setIdentifier(null);
      this.setDeviceVersion(info.get("device_version"));
      (new Thread(new ConnectTask(this, null, null))).start();
      this.mUnreachableThreshold = 3;
      if(AppConfig.debugModeDev) {
         AppLog.debug("RP-CloudDevice", "CloudDevice v2 -- identifier: " + info.get("identifier"));
      }

   }

   private synchronized String getBaseUrlSuffix() {
      return this.mBaseUrlSuffix;
   }

   /**
    * Type 8 keeps an existing session (or makes one against the users server) and names itself
    * after the media URL with "/v1". Other types get a fresh session on their own identifier, with
    * the stored suffix for type 4 and an empty suffix otherwise.
    */
   final synchronized void updateHttpClient() {
      if(this.getType() == 8) {
         if(this.mHttpSession == null) {
            this.mHttpSession = new CloudDevice2(buildServerUrl(3), "/v1", this.getType());
         }

         this.setFriendlyName(buildServerUrl(1) + "/v1");
      } else if(this.getType() == 4) {
         this.mHttpSession = new CloudDevice2(this.getIdentifierString(), this.getBaseUrlSuffix(), this.getType());
         this.setFriendlyName(this.mHttpSession.getBaseUrl());
      } else {
         this.mHttpSession = new CloudDevice2(this.getIdentifierString(), "", this.getType());
         this.setFriendlyName(this.mHttpSession.getBaseUrl());
      }

   }

   /**
    * Runs only while the values are null, so repeated calls keep the dates already received. The
    * watermark is restored from preferences only when the shared enabled flag is false.
    */
   final void initContentValues() {
      if(this.mCloudStorageValues == null) {
         this.mCloudStorageValues = new ContentValues();
         this.mCloudStorageValues.put("mod_date", Long.valueOf(0L));
         this.mCloudStorageValues.put("used_storage", Long.valueOf(0L));
         this.mCloudStorageValues.put("allocated_storage", Long.valueOf(0L));
         this.mCloudStorageValues.put("devices_mod_date", Long.valueOf(0L));
         if(isEnabled()) {
            this.mOldLastMediaUpdate = 0L;
         } else {
            this.mOldLastMediaUpdate = AppUtils.getLongPreference(this.getId(), 0L);
         }
      }

   }

   /**
    * The WAN flag takes the Wi-Fi state and the LAN flag the mobile state. Only on a TV is the
    * usable-network flag taken from the Ethernet state.
    */
   final void restoreDeviceInfo() {
      this.setWanAvailable(ConnectionChecker.isWifiConnected(this.getContext()));
      this.setLanAvailable(ConnectionChecker.isMobileConnected(this.getContext()));
      if(DeviceType.getInstance().isTv()) {
         this.setUsableNetwork(ConnectionChecker.isEthernetConnected(this.getContext()));
      }

   }

   /**
    * The transfer observer is added here only if pending transfers already exist; otherwise
    * startTransfer adds it when it creates the list.
    */
   final void registerListeners() {
      NotificationCenter.getInstance().addObserver(this, "app.suspending");
      NotificationCenter.getInstance().addObserver(this, "app.resumed");
      NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
      NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
      if(this.mPendingTransfers != null) {
         NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
      }
   }

   /**
    * The transfer-state observer is left in place here; close removes it separately.
    */
   private void unregisterListeners() {
      NotificationCenter.getInstance().removeObserver(this, "app.suspending");
      NotificationCenter.getInstance().removeObserver(this, "app.resumed");
      NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
      NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");
   }

   final long getPollInterval() {
      return this.getType() != 4 && this.getType() != 16?this.mPollIntervalMs:5000L;
   }

   /**
    * Asks the server for its media status and decides from the answer whether the library must be
    * reconciled. The answer also drives device state, storage totals, polling and failure
    * counting. mCloudStorageValues must already exist. Returns true when the caller should
    * reconcile.
    */
   final boolean checkAccessToDevice() {
      boolean needRefresh = false;
      AppLog.info("RP-CloudDevice", "checkAccessToDeviceLib ++ (server ID : " + this.getId() + ", mOldLastMediaUpdate : " + this.mOldLastMediaUpdate + ", status: " + this.mHttpSession.getStatusCode() + ")");
      String query = null;
      // Only the cloud sends a "since" filter, and only once a watermark exists, so the first
      // check asks for the full status.
      if(this.getType() == 8 && this.mOldLastMediaUpdate != 0L) {
         query = "?since=" + this.mOldLastMediaUpdate;
      }

      String answer = this.mHttpSession.performCloudRequest(HttpClientBase.RequestType.MEDIA_INFO_STATUS, query, this.getDeviceId());
      // A body that parses as a JSON object counts as coming from a known server. Only then do
      // error statuses lead to a forced sign-out.
      boolean knownServer = this.isValidJson(answer);
      // Six outcomes are possible: success (200); expired authorisation (401); a cloud socket
      // timeout, treated as "nothing new"; a cloud JSON error between 400 and 599; a generic
      // failure that counts attempts; and status 7800004 from a type 4 or 16 server, handled like
      // 401.
      if(this.mHttpSession.getStatusCode() == 200 && answer != null) {
         CloudState.putMediaInfoStatus(this.mCloudStorageValues, answer, CloudState.storageKeys);
         if(this.isSyncMessagingOn()) {
            AppLog.info("RP-CloudDevice", "checkAccessToDeviceLib mOldLastMediaUpdate: " + this.mOldLastMediaUpdate + " mNewLastMediaUpdate: " + this.mCloudStorageValues.getAsLong("mod_date"));
         }

         // The refresh is skipped only when the watermark has reached the server date and that
         // date is non-zero. Example: old 500, new 500 gives no refresh; old 500, new 600
         // refreshes; a new date of 0 always refreshes.
         if(this.mOldLastMediaUpdate >= this.mCloudStorageValues.getAsLong("mod_date") && this.mCloudStorageValues.getAsLong("mod_date").longValue() != 0L) {
            needRefresh = false;
         } else {
            if(this.getType() == 8 && this.isSyncMessagingOn()) {
               InterruptionNotifier.getInstance().showMessage("Cloud Library Changed Starting Sync");
            }

            needRefresh = true;
         }

         // Storage totals are static in CloudDevice2. The change notification is posted only when
         // allocated or used storage differs from the stored value.
         if(this.getType() == 8) {
            boolean allocatedChanged = false;
            boolean usedChanged = false;
            if(CloudDevice2.getAllocatedStorage() != this.mCloudStorageValues.getAsLong("allocated_storage").longValue()) {
               CloudDevice2.setAllocatedStorage(this.mCloudStorageValues.getAsLong("allocated_storage").longValue());
               allocatedChanged = true;
            }

            if(CloudDevice2.getUsedStorage() != this.mCloudStorageValues.getAsLong("used_storage").longValue()) {
               CloudDevice2.setUsedStorage(this.mCloudStorageValues.getAsLong("used_storage").longValue());
               usedChanged = true;
            }

            if(allocatedChanged || usedChanged) {
               NotificationCenter.getInstance().postNotification("cloud.storage.did.change", null, this);
            }
         }

         if(this.getState2() != 3) {
            this.setState(3);
         }

         // While the limiter still grants permits, the next poll waits 5000 ms. Once the window is
         // used up, the interval drops to 0.
         if(this.mBackoff != null && this.mBackoff.tryAcquire()) {
            this.setPollInterval(5000L);
         } else {
            this.setPollInterval(0L);
         }

         this.resetSyncTimer();
      } else if(this.mHttpSession.getStatusCode() == 401) {
         // The state moves to 2 only once. Repeated 401s do not report again, and the sign-out
         // report goes out only for the cloud with a JSON body.
         if(this.getState2() != 2) {
            this.setState(2);
            this.mHttpSession.setLastStatusCode(2);
            if(this.getType() == 8 && knownServer) {
               this.onSyncFailed(new Exception(CloudErrors.getTokenExpiredMessage()), -400, answer);
               AppLog.error("RP-CloudDevice", "ATTENTION: client is forced to sign out code 401 for device : " + this.getId() + "  body: " + answer);
            }
         }

         this.resetSyncTimer();
      } else if(this.getType() == 8 && this.mHttpSession.getLastError() != null && this.mHttpSession.getLastError().getMessage() != null && this.mHttpSession.getLastError().getMessage().equals("SocketTimeoutException")) {
         AppLog.info("RP-CloudDevice", "Nothing new in Cloud Lib");
         if(this.getState2() != 3) {
            AppLog.info("RP-CloudDevice", "Access to lib  changing state to Connected for " + this.mHttpSession.getStatusDescription());
            this.setState(3);
         }

         this.resetSyncTimer();
      } else if(this.getType() == 8 && knownServer && this.mHttpSession.getStatusCode() >= 400 && this.mHttpSession.getStatusCode() < 600) {
         this.resetSyncTimer();
         AppLog.error("RP-CloudDevice", "ATTENTION: client is forced to sign out code 1 for Cloud with status : " + this.mHttpSession.getStatusCode() + "  body: " + answer);
         String message = "";
         if(this.mHttpSession.getLastError() != null) {
            message = this.mHttpSession.getLastError().getMessage();
         }

         ServiceException error = CloudErrors.createError(1, this.mHttpSession.getStatusCode(), "", message);
         this.onSyncFailed(error, this.mHttpSession.getStatusCode(), answer);
      } else if(this.getType() != 4 && this.getType() != 16 || this.mHttpSession.getStatusCode() != 7800004) {
         AppLog.info("RP-CloudDevice", "Access to lib unlisted for device : " + this.getId());
         this.setPollInterval(5000L);
         if(this.mHttpSession.incrementAttempts() >= this.mUnreachableThreshold) {
            AppLog.info("RP-CloudDevice", "Access to lib set state to unreachable for device : " + this.getId());
            this.setState(1);
            if(this.getType() != 8) {
               this.mScheduler.schedule(new CancelScheduledTask(this), 0L, TimeUnit.SECONDS);
            }

            this.resetSyncTimer();
         }
      } else {
         if(this.getState2() != 2) {
            this.setState(2);
            this.mHttpSession.setLastStatusCode(2);
         }

         this.resetSyncTimer();
      }

      // Any completed status check ends the connecting phase, so a new fetchDetails can run
      // afterwards.
      if(this.mIsConnecting) {
         this.mIsConnecting = false;
      }

      AppLog.info("RP-CloudDevice", "checkAccessToDeviceLib -- bNeedRefresh:" + needRefresh + " for  server with ID : " + this.getId());
      return needRefresh;
   }

   /**
    * Fetches changes since the watermark and applies them to the library. Returns 0 on success and
    * −1 when the listing is missing or reconciling throws; on failure the watermark is left
    * unchanged.
    */
   final int reconcileDelta() {
      AppLog.info("RP-CloudDevice", "deltaCloudmovies ++ DeviceID : " + this.getId());
      int status = -1;
      CloudMediaParser parser;
      if(this.getType() == 8) {
         parser = this.fetchCloudMovies(false);
      } else {
         parser = this.getDeviceContents(false);
      }

      if(parser != null) {
         MediaListing listing = parser.getListing();
         MediaLibrary library = MediaLibrary.getInstance();

         try {
            if(this.getType() == 8) {
               // Share participants are reconciled against the previous watermark's date, before
               // deleted and updated items and groups are applied.
               library.reconcileShareParticipants(this.getId(), listing.participants, listing.otherParticipants, new Date(this.mOldLastMediaUpdate));
               library.reconcileItemsAndGroups(this.getId(), listing.deletedItems, listing.items, listing.deletedGroups, listing.groups);
               // The local totals are checked against the totals in the response: stored media
               // plus folders, shared-to-me and shared-by-me.
               long dbTotal = this.getDbMediaCount() + this.getDbFolderCount();
               long dbSharedToMe = this.getDbSharedToMeCount();
               long dbSharedByMe = this.getDbSharedByMeCount();
               // A count mismatch is only logged; status is still set to 0 and the watermark still
               // advances.
               if(parser.hasTotals() && !parser.matchesCounts(dbTotal, dbSharedToMe, dbSharedByMe)) {
                  StringBuilder builder = new StringBuilder();
                  builder.append("Discrepancy found for device: ").append(this.getId());
                  builder.append(", need full refresh ");
                  builder.append("dbTotalNumber: ").append(dbTotal);
                  builder.append(" dbSharedToMe: ").append(dbSharedToMe);
                  builder.append(" dbSharedByMe: ").append(dbSharedByMe);
                  builder.append(" responseTotalNumber: ").append(parser.getActiveCount());
                  builder.append(" responseSharedToMe: ").append(parser.getActiveSharedToMeCount());
                  builder.append(" responseSharedByMe: ").append(parser.getActiveSharedByMeCount());
                  // The mismatch goes to AppLog as a warning when level 5 is loggable. Otherwise
                  // it goes straight to the platform log, but only when level 6 is not loggable.
                  if(AppLog.isLoggable("RP-CloudDevice", 5)) {
                     AppLog.warning("RP-CloudDevice", builder.toString());
                  } else if(!AppLog.isLoggable("RP-CloudDevice", 6)) {
                     Log.w("RP-CloudDevice", builder.toString());
                  }
               } else if(this.isSyncMessagingOn()) {
                  String message = "Cloud Delta Synced " + parser.getCountedItems() + " videos, " + parser.getSharedItemCount() + " shares";
                  InterruptionNotifier.getInstance().showMessage(message);
               }

               status = 0;
               // The new watermark is the later of the two server dates. Example: mod_date 1000
               // and devices_mod_date 1200 give 1200.
               this.mOldLastMediaUpdate = Math.max(this.mCloudStorageValues.getAsLong("mod_date").longValue(), this.mCloudStorageValues.getAsLong("devices_mod_date").longValue());
            } else {
               // Type 16 listings replace the device's items wholesale. Other servers get delta
               // reconciliation with explicit deletions.
               if(this.getType() == 16) {
                  library.reconcileDeviceItems(this.getId(), listing.items, listing.groups, null);
               } else {
                  library.reconcileItemsAndGroups(this.getId(), listing.deletedItems, listing.items, listing.deletedGroups, listing.groups);
               }

               status = 0;
               this.mOldLastMediaUpdate = this.mCloudStorageValues.getAsLong("mod_date");
            }
         } catch (Exception e) {
            AppLog.error("RP-CloudDevice", "ERROR: delta could not reconcile");
         }
      } else if(this.getType() == 8) {
         if(this.isSyncMessagingOn()) {
            CloudErrors.showErrorDialog(400068, "");
         }

         AppLog.error("RP-CloudDevice", "deltaCloudmovies error code: 400068");
         status = -1;
      } else {
         AppLog.error("RP-CloudDevice", "ERROR: delta could not reconcile device : " + this.getId());
         status = -1;
      }

      AppLog.info("RP-CloudDevice", "deltaCloudmovies -- DeviceID : " + this.getId() + " mOldLastMediaUpdate: " + this.mOldLastMediaUpdate + " reconciliationStatus : " + status);
      return status;
   }

   /**
    * Counts "RPCLOUD" entities of query kind 0 whose share type matches 1 under condition 6. The
    * two functions that follow use share types 2 and 4 in the same way, and the folder count uses
    * query kind 1 with no share filter.
    */
   private long getDbMediaCount() {
      LibraryQuery query = new LibraryQuery(0);
      query.addCondition(new MediaFilter("RPCLOUD", MediaItem.DEVICE_ID, 0));
      query.addCondition(new MediaFilter(Integer.valueOf(1), MediaItem.SHARE_TYPE, 6));
      return MediaLibrary.getInstance().countEntities(query);
   }

   private long getDbFolderCount() {
      new ArrayList<String>().add("RPCLOUD");
      LibraryQuery query = new LibraryQuery(1);
      query.addCondition(new MediaFilter("RPCLOUD", MediaItem.DEVICE_ID, 0));
      return MediaLibrary.getInstance().countEntities(query);
   }

   private long getDbSharedByMeCount() {
      LibraryQuery query = new LibraryQuery(0);
      query.addCondition(new MediaFilter("RPCLOUD", MediaItem.DEVICE_ID, 0));
      query.addCondition(new MediaFilter(Integer.valueOf(2), MediaItem.SHARE_TYPE, 6));
      return MediaLibrary.getInstance().countEntities(query);
   }

   private long getDbSharedToMeCount() {
      LibraryQuery query = new LibraryQuery(0);
      query.addCondition(new MediaFilter("RPCLOUD", MediaItem.DEVICE_ID, 0));
      query.addCondition(new MediaFilter(Integer.valueOf(4), MediaItem.SHARE_TYPE, 6));
      return MediaLibrary.getInstance().countEntities(query);
   }

   /**
    * Refetches the whole active listing and replaces the device's items in the library. The
    * watermark advances only when the parser's consistency check returns 0; failures only log and,
    * if enabled, show error 400068.
    */
   final void fullRefreshCloudMovies() {
      AppLog.info("RP-CloudDevice", "fullRefreshCloudmovies ++ DeviceID : " + this.getId());
      this.mNeedRefresh = false;
      CloudMediaParser parser;
      if(this.getType() == 8) {
         parser = this.fetchCloudMovies(true);
      } else {
         AppLog.debug("RP-CloudDevice", "fullRefreshCloudmovies for : " + this.getId());
         parser = this.getDeviceContents(true);
      }

      if(parser != null) {
         MediaListing listing = parser.getListing();
         MediaLibrary library = MediaLibrary.getInstance();

         try {
            if(parser.checkConsistency() == 0) {
               // Participants are dated with the watermark from before this refresh, since it is
               // updated only after reconciling.
               library.reconcileShareParticipants(this.getId(), listing.participants, listing.otherParticipants, new Date(this.mOldLastMediaUpdate));
               library.reconcileDeviceItems(this.getId(), listing.items, listing.groups, null);
               if(this.isSyncMessagingOn()) {
                  String message = "Cloud Fully Synced " + parser.getCountedItems() + " videos, " + parser.getSharedItemCount() + " shares";
                  InterruptionNotifier.getInstance().showMessage(message);
               }

               this.mOldLastMediaUpdate = Math.max(this.mCloudStorageValues.getAsLong("mod_date").longValue(), this.mCloudStorageValues.getAsLong("devices_mod_date").longValue());
            } else {
               if(this.isSyncMessagingOn()) {
                  CloudErrors.showErrorDialog(400068, "");
               }

               AppLog.error("RP-CloudDevice", "fullRefreshCloudmovies error code: 400068 DeviceID : " + this.getId());
            }
         } catch (Exception e) {
            AppLog.error("RP-CloudDevice", "ERROR: 2) full refresh interrupted for DeviceID : " + this.getId());
         }
      } else {
         if(this.isSyncMessagingOn()) {
            CloudErrors.showErrorDialog(400068, "");
         }

         AppLog.info("RP-CloudDevice", "fullRefreshCloudmovies error code: 400068");
      }

      AppLog.info("RP-CloudDevice", "fullRefreshCloudmovies -- DeviceID : " + this.getId() + "  mOldLastMediaUpdate: " + this.mOldLastMediaUpdate);
   }

   /**
    * For a downloadable item, cast to VirtualMediaItem, the first child on deviceId is returned,
    * and only when the item's device kind has bit 8. A plain item is returned itself when its
    * device id matches. Otherwise the result is null.
    */
   public static MediaItem findChildItem(MediaItem item, String deviceId) {
      if(item.isDownloadable()) {
         VirtualMediaItem virtualItem = (VirtualMediaItem)item;
         if((virtualItem.getDeviceKind() & 8) != 0) {
            Iterator<MediaItem> iterator = virtualItem.getMediaItems().iterator();
            MediaItem child;

            do {
               if(!iterator.hasNext()) {
                  return null;
               }

               child = iterator.next();
            } while(!child.getDeviceId().equals(deviceId));

            return child;
         }
      } else if(item.getDeviceId().equals(deviceId)) {
         return item;
      }

      return null;
   }

   /**
    * Type 16 gets a null query, meaning no filter. A full refresh asks for "active" items since 0,
    * and a delta asks from the watermark. start and count of −1 mark the first, unbounded request.
    * CloudState.getInstance() must not be null.
    */
   private String buildMediaInfoQuery(boolean fullRefresh, int start, int count) {
      String query = null;
      if(this.getType() != 16) {
         CloudQuery cloudQuery = new CloudQuery(Objects.requireNonNull(CloudState.getInstance()));
         if(fullRefresh) {
            cloudQuery.since = 0L;
            cloudQuery.status = "active";
         } else {
            cloudQuery.since = this.mOldLastMediaUpdate;
         }

         cloudQuery.start = start;
         cloudQuery.count = count;
         query = CloudState.buildQueryString(cloudQuery);
      }

      return query;
   }

   /**
    * Type 16 streams progressively and type 8 uses HLS when multi-rate playback is allowed,
    * otherwise MP4. Type 4 uses HLS, but casting switches it to progressive unless the server
    * supports sharing, the cast device is active and the item cannot stream as is. Example: cast,
    * max 2000 and an average bitrate of 3,000,000 (above 2,048,000) gives PC_HLS. Unknown types
    * fall back to progressive.
    */
   HttpClientBase.RequestType resolveRequestType(int type, boolean castToChrome, int maxBitrate, MediaItem item) {
      HttpClientBase.RequestType command;
      if(type == 16) {
         command = HttpClientBase.RequestType.PROGRESSIVE_DOWNLOAD;
      } else if(type == 4) {
         command = HttpClientBase.RequestType.PC_HLS;
         if(castToChrome) {
            command = HttpClientBase.RequestType.PROGRESSIVE_DOWNLOAD;
            if(this.supportsSharing() && ChromeController.getInstance().isDeviceActive() && !this.canStreamItem(maxBitrate, item)) {
               command = HttpClientBase.RequestType.PC_HLS;
            }
         }
      } else if(type == 8) {
         command = this.canUseCloudPlayback(castToChrome, type)?HttpClientBase.RequestType.CLOUD_HLS:HttpClientBase.RequestType.CLOUD_MP4;
      } else {
         AppLog.error("RP-CloudDevice", "Not supported request type for device type: " + type + ". Falling back to progressive download.");
         command = HttpClientBase.RequestType.PROGRESSIVE_DOWNLOAD;
      }

      return command;
   }

   /**
    * Static forwarder to resolveRequestType for callers holding only a device reference.
    */
   static HttpClientBase.RequestType access$2600(CloudDevice device, int type, boolean castToChrome, int maxBitrate, MediaItem item) {
      return device.resolveRequestType(type, castToChrome, maxBitrate, item);
   }

   private void setPollInterval(long interval) {
      if(this.getType() == 8) {
         this.mPollIntervalMs = interval;
      }

   }

   /**
    * Records event 12, optionally shows the signed-out error, then reports the error on a new
    * ErrorReportTask thread so the caller is not blocked.
    */
   private synchronized void onSyncFailed(Object error, int code, String body) {
      EventTracker.getInstance().trackEvent(12);
      if(this.mErrorReporting) {
         LibraryUtils.showSignedOutError(code, body);
      }

      (new Thread(new ErrorReportTask(this, true, error, code))).start();
   }

   /**
    * Forwards to sendUploadRequest without options. The item itself is not sent; the cloud id
    * identifies it.
    */
   private void queueUploadRequest(String cloudId, MediaItem item, List<AccountIdentity> recipients, String note, String recipientId, ChildrenCallback callback) {
      this.sendUploadRequest(cloudId, recipients, note, recipientId, null, callback);
   }

   /**
    * Dispatches request 200 with the cloud id, recipients and note. Without a dispatcher nothing
    * is sent and the callback is not called.
    */
   private void sendUploadRequest(String cloudId, List<AccountIdentity> recipients, String note, String recipientId, HashMap<String, Object> options, ChildrenCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.cloudId = cloudId;
         params.callback = callback;
         params.params.put("recipients", recipients);
         params.params.put("note", note);
         this.mRequestHandler.dispatch(200, params);
      }

   }

   /**
    * Collects each participant's email and dispatches request 208 with the HTTP-style action. An
    * empty participant list gets an immediate error instead.
    */
   private void sendShareAction(List<MediaShareParticipant> participants, String action, DeviceCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.callback = callback;
         ArrayList senders = new ArrayList();
         for(MediaShareParticipant participant : participants) {
            senders.add(participant.getEmail());
         }

         if(!senders.isEmpty()) {
            params.params.put("senders", senders);
            params.params.put("action", action);
            this.mRequestHandler.dispatch(208, params);
         } else if(callback != null) {
            callback.onComplete(this, new Exception("No senders with username present!"));
         }
      }

   }

   synchronized void setScheduledFuture(ScheduledFuture<?> future) {
      this.mScheduledFuture = future;
   }

   /**
    * Static forwarders: item removal through the base class, setting the scheduled future,
    * provisioning, sign-out and server URLs, for callers holding only a device reference.
    */
   static void removeItemLocally(CloudDevice device, MediaItem item, HashMap options, OperationCallback callback) {
      device.removeItemAsMediaDevice(item, options, callback);
   }

   static void access$2900(CloudDevice device, ScheduledFuture future) {
      device.setScheduledFuture(future);
   }

   static void access$3000(CloudDevice device, DeviceErrorCallback callback) {
      device.provisionDevice(callback);
   }

   static void signOutDevice(CloudDevice device, boolean clearSession, Object reason) {
      device.signOut(clearSession, reason);
   }

   /**
    * Shared by item and group renames. It dispatches request 5 with a ContentValues holding only
    * the new title.
    */
   private void sendTitleRequest(MediaLibraryItem libraryItem, String title, OperationCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.libraryItem = libraryItem;
         params.callback = callback;
         ContentValues values = new ContentValues();
         values.put("title", title);
         params.values = values;
         this.mRequestHandler.dispatch(5, params);
      }

   }

   /**
    * Tears down under the monitor, and only if the device is not already in state 0, so repeated
    * calls post a single sign-out. disposeSession saves the watermark before resetState clears it.
    * The notification is posted after the lock is released, so observers do not run while holding
    * this monitor.
    */
   private void signOut(boolean clearSession, Object reason) {
      boolean signedOut = false;
      synchronized(this) {
         if(this.getState2() != 0) {
            this.disposeSession();
            if(clearSession) {
               this.clearDeviceCache();
            }

            // With clearSession true on a type 8 device that still has a session, this starts the
            // background tasks; otherwise it drops the session.
            this.updateSessionState(clearSession);
            if(clearSession && this.mAuthHelper != null) {
               this.mAuthHelper.clearSession(this.getContext());
            }

            this.resetState();
            this.mOfferingsManager.unregister();
            this.setState(0);
            signedOut = true;
         }
      }

      if(signedOut) {
         NotificationCenter.getInstance().postNotification("cloud.user.did.sign.out", reason, this);
      }

   }

   /**
    * Direct streaming needs bit 1 set in both the video and audio codec masks, and an average
    * bitrate below maxBitrate × 1024, where −1 lifts the limit. Example: max 800 allows up to
    * 819,199.
    */
   private boolean canStreamItem(int maxBitrate, MediaItem item) {
      int videoCodecs = item.getVideoCodecs();
      int audioCodecs = item.getAudioCodecs();
      boolean videoSupported = (videoCodecs & 1) != 0;
      boolean audioSupported = (audioCodecs & 1) != 0;
      boolean bitrateFits = item.getAverageBitrate() < maxBitrate * 1024 || maxBitrate == -1;
      return videoSupported && audioSupported && bitrateFits;
   }

   /**
    * Signs in with the primary session, which must exist, and sets state, sessions and the pending
    * callback from the status. 200 signs in, 202 leaves the account pending, and any other status
    * tears the session down. The two login actions use signInWithUser; any other action uses
    * signInWithKey and is tracked on 200 or 202.
    */
   boolean handleLogin(AccountInfo user, String action) {
      if(this.mAuthHelper == null) {
         this.mAuthHelper = new CloudUserManager();
      }

      int status;
      if(!action.equals("dev.co.login") && !action.equals("dev.co.login.via.fb")) {
         status = this.mAuthHelper.signInWithKey(this.mHttpSession, user, this.getId());
         if(status == 200 || status == 202) {
            EventTracker.getInstance().trackLogin(false, action, status, null);
         }
      } else {
         status = this.mAuthHelper.signInWithUser(this.mHttpSession, user, this.getId());
      }

      setSharedFlag(this.mAuthHelper.isNewUser());
      boolean signedIn;
      // On success the primary session moves to the events server with a 30 s timeout, and a
      // second session targets the media server. A dispatcher is created only if none exists yet.
      if(status == 200) {
         this.setManager(this.mAuthHelper.getCurrentUser());
         this.mHttpSession.reconfigure(buildServerUrl(2), "/v1", this.getType());
         this.mHttpSession.setTimeout(30000);
         this.mSecondaryHttpSession = new CloudDevice2(buildServerUrl(1), "/v1", this.getType());
         if(this.mRequestHandler == null) {
            ServerObject server = new ServerObject(buildServerUrl(1), "/v1", this.getType());
            this.mRequestHandler = new RequestDispatcher(server, this);
         }

         if(this.hasNetworkAccess()) {
            this.setState(3);
         } else {
            this.setState(1);
         }

         // The named layer's account device (the one UIUtils.isUserSignedIn reads) comes online too,
         // from the sign-in just stored (its stored-details connect), before the sign-in is told.
         com.altarel.IMP.device.Device account = DeviceManager.getInstance().getDevice(8);
         // Waits at most 150 × 100 ms, so about 15 s, for the account device to report a user. An
         // interrupt ends the wait early.
         if(account != null && account.getUser() == null) {
            account.connect((java.util.Map<String, Object>)null, (com.altarel.IMP.device.Device.SaveCallback)null);
            for(int i = 0; i < 150 && account.getUser() == null; i++) {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
                  break;
               }
            }
         }

         NotificationCenter.getInstance().postNotification("cloud.user.did.sign.in", null, this);
         NotificationCenter.getInstance().postNotification("cloud.storage.did.change", null, this);
         // On success the pending callback is still called through onError, with a null error.
         if(this.mPendingConnectCallback != null) {
            this.mPendingConnectCallback.onError(this, null);
            this.mPendingConnectCallback = null;
         }

         // Each login replaces the limiter. Example: threshold 2 gives one fast-poll permit per 5
         // s window.
         this.mBackoff = new SlidingWindowRateLimiter(this.mUnreachableThreshold - 1, 5000L);
         signedIn = true;
      } else if(status == 202) {
         CloudUser pendingUser = this.mAuthHelper.getCurrentUser();
         this.setManager(pendingUser);
         if(this.mPendingConnectCallback != null) {
            ServiceException error;
            if(pendingUser != null && pendingUser.getAccountStatus() == 2) {
               CloudDevice2.setCurrentUser(pendingUser);
               error = new ServiceException(20001, "", "");
            } else {
               error = new ServiceException(202, "", App.getInstance().getString(R.string.cloud_sign_in_account_pending));
            }

            this.mPendingConnectCallback.onError(this, error);
            this.mPendingConnectCallback = null;
         }

         this.mIsConnecting = false;
         signedIn = false;
      } else {
         this.setManager(null);
         if(this.mPendingConnectCallback != null) {
            if(this.mHttpSession.getLastError() != null && this.mHttpSession.getLastError() instanceof ServiceException) {
               this.mPendingConnectCallback.onError(this, this.mHttpSession.getLastError());
            } else {
               AppLog.debug("RP-CloudDevice", "LOGIN ERROR (getLastError): " + this.mHttpSession.getLastErrorText());
               ServiceException error = CloudErrors.createError(1, status, "", this.mHttpSession.getLastErrorText());
               this.mPendingConnectCallback.onError(this, error);
            }

            this.mPendingConnectCallback = null;
         } else {
            ServiceException error;
            if(this.mHttpSession.getLastError() != null && this.mHttpSession.getLastError() instanceof ServiceException) {
               error = (ServiceException)this.mHttpSession.getLastError();
            } else {
               error = CloudErrors.createError(1, status, "", this.mHttpSession.getLastErrorText());
            }

            CloudErrors.showError(error);
            if(this.mAuthHelper != null) {
               this.mAuthHelper.clearSession(this.getContext());
            }

            NotificationCenter.getInstance().postNotification("cloud.user.did.sign.out", error, this);
         }

         this.mHttpSession.reset();
         this.mHttpSession = null;
         this.mIsConnecting = false;
         this.setScheduledFuture(null);
         signedIn = false;
      }

      return signedIn;
   }

   static boolean access$3300(CloudDevice device, AccountInfo user, String action) {
      return device.handleLogin(user, action);
   }

   private boolean canUseCloudPlayback(boolean castToChrome, int type) {
      return castToChrome?ChromeController.isMultirateEnabled() && ChromeController.getInstance().isDeviceActive():this.isMultiRateEnabled(type);
   }

   private synchronized boolean isSyncing() {
      return this.mCloudSyncing;
   }

   /**
    * Shortens the cloud session timeout to 5 s for the resumed sync. resetSyncTimer restores 30 s
    * once the next status check finishes.
    */
   private void enableFastSync() {
      if(this.getType() == 8) {
         if(this.mHttpSession != null) {
            this.mHttpSession.setTimeout(5000);
         }

         this.setSyncing(true);
      }

   }

   /**
    * Resets the failure counter that checkAccessToDevice compares with the threshold. After a fast
    * sync it also restores the 30 s timeout.
    */
   private void resetSyncTimer() {
      if(this.mHttpSession != null) {
         this.mHttpSession.resetAttempts();
         if(this.getType() == 8 && this.isSyncing()) {
            this.mHttpSession.setTimeout(30000);
            this.setSyncing(false);
         }
      }

   }

   private synchronized void clearDeviceCache() {
      // Runs only for a cloud user with a non-empty Facebook token, and then restarts the Facebook
      // device.
      if(this.getType() == 8 && this.getManager() != null && this.getManager().getFacebookToken() != null && !this.getManager().getFacebookToken().isEmpty()) {
         DeviceManager manager = DeviceManager.getInstance();
         if(manager != null) {
            FacebookDevice facebookDevice = (FacebookDevice)manager.getDeviceByType(512);
            if(facebookDevice != null) {
               facebookDevice.onStart();
            }
         }
      }

   }

   /**
    * Stops the scheduler and persists the watermark, which initContentValues can read back, before
    * shutting down the dispatcher.
    */
   private synchronized void disposeSession() {
      this.disconnect();
      AppUtils.setLongPreference(this.getId(), this.mOldLastMediaUpdate);
      if(this.mRequestHandler != null) {
         this.mRequestHandler.shutdown();
         this.mRequestHandler = null;
      }

   }

   /**
    * Both tasks go to one single-thread pool, so CloseTask starts only after ConnectSessionTask
    * ends. Nothing happens while a loop future exists.
    */
   private synchronized void startBackgroundThreads() {
      if(this.mLoopFuture == null) {
         this.mExecutor = Executors.newFixedThreadPool(1);
         this.mLoopFuture = this.mExecutor.submit(new ConnectSessionTask(this));
         this.mBackgroundFuture = this.mExecutor.submit(new CloseTask(this));
      }

   }

   /**
    * Cancels the loop with interrupt. If the second task has not finished, it waits up to 300 ms
    * and then forces shutdown. The primary session is dropped as well. Returns true on every path.
    */
   private synchronized boolean stopBackgroundThreads() {
      if(this.mExecutor != null) {
         if(this.mLoopFuture != null && !this.mLoopFuture.isDone()) {
            this.mLoopFuture.cancel(true);
         }

         if(this.mBackgroundFuture != null && !this.mBackgroundFuture.isDone()) {
            try {
               if(!this.mExecutor.awaitTermination(300L, TimeUnit.MILLISECONDS)) {
                  this.mExecutor.shutdownNow();
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
               this.mExecutor.shutdownNow();
            }
         }

         this.mExecutor.shutdown();
         this.mExecutor = null;
      }

      this.mLoopFuture = null;
      this.mBackgroundFuture = null;
      this.mHttpSession = null;
      return true;
   }

   /**
    * Clears user, auth helper, refresh task, secondary session, storage values, watermark and
    * pending callback. The primary session and the scheduler are not touched here.
    */
   private synchronized void resetState() {
      this.setManager(null);
      this.mAuthHelper = null;
      this.mRefreshGroupTask = null;
      this.mSecondaryHttpSession = null;
      this.mCloudStorageValues = null;
      this.mOldLastMediaUpdate = 0L;
      this.mPendingConnectCallback = null;
      this.mIsConnecting = false;
   }

   final synchronized ScheduledFuture<?> getScheduledFuture() {
      return this.mScheduledFuture;
   }

   /**
    * True when there is nothing to cancel or the cancel succeeded without interrupting. False, for
    * example when the run has already completed, makes callers skip scheduling a new run.
    */
   private synchronized boolean cancelScheduledFuture() {
      return this.mScheduledFuture == null || this.mScheduledFuture != null && this.mScheduledFuture.cancel(false);
   }

   /**
    * Starts a stored-credentials connect only when the state is at most 1, no connect is running,
    * and both attributes are the Boolean.TRUE instance.
    */
   private void autoStart() {
      if(this.getState2() <= 1 && !this.mIsConnecting) {
         int enabled = this.getAttribute("dev.prop.enabled") == Boolean.TRUE?1:0;
         int autoConnect = this.getAttribute("dev.prop.autoconnect") == Boolean.TRUE?1:0;
         if(enabled != 0 && autoConnect != 0) {
            this.fetchDetails(null, null);
         }
      } else {
         AppLog.info("RP-DevicesManagement", "RP-CloudDevice cannot start on its own for : " + this.getId());
      }

   }

   /**
    * The pending entry is added before the transfer is created, so an end-of-transfer notification
    * can already find it. The entry's transfer field is filled in afterwards.
    */
   private void startTransfer(MediaItem item, List<AccountIdentity> recipients, String note, String recipientId, HashMap<String, Object> options, int transferOptions, ChildrenCallback callback) {
      PendingTransfer pending = new PendingTransfer(this, item, recipients, note, recipientId, options, this, callback);
      if(this.mPendingTransfers == null) {
         this.mPendingTransfers = new ArrayList<>();
         NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
      }

      synchronized(this.mPendingTransfers) {
         this.mPendingTransfers.add(pending);
      }

      pending.transfer = TransferManager.getInstance().createTransferWithOptions(this, item, transferOptions);
   }

   /**
    * Only for the cloud, with a session and an auth helper. Account status 2 triggers a session
    * status refresh and stores the new status; a result of 200 or 201 goes on to fetchDetails with
    * the same callback. Any other outcome sends the last error, which may be null, to the
    * callback.
    */
   synchronized void provisionDevice(DeviceErrorCallback callback) {
      if(this.getType() == 8) {
         if(this.mHttpSession != null && this.mAuthHelper != null) {
            int status = -1;
            Exception error;
            if(CloudDevice2.getCloudAccountStatus() == 2) {
               status = this.mAuthHelper.refreshSessionStatus(this.mHttpSession);
               this.saveUserStatus(CloudDevice2.getCloudAccountStatus());
               error = this.mHttpSession.getLastError();
            } else {
               AppLog.error("RP-CloudDevice", "status is not the one expected for provision, status is : " + CloudDevice2.getCloudAccountStatus());
               error = new Exception("status is not the one expected for provision, status is : " + CloudDevice2.getCloudAccountStatus());
            }

            if(status != 200 && status != 201) {
               if(callback != null) {
                  callback.onError(this, error);
               }
            } else {
               this.fetchDetails(null, callback);
            }
         } else {
            AppLog.error("RP-CloudDevice", "internal ERROR. Wrong variable state for provision");
            if(callback != null) {
               callback.onError(this, new Exception("Wrong variable state for provision"));
            }
         }
      } else if(callback != null) {
         callback.onError(this, new Exception("Call made on wrong device"));
      }

   }

   static void access$3600(CloudDevice device, MediaItem item, HashMap options, OperationCallback callback) {
      device.removeItemAsMediaDevice(item, options, callback);
   }

   /**
    * Drops the final character. Example: "/api/" becomes "/api". A null suffix, or one of length 0
    * or 1, keeps the previous value.
    */
   private synchronized void setBaseUrlSuffix(String suffix) {
      AppLog.debug("RP-CloudDevice", "setBaseURLSuffix ++ for device with ID : " + this.getId() + " baseURlSuffix : " + suffix);
      if(suffix != null && suffix.length() > 1) {
         this.mBaseUrlSuffix = suffix.substring(0, suffix.length() - 1);
      }

      AppLog.debug("RP-CloudDevice", "setBaseURLSuffix -- for device with ID : " + this.getId() + " mBaseUrlSuffix : " + this.mBaseUrlSuffix);
   }

   private synchronized void setParentDeviceId(String parentDeviceId) {
      this.mParentDeviceId = parentDeviceId;
   }

   private void setDeviceVersion(String version) {
      this.mDeviceVersion = version;
   }

   static String access$4200(int server) {
      return buildServerUrl(server);
   }

   private static String buildHttpsUrl(String host) {
      // The media, events and users roles are all served by the configured cloud server.
      return CloudEnvironment.getInstance().getServerUrl();
   }

   /**
    * 1 is media, 2 is events and 3 is users; any other number gives null. Because buildHttpsUrl
    * ignores its host argument, all three currently give the same server URL.
    */
   static String buildServerUrl(int server) {
      String url = null;
      switch(server) {
      case 1:
         url = buildHttpsUrl("media");
         break;
      case 2:
         url = buildHttpsUrl("events");
         break;
      case 3:
         url = buildHttpsUrl("users");
         break;
      default:
         break;
      }

      return url;
   }

   /**
    * Synchronized on the class, like isEnabled, because the flag is shared by every instance.
    */
   private static synchronized void setSharedFlag(boolean enabled) {
      sEnabled = enabled;
   }

   /**
    * True only when the item's device is a CloudDevice whose version is at least 1.1.
    */
   public static boolean isCloudItem(MediaItem item) {
      MediaDevice device = DeviceManager.getInstance().getDeviceById(item.getDeviceId());
      return device instanceof CloudDevice?((CloudDevice)device).supportsSharing():false;
   }

   /**
    * Only a JSON object counts. A JSON array, an empty string or null gives false.
    */
   private boolean isValidJson(String answer) {
      boolean valid = false;
      if(answer != null && !answer.isEmpty()) {
         try {
            new JSONObject(answer);
            valid = true;
         } catch (JSONException e) {
            AppLog.warning("RP-CloudDevice", "Not from a known server httpAnswer : " + answer);
         }
      }

      return valid;
   }

   /**
    * Like findChildItem for this device's own id, but it does not check the device-kind bit before
    * searching the children.
    */
   private MediaItem findDeviceItem(MediaItem item) {
      String deviceId = this.getId();
      if(item.isDownloadable()) {
         Iterator<MediaItem> iterator = ((VirtualMediaItem)item).getMediaItems().iterator();
         MediaItem child;

         do {
            if(!iterator.hasNext()) {
               return null;
            }

            child = iterator.next();
         } while(!deviceId.equals(child.getDeviceId()));

         return child;
      }

      if(deviceId.equals(item.getDeviceId())) {
         return item;
      }

      return null;
   }

   /**
    * Single unbounded listing from the primary session, addressed with getDeviceId, which is the
    * parent id for type 4. A non-200 status, a thrown exception or a missing session gives null.
    */
   private CloudMediaParser getDeviceContents(boolean fullRefresh) {
      CloudMediaParser parser = null;
      if(this.mHttpSession != null) {
         try {
            String answer = this.mHttpSession.performCloudRequest(HttpClientBase.RequestType.MEDIA_INFO, this.buildMediaInfoQuery(fullRefresh, -1, -1), this.getDeviceId());
            int status = this.mHttpSession.getStatusCode();
            AppLog.debug("RP-CloudDevice", "getRPDeviceContents DeviceID : " + this.getId() + " HttpAnswer = " + answer + " status = " + status);
            CloudMediaParser result;
            if(status == 200) {
               result = new CloudMediaParser(this, this.getId(), this.getType());
               result.parseListing(answer);
            } else {
               result = null;
            }

            parser = result;
         } catch (Exception e) {
            AppLog.error("RP-CloudDevice", "ERROR: 0.5) refresh interrupted for Device  : " + this.getId());
         }
      }

      return parser;
   }

   /**
    * Only the cloud stores the account status, under the "user_status" preference.
    */
   private synchronized void saveUserStatus(int status) {
      if(this.getType() == 8) {
         AppUtils.setLongPreference("user_status", status);
      }

   }

   /**
    * Persistent id of the item's "RPCLOUD" copy, or null when it has none. uploadItem uses this to
    * choose between sharing and uploading.
    */
   private String getItemId(MediaItem item) {
      MediaItem cloudItem = this.findCloudItem(item);
      return cloudItem != null?cloudItem.getPersistentId():null;
   }

   /**
    * Cloud listing through the secondary session. For type 8 it keeps requesting pages until the
    * total reported in the first answer has been parsed. Any exception gives null.
    */
   private CloudMediaParser fetchCloudMovies(boolean fullRefresh) {
      CloudMediaParser parser;
      if(this.mSecondaryHttpSession != null) {
         try {
            String answer = this.mSecondaryHttpSession.performCloudRequest(HttpClientBase.RequestType.MEDIA_INFO, this.buildMediaInfoQuery(fullRefresh, -1, -1), this.getDeviceId());
            int status = this.mSecondaryHttpSession.getStatusCode();
            AppLog.info("RP-CloudDevice", "getCloudMoviesMultipleOps httpAnswer : " + answer);
            if(status == 200) {
               parser = new CloudMediaParser(this, this.getId(), this.getType());
               parser.parseListing(answer);
            } else {
               parser = null;
            }

            if(this.getType() == 8) {
               // The total comes from the first answer, and listed counts what that answer held.
               // This is where the next page starts.
               int total = parser.getTotalCount();
               int listed = parser.getCount() + 0;
               int remaining = total - listed;
               AppLog.debug("RP-CloudDevice", "getCloudMoviesMultipleOps values 0 DeviceID : " + this.getId() + " TotalListedForReconciliation = " + listed + " iDiff = " + remaining);

               // Paging loop for the cloud listing. The first request is unbounded and reports the
               // total. Later pages start at the number already listed and ask for at most 1000.
               // With a total of 2500 and 1000 in the first answer, the pages requested are (1000,
               // 1000) and then (2000, 500). A non-200 or empty page ends the loop with whatever was
               // parsed so far.
               while(remaining > 0 && status == 200) {
                  String page = this.mSecondaryHttpSession.performCloudRequest(HttpClientBase.RequestType.MEDIA_INFO, this.buildMediaInfoQuery(fullRefresh, listed, Math.min(remaining, 1000)), this.getId());
                  status = this.mSecondaryHttpSession.getStatusCode();
                  AppLog.debug("RP-CloudDevice", "getCloudMoviesMultipleOps DeviceID : " + this.getId() + " HttpAnswer = " + page + " status = " + status);
                  if(status == 200) {
                     parser.parseListing(page);
                     if(parser.getCount() <= 0) {
                        break;
                     }
                     listed += parser.getCount();
                     remaining = total - listed;
                     AppLog.debug("RP-CloudDevice", "getCloudMoviesMultipleOps values 1 DeviceID : " + this.getId() + " TotalListedForReconciliation = " + listed + " iDiff = " + remaining);
                  }
               }
            }
         } catch (Exception e) {
            AppLog.error("RP-CloudDevice", "ERROR: 0.5) refresh interrupted for Device  : " + this.getId());
            parser = null;
         }
      } else {
         parser = null;
      }

      return parser;
   }

   private MediaItem findCloudItem(MediaItem item) {
      return findChildItem(item, "RPCLOUD");
   }

   private synchronized void setSyncing(boolean syncing) {
      this.mCloudSyncing = syncing;
   }

   /**
    * With true on a type 8 device that has a session, starts the background tasks. Any other
    * combination drops the primary session.
    */
   private synchronized void updateSessionState(boolean keepSession) {
      if(this.mHttpSession != null) {
         if(this.getType() == 8 && keepSession) {
            this.startBackgroundThreads();
         } else {
            this.mHttpSession = null;
         }
      }

   }

   public static final synchronized boolean isEnabled() {
      return sEnabled;
   }

   /**
    * Needs both network access and the app in the foreground.
    */
   public synchronized boolean isAvailable() {
      return this.hasNetworkAccess() && this.isBackgroundAllowed();
   }

   /**
    * When the app is in the background or the network is gone, the pending refresh is cancelled
    * through a task on the scheduler, and the failure counter reset. Losing the network also marks
    * the device unreachable. Returns 0 in every case.
    */
   public synchronized int pauseOperations() {
      if(this.mScheduler != null && this.getScheduledFuture() != null && (!this.isBackgroundAllowed() || !this.hasNetworkAccess())) {
         this.mScheduler.schedule(new CancelScheduledTask(this), 0L, TimeUnit.MILLISECONDS);
         this.resetSyncTimer();
      }

      if(!this.hasNetworkAccess() && this.getState2() != 1) {
         AppLog.info("RP-DevicesManagement", "RP-CloudDevice stopping ops 778 set state to unreachable for : " + this.getId());
         this.setState(1);
      }

      return 0;
   }

   /**
    * cancelScheduledFuture is evaluated before the network and foreground checks, so a pending run
    * is cancelled even when no new run replaces it. When all checks pass, a fast sync starts
    * immediately. Returns 0.
    */
   public synchronized int resumeOperations() {
      if(this.mScheduler != null && this.cancelScheduledFuture() && this.hasNetworkAccess() && this.isBackgroundAllowed()) {
         if(AppConfig.debugModeDev) {
            AppLog.debug("RP-DevicesManagement", "RP-CloudDevice resume ops 778  for : " + this.getId());
         }

         this.enableFastSync();
         this.setScheduledFuture(this.mScheduler.schedule(this.mRefreshGroupTask, 0L, TimeUnit.MILLISECONDS));
      }

      return 0;
   }

   public void resetAuth() {
      if(this.getType() == 8) {
         CloudUserManager.clearUserData(null);
      }

   }

   public long getStorageAllocated() {
      return CloudDevice2.getAllocatedStorage();
   }

   public long getStorageUsed() {
      return CloudDevice2.getUsedStorage();
   }

   /** Forgets the saved sign-in session. */
   public void resetCredentials() {
      if(this.mAuthHelper != null) {
         this.mAuthHelper.clearSession(this.getContext());
      }
   }

   /**
    * Only changes state, user and stored user data. The scheduler, threads and sessions keep
    * running.
    */
   public synchronized void signOutAndReset() {
      this.setState(0);
      this.setManager(null);
      this.resetAuth();
   }

   public ServerObject createMediaSession() {
      return new ServerObject(buildServerUrl(1), "/v1", this.getType());
   }

   public ServerObject createUsersSession() {
      return new ServerObject(buildServerUrl(3), "/v1", this.getType());
   }

   /**
    * Starts an asynchronous refresh of the offerings manager. The next two methods return its
    * award amount and its over-quota flag.
    */
   public void clearCache() {
      this.mOfferingsManager.refreshAsync();
   }

   public long getCacheSize() {
      return this.mOfferingsManager.getAwardAmount();
   }

   public synchronized boolean isCacheValid() {
      return this.mOfferingsManager.isOverQuota();
   }

   /**
    * Re-targets the device at a new address and reconnects. "type" and "state" are parsed but not
    * used, so a missing value still throws NumberFormatException before anything changes. The
    * session and dispatcher are reconfigured when they exist and created otherwise. Returns 0.
    */
   @Override
   public synchronized int start(HashMap<String, String> info) {
      Integer.valueOf(info.get("type")).intValue();
      String identifier = info.get("identifier");
      String name = info.get("name");
      String ip = info.get("ip");
      String port = info.get("port");
      Integer.valueOf(info.get("state")).intValue();
      this.disconnect();
      this.setAddressAndPort(ip, port);
      this.setIdentifier(null);
      String suffix;
      if(this.getType() == 4) {
         suffix = this.getBaseUrlSuffix();
      } else if(this.getType() == 16) {
         suffix = "";
      } else {
         suffix = null;
      }

      if(this.mHttpSession == null) {
         AppLog.warning("RP-CloudDevice", "UNEXPECTED cloud http null for device : " + this.getId());
         this.mHttpSession = new CloudDevice2(this.getIdentifierString(), suffix, this.getType());
      } else {
         this.mHttpSession.reconfigure(this.getIdentifierString(), suffix, this.getType());
      }

      this.setFriendlyName(this.mHttpSession.getBaseUrl());
      if(this.mRequestHandler == null) {
         AppLog.warning("RP-CloudDevice", "UNEXPECTED cloud http null for device : " + this.getId());
         this.mRequestHandler = new RequestDispatcher(this.mHttpSession, this);
      } else {
         this.mRequestHandler.updateConfig(this.mHttpSession);
      }

      this.connect(1);
      return 0;
   }

   /**
    * For the cloud, the bytes needed are the estimate minus the primary item's size, since that
    * copy is replaced. Example: estimate 900, primary 300 and free 1000 − 500 = 500 need 600 and
    * throw with a shortfall of 100. Type 8 requires a VirtualMediaItem.
    */
   @Override
   public TransferTask openStream(MediaItem item, MuxerFactory profile) throws InsufficientStorageException {
      if(this.getType() == 8) {
         MediaItem primaryItem = ((VirtualMediaItem)item).getPrimaryItem();
         long requiredSize = TransferTask.estimateTransferSize(item, profile);
         if(primaryItem != null) {
            requiredSize -= primaryItem.getFileSize();
         }

         long freeSpace = CloudDevice2.getAllocatedStorage() - CloudDevice2.getUsedStorage();
         if(requiredSize > freeSpace) {
            throw new InsufficientStorageException(requiredSize - freeSpace);
         }
      }

      return TransferManager.getInstance().createTransferWithProfile(this, item, 128, profile);
   }

   /**
    * Without a primary session nothing happens. Otherwise the scheduler is created if needed and
    * connect(1) is requested.
    */
   public void startServices() {
      if(this.mHttpSession != null) {
         if(this.mScheduler == null) {
            this.mScheduler = Executors.newScheduledThreadPool(1);
         }

         this.connect(1);
      }

   }

   /**
    * Resolves the artwork URL synchronously and answers at once with a null error.
    */
   @Override
   public void fetchInfo(URL url, int width, int height, int options, InfoCallback callback) {
      URL resolvedUrl = ArtworkUrls.resolveForType(url, width, height, this.getIdentifierString(), this.getType(), options);
      if(callback != null) {
         callback.onInfo(this, resolvedUrl, null);
      }

   }

   @Override
   public void fetchItems(URL url, ItemFetchCallback callback) {
      (new Thread(new ResolveUrlTask(this, url, callback))).start();
   }

   /**
    * The cloud gets request 6 with the position in milliseconds, so 12.5 s becomes 12500. The base
    * class is updated for every type.
    */
   @Override
   public void updatePlayback(MediaItem item, double position, boolean finished, OperationCallback callback) {
      if(this.getType() == 8 && this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = item;
         params.callback = callback;
         ContentValues values = new ContentValues();
         values.put("resume_offset", Long.valueOf((long)(1000.0D * position)));
         params.values = values;
         this.mRequestHandler.dispatch(6, params);
      }

      super.updatePlayback(item, position, finished, callback);
   }

   @Override
   public void fetchMetadata(MediaItem item, int code, MetadataCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         if(item.isFavorite()) {
            params.params.put("KEY_AUTH", "Share " + item.getAssetUrl().getFileName());
         }

         params.mediaItem = item;
         params.action = this.getDownloadType(this.getType());
         params.code = code;
         params.callback = callback;
         this.mRequestHandler.dispatch(0, params);
      }

   }

   /**
    * Share URLs this device recognizes first go through request 205, with ShareAuthCallback
    * wrapping the caller. Other URLs go through request 0 with the resolved playback type and the
    * bitrate as code. Without a dispatcher, an item with an asset URL is resolved on a new thread
    * against a fresh media session. Otherwise nothing happens and the callback is not called.
    */
   @Override
   public void fetchProperties(MediaItem item, int maxBitrate, boolean castToChrome, ItemCallback callback) {
      if(this.mRequestHandler != null) {
         if(this.supportsDevice(item.getAssetUrl())) {
            TaskParams params = new TaskParams();
            params.params.put("KEY_URL", item.getAssetUrl());
            params.callback = new ShareAuthCallback(this, callback, item, maxBitrate, castToChrome);
            this.mRequestHandler.dispatch(205, params);
         } else {
            TaskParams params = new TaskParams();
            params.mediaItem = item;
            params.code = maxBitrate;
            params.callback = callback;
            params.action = this.resolveRequestType(this.getType(), castToChrome, maxBitrate, item);
            this.mRequestHandler.dispatch(0, params);
         }
      } else if(item != null && item.getAssetUrl() != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = item;
         params.code = maxBitrate;
         params.callback = callback;
         URL link = (URL) item.getProperty(MediaItem.shareUrlKey); // the share link the item was resolved from: its key
         // The share link stored on the item is preferred over the asset URL for the authorization
         // file name.
         params.params.put("KEY_AUTH", "Share " + (link != null ? link : item.getAssetUrl()).getFileName());
         params.action = this.resolveRequestType(this.getType(), castToChrome, maxBitrate, item);
         // Without a dispatcher the URL is resolved on its own thread, against the media server.
         (new Thread(() -> RequestDispatcher.resolveUrl(params, null, this.createMediaSession(), this, new org.apache.http.protocol.BasicHttpContext()))).start();
      }

   }

   /**
    * Request 4, with the recipient's type and id as extras.
    */
   @Override
   public void fetchFile(MediaItem item, String recipientType, String recipientId, FileCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = item;
         params.callback = callback;
         params.extras.put("recipientType", recipientType);
         params.extras.put("recipientId", recipientId);
         this.mRequestHandler.dispatch(4, params);
      }

   }

   @Override
   public void renameItem(MediaItem item, String title, OperationCallback callback) {
      this.sendTitleRequest((MediaLibraryItem)item, title, callback);
   }

   /**
    * Unshares items whose sharing flags have bit 4, or deletes the rest through requests 206 or 3.
    * The call goes ahead only when "RemoveShareOnly" is present exactly when bit 4 is set.
    * Example: flags 0 with no options sends request 3 with code 2. Flags 4 with RemoveShareOnly
    * sends request 206. Flags 5 with no options does nothing, and the callback is not called.
    */
   @Override
   public void removeItem(MediaItem item, HashMap<String, Object> options, OperationCallback callback) {
      boolean removeShareOnly = false;
      if(options != null && options.containsKey("RemoveShareOnly")) {
         removeShareOnly = true;
      }

      if((!removeShareOnly || (item.getSharingFlags() & 4) != 0) && (removeShareOnly || (item.getSharingFlags() & 4) == 0)) {
         if((item.getSharingFlags() & 4) != 0 && ((item.getSharingFlags() & 1) == 0 || removeShareOnly)) {
            if(item.getSharedFromParticipants() != null && !item.getSharedFromParticipants().isEmpty()) {
               TaskParams params = new TaskParams();
               params.mediaItem = item;
               params.callback = new UnshareCallback(this, callback, item, options);
               this.mRequestHandler.dispatch(206, params);
            } else {
               // An unshare needs at least one shared-from participant; otherwise the callback
               // gets an error.
               callback.onComplete(this, new Exception("Cannot delete item, sharedFrom is empty!"));
            }
         } else {
            TaskParams params = new TaskParams();
            params.mediaItem = item;
            // A "delete_option" value, which must be an Integer, becomes the request code, and all
            // options travel with it. The default code is 2.
            if(options != null && options.containsKey("delete_option")) {
               params.code = (Integer)options.get("delete_option");
               params.params = options;
            } else {
               params.code = 2;
            }

            params.callback = new DeleteCallback(this, callback, item, options);
            this.mRequestHandler.dispatch(3, params);
         }
      }

   }

   /** The device layer's share with recipients is the cloud's upload-and-share. */
   @Override
   public void fetchChildren(MediaItem item, List<AccountIdentity> accounts, String groupName, String proxy, HashMap<String, Object> properties, int charset, CloudResponseCallback callback) {
      // The group name becomes the note, the proxy becomes the recipient id and the charset
      // becomes the transfer options.
      this.uploadItem(item, accounts, groupName, proxy, properties, charset, callback::onChildren);
   }

   /**
    * An item that already has a cloud copy is shared straight away. An item canPlay accepts is
    * uploaded first, and handleNotification queues the share when the transfer completes. Any
    * other item fails both through a notification named by recipientId and through the callback.
    */
   public void uploadItem(MediaItem item, List<AccountIdentity> recipients, String note, String recipientId, HashMap<String, Object> options, int transferOptions, ChildrenCallback callback) {
      String cloudId = this.getItemId(item);
      if(cloudId == null) {
         if(this.canPlay(item)) {
            this.startTransfer(item, recipients, note, recipientId, options, transferOptions, callback);
         } else {
            Exception error = new Exception("Given item does not support cloud upload");
            NotificationCenter.getInstance().postNotification(recipientId, error, this);
            callback.onChildren(this, null, error);
         }
      } else {
         this.queueUploadRequest(cloudId, item, recipients, note, recipientId, callback);
      }

   }

   /**
    * Sends request 207 only for a cloud copy that is available locally. Otherwise nothing happens
    * and the callback is not called.
    */
   @Override
   public void deleteItem(MediaItem item, OperationCallback callback) {
      if(this.mRequestHandler != null) {
         MediaItem cloudItem = this.findCloudItem(item);
         if(cloudItem != null && cloudItem.isAvailableLocally()) {
            TaskParams params = new TaskParams();
            params.mediaItem = cloudItem;
            params.callback = callback;
            this.mRequestHandler.dispatch(207, params);
         }
      }

   }

   /** The uploaded item is shared now: its share state says so. Next is told when done. */
   void publishItem(MediaItem item, HashMap params, DeviceCallback next) {
      item.addShareState(1);
      if(next != null) {
         next.onComplete(this, null);
      }
   }

   /**
    * Publishes the item to the recipient (uploading it first when needed, with the given transfer
    * options), then hands the recipient's share link to the callback.
    */
   public void createShareLink(final MediaItem item, final AccountIdentity recipient, int transferOptions, final FileCallback callback) {
      this.uploadItemToRecipient(item, recipient, transferOptions, new DeviceCallback() {
         @Override
         public void onComplete(MediaDevice device, Exception exception) {
            if (exception != null) {
               if (callback != null) {
                  callback.onFile(null, exception);
               }
            } else {
               // Upload and publish succeeded, so the recipient's file link is requested, with the
               // recipient type as a string.
               fetchFile(item, String.valueOf(recipient.getType()), recipient.getId(), callback);
            }
         }
      });
   }

   /**
    * Wraps a single recipient, with an empty note and recipient id, and a PublishCallback around
    * the caller's callback.
    */
   public void uploadItemToRecipient(MediaItem item, AccountIdentity recipient, int transferOptions, DeviceCallback callback) {
      this.uploadItem(item, Collections.singletonList(recipient), "", "", null, transferOptions, new PublishCallback(this, callback, item, null));
   }

   @Override
   public void renameGroup(MediaItemGroup group, String title, OperationCallback callback) {
      this.sendTitleRequest((MediaLibraryItem)group, title, callback);
   }

   /**
    * Request 302 carrying the group's persistent id. The code comes from "delete_option" or
    * defaults to 1.
    */
   @Override
   public void updateGroup(MediaItemGroup group, HashMap<String, Object> options, OperationCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = null;
         params.callback = callback;
         params.params.put("id", group.getPersistentId());
         if(options != null && options.containsKey("delete_option")) {
            params.code = (Integer)options.get("delete_option");
         } else {
            params.code = 1;
         }

         this.mRequestHandler.dispatch(302, params);
      }

   }

   /**
    * With network access, the user's token is checked first. Option bit 1 then asks for a refresh,
    * which is scheduled immediately only while not yet connected and only after any pending run
    * cancels successfully. groupId is not used.
    */
   @Override
   public void connectTo(String groupId, int options) {
      if(this.hasNetworkAccess()) {
         this.syncUser(this.getManager());
      }

      if((options & 1) != 0) {
         if(AppConfig.debugModeDev) {
            AppLog.debug("RP-DevicesManagement", "RP-CloudDevice beginRefreshGroupWithOptions ++ for device : " + this.getId());
         }

         if(!this.isConnected()) {
            if(AppConfig.debugModeDev) {
               AppLog.debug("RP-DevicesManagement", "RP-CloudDevice beginRefreshGroupWithOptions not refreshing yet for device : " + this.getId());
            }

            if(this.mRefreshGroupTask == null) {
               this.mRefreshGroupTask = new DeviceUpdateTask(this, this.getContext());
            }

            if(this.mScheduler == null) {
               this.mScheduler = Executors.newScheduledThreadPool(1);
            }

            if(this.hasNetworkAccess() && this.cancelScheduledFuture()) {
               if(AppConfig.debugModeDev) {
                  AppLog.debug("RP-DevicesManagement", "RP-CloudDevice beginRefreshGroupWithOptions forcing refresh for device : " + this.getId());
               }

               this.setScheduledFuture(this.mScheduler.schedule(this.mRefreshGroupTask, 0L, TimeUnit.MILLISECONDS));
            }
         }

         if(AppConfig.debugModeDev) {
            AppLog.debug("RP-DevicesManagement", "RP-CloudDevice beginRefreshGroupWithOptions -- for device : " + this.getId());
         }
      }

   }

   @Override
   public void handleNotification(String name, Object data, Object sender) {
      if(name.equals("transfer.state.change")) {
         TransferTask transfer = (TransferTask)sender;
         int state = transfer.getState();
         List<PendingTransfer> finished;
         // State 4 is a completed transfer and 5 a cancelled one. Other states leave the pending
         // list untouched.
         if(state != 4 && state != 5) {
            finished = null;
         } else {
            // The observer is registered only after the list is created (startTransfer, or a
            // reconnect after close), so the list is never null here.
            synchronized(this.mPendingTransfers) {
               finished = new ArrayList<>();
               for(PendingTransfer pending : this.mPendingTransfers) {
                  String transferItemId = transfer.getMediaItem().getPersistentId();
                  String pendingItemId = pending.item.getPersistentId();
                  // A pending entry matches by identical source info and equal persistent item id,
                  // so several entries for the same transfer finish together.
                  if(transfer.getSourceInfo() == pending.sourceInfo && transferItemId.equals(pendingItemId)) {
                     finished.add(pending);
                  }
               }

               this.mPendingTransfers.removeAll(finished);
            }
         }

         // A completed transfer queues the share with the cloud id found in the transfer's extras.
         // When no id is found, the callback is not called.
         if(finished != null && state == 4) {
            for(PendingTransfer pending : finished) {
               String cloudId = CloudMediaParser.extractCloudId(transfer.getExtras());
               if(cloudId != null) {
                  this.queueUploadRequest(cloudId, pending.item, pending.recipients, pending.note, pending.recipientId, pending.callback);
               }
            }
         } else if(finished != null && state == 5) {
            for(PendingTransfer pending : finished) {
               // A cancelled transfer ends each matching upload with ServiceException 7.
               pending.callback.onChildren(this, null, new ServiceException(7, "", "Item transfer canceled!"));
            }
         }
      } else if(name.equals("app.suspending")) {
         this.setAppActive(false);
         this.pauseOperations();
      } else if(name.equals("app.resumed")) {
         this.setAppActive(true);
         this.resumeOperations();
      } else if(name.equals("com.altarel.nm.didConnect")) {
         // The network type decides whether the WAN or the LAN flag changes. A connect resumes the
         // refresh and a disconnect pauses it.
         if(NetworkInfoHelper.isConnectionType((NetworkInfo)data)) {
            this.setWanAvailable(true);
         } else {
            this.setLanAvailable(true);
         }

         this.resumeOperations();
      } else if(name.equals("com.altarel.nm.didDisconnect")) {
         if(NetworkInfoHelper.isConnectionType((NetworkInfo)data)) {
            this.setWanAvailable(false);
         } else {
            this.setLanAvailable(false);
         }

         this.pauseOperations();
      }

   }

   /**
    * A port that is not a number (null included) or a host that cannot be resolved clears the
    * address to null and port 0. setIdentifier then uses the identifier argument instead.
    */
   protected synchronized void setAddressAndPort(String ip, String port) {
      try {
         super.setAddress(InetAddress.getByName(ip), Integer.valueOf(port).intValue());
      } catch (NumberFormatException e) {
         super.setAddress(null, 0);
         e.printStackTrace();
      } catch (UnknownHostException e) {
         super.setAddress(null, 0);
         e.printStackTrace();
      }

   }

   /**
    * The pending collection state is replaced even when no dispatcher exists. Request 300 carries
    * the title, plus "collection_ids" only when the string is non-empty.
    */
   @Override
   public void createCollection(String title, ArrayList<MediaLibraryItem> items, String collectionIds, OperationCallback callback) {
      this.mCreateCollectionTask = new PendingCollection(this);
      this.mCreateCollectionTask.key = title;
      this.mCreateCollectionTask.items = items;
      this.mCreateCollectionTask.callback = callback;
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = null;
         params.params.put("title", title);
         if(collectionIds != null && !collectionIds.isEmpty()) {
            params.params.put("collection_ids", collectionIds);
         }

         params.callback = new CloudIdLookupCallback(this, callback);
         this.mRequestHandler.dispatch(300, params);
      }

   }

   /**
    * Items without device-kind bit 8, and cloud media items whose sharing bit 1 is clear, must be
    * uploaded first. The rest are added directly with request 303. Both paths can run for one
    * call, and each is given the same callback.
    */
   @Override
   public void addToCollection(ArrayList<MediaLibraryItem> items, ArrayList<String> collectionIds, OperationCallback callback) {
      ArrayList cloudItems = new ArrayList();
      ArrayList uploadItems = new ArrayList();
      boolean needsUpload = false;
      if(items != null) {
         for(MediaLibraryItem item : items) {
            if((item.getDeviceKind() & 8) == 0) {
               uploadItems.add(item);
               needsUpload = true;
            } else if(item instanceof MediaItem && (((MediaItem)item).getSharingFlags() & 1) == 0) {
               uploadItems.add(item);
               needsUpload = true;
            } else {
               cloudItems.add(item);
            }
         }
      }

      if(!cloudItems.isEmpty() && this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = null;
         params.callback = callback;
         params.params.put("collection_ids", collectionIds);
         params.params.put("CollectionChildren", cloudItems);
         this.mRequestHandler.dispatch(303, params);
      }

      if(needsUpload) {
         // The tracker replaces any earlier one and starts the uploads itself.
         this.mAddToCollectionTask = new UploadTracker(this, this, uploadItems, collectionIds, callback);
         this.mAddToCollectionTask.startTransfers();
      }

   }

   /**
    * Begins a connect unless one is already running. The login path comes from options, or from
    * the stored credentials when options are null. Background tasks are stopped first. Each login
    * itself runs on a new thread or through the FacebookDevice.
    */
   public synchronized void fetchDetails(HashMap<String, Object> options, DeviceErrorCallback callback) {
      boolean termsAccepted = false;
      if(AppConfig.debugModeDev) {
         AppLog.debug("RP-DevicesManagement", "RP-CloudDevice connectWithOptions  ++ mIsConnecting : " + this.mIsConnecting + " for device : " + this.getId());
      }

      if(!this.mIsConnecting) {
         if(!sDomainSuffix.equals(AppUtils.getEnvironment())) {
            sDomainSuffix = AppUtils.getEnvironment();
            this.setIdentifier(buildServerUrl(1));
         }

         this.stopBackgroundThreads();
         if(options != null && options.containsKey("dev.co.terms.and.conditions")) {
            termsAccepted = (Boolean)options.get("dev.co.terms.and.conditions");
         }

         this.mPendingConnectCallback = callback;
         String action;
         if(options != null) {
            action = (String)options.get("dev.co.action");
         } else {
            action = "dev.co.login";
         }

         this.mIsConnecting = true;
         // For this action, FacebookDevice state 3 means signed in. If it is, its user is used
         // with the terms flag; if the device exists but is not signed in, it is asked to connect
         // at level 1 first; if it does not exist, the caller gets an error. An already signed-in
         // cloud is rejected.
         if(action.equals("dev.co.login.via.fb")) {
            if(this.getState2() == 3) {
               this.mIsConnecting = false;
               callback.onError(this, new IllegalStateException("Cloud is already logged in"));
               return;
            }

            FacebookDevice facebookDevice = (FacebookDevice)DeviceManager.getInstance().getDeviceByType(512);
            if(facebookDevice != null && facebookDevice.getState2() == 3) {
               CloudUser user = facebookDevice.getManager();
               if(user != null) {
                  user.setVerified(termsAccepted);
               }

               (new Thread(new ConnectTask(this, user, "dev.co.login.via.fb"))).start();
            } else if(facebookDevice != null) {
               HashMap<String, Object> facebookOptions = new HashMap<>();
               facebookOptions.put("connection_level", 1);
               facebookDevice.fetchDetails(facebookOptions, new FacebookLoginCallback(this, facebookDevice, termsAccepted, callback));
            } else {
               this.mIsConnecting = false;
               callback.onError(this, new Exception("Facebook device does not exist!"));
            }
         } else if(options != null) {
            String username = options.containsKey("dev.co.username")?(String)options.get("dev.co.username"):"";
            String password = options.containsKey("dev.co.password")?(String)options.get("dev.co.password"):"";
            String firstName = options.containsKey("dev.co.firstname")?(String)options.get("dev.co.firstname"):"";
            String lastName = options.containsKey("dev.co.lastname")?(String)options.get("dev.co.lastname"):"";
            // The username is passed twice, once as the login name and once as the fifth argument.
            // "dev.co.register" runs a registration and any other action a login.
            CloudUser user = new CloudUser(username, password, firstName, lastName, username, termsAccepted);
            if(action.equals("dev.co.register")) {
               (new Thread(new ConnectTask(this, user, "dev.co.register"))).start();
            } else {
               (new Thread(new ConnectTask(this, user, "dev.co.login"))).start();
            }
         } else if(CloudUserManager.isLoggedIn(this.getContext()) && AppUtils.getBooleanPreference("bSignedIn", false)) {
            (new Thread(new ConnectTask(this, null, "dev.co.login"))).start();
         } else {
            this.mIsConnecting = false;
         }

         if(AppConfig.debugModeDev) {
            AppLog.debug("RP-DevicesManagement", "RP-CloudDevice connectWithOptions  -- for device : " + this.getId());
         }
      }

   }

   public void addShareParticipants(List<MediaShareParticipant> participants, DeviceCallback callback) {
      this.sendShareAction(participants, "POST", callback);
   }

   /**
    * Request 400 with the recipients, a null note and the current user's cloud id, so a user must
    * be signed in.
    */
   public void shareWithRecipients(List<Referral> recipients, RecipientsCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.callback = callback;
         params.params.put("recipients", recipients);
         params.params.put("note", null);
         params.params.put("userId", this.getManager().getCloudUserId());
         this.mRequestHandler.dispatch(400, params);
      }

   }

   /**
    * Runs LoginTask on a new thread for the cloud. Other device types get an immediate error.
    */
   public synchronized void checkPendingAccountStatus(OperationCallback callback) {
      if(this.getType() == 8) {
         (new Thread(new LoginTask(this, callback))).start();
      } else if(callback != null) {
         callback.onComplete(this, new Exception("Check Pending Account Status call made on wrong device"));
      }

   }

   public synchronized void runDeviceAction(DeviceErrorCallback callback) {
      if(this.getType() == 8) {
         (new Thread(new DeviceActionTask(this, callback))).start();
      } else if(callback != null) {
         callback.onError(this, new Exception("Call made on wrong device"));
      }

   }

   /**
    * Request 210 with only the callback.
    */
   public void requestCompletion(CompletionCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.callback = callback;
         this.mRequestHandler.dispatch(210, params);
      }

   }

   /**
    * Changes the title only in the local library, saving asynchronously. The change flags are
    * reset before the new title is set. description is not used.
    */
   public void setItemTitle(MediaLibraryItem item, String title, String description, OperationCallback callback) {
      MediaLibrary library = MediaLibrary.getInstance();
      item.resetChangeFlags();
      item.setTitle(title);
      library.notifyEntityAsync(item, new SaveCompletionCallback(this, item, callback, this));
   }

   public void requestShareParticipants(ShareParticipantsListener listener) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.callback = listener;
         this.mRequestHandler.dispatch(209, params);
      }

   }

   /**
    * True for the "rpcloud" scheme, or for a host containing the environment string with a path
    * under "/share/" or "/s/". A null URL gives false.
    */
   @Override
   public boolean supportsDevice(URL url) {
      boolean supported = false;
      if(url != null) {
         if(url.getScheme().equals("rpcloud")) {
            supported = true;
         } else {
            if(this.mCachedDomain == null) {
               this.mCachedDomain = AppUtils.getEnvironment();
            }

            if(url.getHost().contains(this.mCachedDomain) && (url.getPath().startsWith("/share/") || url.getPath().startsWith("/s/"))) {
               supported = true;
            }
         }
      }

      return supported;
   }

   /**
    * Also decides whether uploadItem may upload an item. When this device already holds a copy,
    * the item is playable only if its kind is not exactly 8, sharing bit 4 is set and bit 1 is
    * clear. Otherwise one kind bit must qualify: 8, 3, 0x34, 0x200 for an uploaded FacebookDevice
    * video, or 0x400 for an item WebVideoDevice recognizes. Example: kind 2 with no copy is
    * playable.
    */
   @Override
   public boolean canPlay(MediaItem item) {
      boolean supported = true;
      int deviceKind = item.getDeviceKind();
      if(this.findDeviceItem(item) != null) {
         int sharingFlags = item.getSharingFlags();
         if(deviceKind == 8 || (sharingFlags & 4) == 0 || (sharingFlags & 1) != 0) {
            supported = false;
         }
      } else if(((deviceKind & 0x200) == 0 || !FacebookDevice.isFacebookUploadedVideo(item)) && (deviceKind & 0x34) == 0 && (deviceKind & 8) == 0 && (deviceKind & 3) == 0 && ((deviceKind & 0x400) == 0 || !WebVideoDevice.isFacebookItem(item))) {
         supported = false;
      }

      return supported;
   }

   /**
    * Needs device-kind bit 8 and the connected state 3.
    */
   @Override
   public boolean canPlayGroup(MediaItemGroup group) {
      return (group.getDeviceKind() & 8) != 0 && this.getState2() == 3;
   }

   /**
    * A virtual item with a primary copy goes through openStream, which deducts that copy's size.
    * Otherwise the cloud checks the full estimate. Example: estimate 700 with free 1000 − 400 =
    * 600 throws with a shortfall of 100.
    */
   @Override
   public TransferTask queueTransfer(MediaItem item) throws InsufficientStorageException {
      TransferTask transfer;
      if(item.isDownloadable() && ((VirtualMediaItem)item).getPrimaryItem() != null) {
         transfer = this.openStream(item, TranscodingUpload.getDefaultProfile());
      } else {
         if(this.getType() == 8) {
            long requiredSize = TransferTask.estimateTransferSize(item, TranscodingUpload.getDefaultProfile());
            long freeSpace = CloudDevice2.getAllocatedStorage() - CloudDevice2.getUsedStorage();
            if(requiredSize > freeSpace) {
               throw new InsufficientStorageException(requiredSize - freeSpace);
            }
         }

         transfer = TransferManager.getInstance().createTransfer(this, item);
      }

      return transfer;
   }

   /**
    * Only type 4 servers are told about the ended session, through request 7 carrying the sid and
    * this device's id. Other types do nothing.
    */
   public void stopPlaybackSession(MediaItem item, String sessionId, OperationCallback callback) {
      AppLog.debug("RP-CloudDevice", "stopPlaybackSession ++ sessionId : " + sessionId + " deviceID : " + this.getId());
      if(this.getType() == 4 && this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = item;
         params.callback = callback;
         params.deviceId = this.getId();
         ContentValues values = new ContentValues();
         values.put("sid", sessionId);
         params.values = values;
         this.mRequestHandler.dispatch(7, params);
      }

      AppLog.debug("RP-CloudDevice", "stopPlaybackSession -- sessionId : " + sessionId + " deviceID : " + this.getId());
   }

   /**
    * Request 202 with the item and callback.
    */
   @Override
   public void syncItem(MediaItem item, OperationCallback callback) {
      if(this.mRequestHandler != null) {
         TaskParams params = new TaskParams();
         params.mediaItem = item;
         params.callback = callback;
         this.mRequestHandler.dispatch(202, params);
      }

   }

   /**
    * Enabling tries autoStart. Disabling calls onStart, which here signs out and clears the
    * session.
    */
   @Override
   protected void onAttributeChanged(Object value, String attribute) {
      if(attribute.equals("dev.prop.enabled")) {
         if(value == Boolean.TRUE) {
            this.autoStart();
         } else {
            this.onStart();
         }
      }

   }

   @Override
   public synchronized void setIdentifier(String identifier) {
      try {
         if(this.getAddress() != null) {
            String url = "http://" + this.getAddress().getHostAddress();
            String withColon = url + ":";
            super.setIdentifier(withColon + this.getPort());
         } else {
            super.setIdentifier(identifier);
         }
      } catch (Exception e) {
         AppLog.error("RP-CloudDevice", "mServerNameURl exeception :" + e);
      }

   }

   public void removeShareParticipants(List<MediaShareParticipant> participants, DeviceCallback callback) {
      this.sendShareAction(participants, "DELETE", callback);
   }

   /**
    * When the user has both token dates, mAuthHelper must exist, since it judges staleness.
    */
   public void syncUser(CloudUser user) {
      // A refresh is started only when both token dates are known and the helper reports the
      // token as stale.
      if(user != null && user.getTokenIssued() != null && user.getTokenExpiry() != null && this.mAuthHelper.isTokenStale(user)) {
         (new Thread(new UserRefreshTask(this))).start();
      }

   }

   public synchronized void setShowSyncMessages(boolean show) {
      this.mShowSyncMessages = show;
   }

   public synchronized void setErrorReporting(boolean enabled) {
      this.mErrorReporting = enabled;
   }

   /**
    * Needs device-kind bit 8, the connected state and either sharing bit 4 clear or bit 1 set.
    * canDelete below applies the same test.
    */
   @Override
   public boolean canUpload(MediaItem item) {
      int sharingFlags = item.getSharingFlags();
      return (item.getDeviceKind() & 8) != 0 && this.getState2() == 3 && ((sharingFlags & 4) == 0 || (sharingFlags & 1) != 0);
   }

   /**
    * Order matters: observers go first so no event arrives mid-teardown, then the watermark is
    * saved and the dispatcher stopped before the background tasks end. The session has already
    * been dropped when updateSessionState runs, so that call changes nothing.
    */
   @Override
   public synchronized void close() {
      this.unregisterListeners();
      NotificationCenter.getInstance().removeObserver(this, "transfer.state.change");
      this.disposeSession();
      this.stopBackgroundThreads();
      this.updateSessionState(false);
      this.resetState();
   }

   public synchronized void setAppActive(boolean active) {
      this.mAppActive = active;
   }

   @Override
   public boolean canDelete(MediaItem item) {
      int sharingFlags = item.getSharingFlags();
      return (item.getDeviceKind() & 8) != 0 && this.getState2() == 3 && ((sharingFlags & 4) == 0 || (sharingFlags & 1) != 0);
   }

   public void setLanAvailable(boolean available) {
      synchronized(this.mLock) {
         this.mLanAvailable = available;
      }
   }

   /**
    * Needs device-kind bit 8, sharing bit 4 and a local copy.
    */
   @Override
   public boolean canRename(MediaItem item) {
      return (item.getDeviceKind() & 8) != 0 && (item.getSharingFlags() & 4) != 0 && item.isAvailableLocally();
   }

   public void setWanAvailable(boolean available) {
      synchronized(this.mLock) {
         this.mWanAvailable = available;
      }
   }

   /**
    * Needs canPlay or sharing bit 1 or 4 on a kind-8 item. A pure kind-8 item, with none of kind
    * bits 3, 4, 0x10 or 0x20, that has bit 4 but not bit 1 is excluded. Example: kind 8 with
    * sharing 1 can be downloaded, kind 8 with sharing 4 cannot, and kind 2 depends on canPlay.
    */
   @Override
   public boolean canDownload(MediaItem item) {
      boolean supported = false;
      if(item != null) {
         int deviceKind = item.getDeviceKind();
         int sharingFlags = item.getSharingFlags();
         if(((deviceKind & 8) == 0 || (deviceKind & 3) != 0 || (deviceKind & 4) != 0 || (deviceKind & 0x10) != 0 || (deviceKind & 0x20) != 0 || (sharingFlags & 1) != 0 || (sharingFlags & 4) == 0) && ((deviceKind & 8) != 0 && (sharingFlags & 5) != 0 || this.canPlay(item))) {
            supported = true;
         }
      }

      return supported;
   }

   public void setUsableNetwork(boolean usable) {
      synchronized(this.mLock) {
         this.mUsableNetwork = usable;
      }
   }

   @Override
   public boolean canBrowse(MediaItem item) {
      return false;
   }

   /**
    * Here starting means disconnecting. It signs out with the session cleared and, for the cloud,
    * resets the account device.
    */
   @Override
   public void onStart() {
      AppLog.info("RP-DevicesManagement", "RP-CloudDevice disconnecting ++ for : " + this.getId());
      this.signOut(true, null);
      // the named layer's account device signs out with it
      com.altarel.IMP.device.Device account = this.getType() == 8 ? DeviceManager.getInstance().getDevice(8) : null;
      if(account != null) {
         account.reset();
      }
      AppLog.info("RP-DevicesManagement", "RP-CloudDevice disconnecting -- for : " + this.getId());
   }

   @Override
   public void disconnect() {
      // shutdownNow interrupts a refresh in progress. The future is then cleared so that a later
      // connect can schedule a fresh run.
      if(this.mScheduler != null) {
         this.mScheduler.shutdownNow();
         this.mScheduler = null;
         this.setScheduledFuture(null);
      }

      super.disconnect();
   }

   @Override
   public boolean requiresAuth() {
      return this.getType() == 8;
   }

   /**
    * On Wi-Fi the base rate is kept. On 4G it is capped at 2300, and any other or unknown network
    * at 800; a base rate of 0 or less takes the cap itself. Example: a base of 3000 on 4G gives
    * 2300.
    */
   @Override
   public synchronized int getCurrentBitrate() {
      int bitrate = super.getCurrentBitrate();
      NetworkType connectedType = NetworkUtils.getConnectedNetworkType(this.getContext());
      NetworkType networkType = connectedType == null?NetworkType.Type_Unknown:connectedType;
      switch(networkType) {
      case Type_WiFi:
         break;
      case Type_4G:
         if(bitrate > 0) {
            bitrate = Math.min(bitrate, 2300);
            break;
         }

         bitrate = 2300;
         break;
      default:
         if(bitrate > 0) {
            bitrate = Math.min(bitrate, 800);
            break;
         }

         bitrate = 800;
         break;
      }

      return bitrate;
   }

   @Override
   public synchronized String getDeviceId() {
      // Type 4 servers are addressed by their parent device's id; every other type uses its own
      // id.
      return this.getType() == 4?this.mParentDeviceId:this.getId();
   }

   /**
    * True for version 1.1 or later. Example: "2" and "1.1" pass, "1.0.9" fails, and "1" fails
    * because the missing minor number throws inside the try. A non-numeric or null version gives
    * false.
    */
   public boolean supportsSharing() {
      boolean supported = false;
      if(this.mDeviceVersion != null) {
         try {
            StringTokenizer tokenizer = new StringTokenizer(this.mDeviceVersion, ".");
            int major = Integer.parseInt(tokenizer.nextToken());
            if(major > 1) {
               supported = true;
            } else if(major == 1 && Integer.parseInt(tokenizer.nextToken()) >= 1) {
               supported = true;
            }
         } catch (Exception e) {
         }
      }

      return supported;
   }

   public synchronized boolean isSyncMessagingOn() {
      return this.mShowSyncMessages;
   }

   public synchronized void setSyncMessaging(boolean show) {
      this.mShowSyncMessages = show;
   }

   /**
    * True while the app is in the foreground, as recorded by setAppActive.
    */
   public synchronized boolean isBackgroundAllowed() {
      return this.mAppActive;
   }

   public boolean isLanConnected() {
      synchronized(this.mLock) {
         return this.mLanAvailable;
      }
   }

   public boolean isWanConnected() {
      synchronized(this.mLock) {
         return this.mWanAvailable;
      }
   }

   public boolean isUsableNetwork() {
      synchronized(this.mLock) {
         return this.mUsableNetwork;
      }
   }

   /**
    * The cloud accepts WAN, LAN or usable network. Other types ignore the WAN flag. The getters
    * lock mLock again, which is allowed because the lock is reentrant.
    */
   public boolean hasNetworkAccess() {
      synchronized(this.mLock) {
         boolean available = false;
         if(this.getType() == 8) {
            if(this.isWanConnected() || this.isLanConnected() || this.isUsableNetwork()) {
               available = true;
            }
         } else if(this.isLanConnected() || this.isUsableNetwork()) {
            available = true;
         }

         return available;
      }
   }

   /**
    * Calls the base class removal directly, skipping this class's share-aware removeItem; the
    * static forwarders use it.
    */
   private void removeItemAsMediaDevice(MediaItem item, HashMap options, OperationCallback callback) {
      super.removeItem(item, options, callback);
   }
}
