/*
 * Connects the app to a cloud media account and sends every cloud operation through that session.
 * connect picks a login branch from its action parameter and starts a ConnectTask thread.
 * ConnectTask builds the HTTP client and runs connectUser, which on success creates the
 * RequestQueue, sets state 3 or 1 from reachability, and lets ConnectTask start the refresh
 * threads and observers. Most public methods then pack their arguments into a CloudRequest and
 * enqueue it under a request code. While the queue is null they do nothing. Reachability callbacks
 * and app lifecycle notices pause and resume the refresh threads, shares of local items wait for
 * their upload through transfer.state.change, and disconnectWithError tears the session down on a
 * joined thread before posting the sign-out.
 */
package com.altarel.IMP.device.cloud;

import android.content.ContentValues;
import android.content.Context;

import app.core.lib.auth.external.AuthProvider;
import app.core.lib.auth.external.KddiCredentials;
import app.core.lib.session.DeviceIdentifier;
import app.core.lib.session.SessionServices;
import app.core.lib.social.Comment;
import app.core.lib.social.Like;
import com.altarel.IMP.medialibrary.Story;
import unnamed.TransferManager;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.configuration.MainThreadDispatcher;
import com.altarel.IMP.device.CloudVaultDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceHelper;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.DeviceResolver;
import com.altarel.IMP.device.LocalLibraryDevice;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.externalstorage.ExternalManager;
import com.altarel.IMP.device.cloud.externalstorage.ExternalStorage;
import com.altarel.IMP.device.dropbox.DropboxDeviceType;
import com.altarel.IMP.device.pcmobile.PcMobileRequest;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.transfermanager.transfer.TranscodingTransfer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.RealPlayerCloud.R;
import com.altarel.autouploader.AutoUploadSettings;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Connectivity;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.Reachability;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plays the cloud account's part in the device framework and also observes app lifecycle and
 * transfer notices through handleNotification. Most of the session state below stays null until a
 * ConnectTask succeeds, and disconnectWithError, close and resetState clear it again.
 */
public final class CloudDevice extends Device implements NotificationListener, AuthProvider
{
    /**
     * Process-wide flag copied from the token manager after every connectUser call; it is true
     * before any login and is read and written only through the synchronized static accessors.
     */
    private static boolean ready = true;
    /**
     * Scheduled pool created by ConnectTask after a successful login and shut down and nulled by
     * stopScheduledTasks, so each login gets a new pool.
     */
    private ScheduledExecutorService executor;
    /**
     * Client used for login, provisioning, token renewal and logout. ConnectTask creates it when
     * null, and shutdownExecutor, closeMainHttpClient(false) and handleConnectionFailure drop it,
     * so every connect attempt starts with a new client.
     */
    private ExternalLinkRequest client;
    /**
     * Holds the signed-in user and tokens; connectUser creates it on first use and resetState
     * nulls it.
     */
    private TokenManager tokenManager;
    /**
     * Queue that carries every numbered cloud request. connectUser creates it on a successful
     * login and stopServices shuts it and nulls it under requestLock. Most methods treat a null
     * queue as signed out and send nothing.
     */
    private RequestQueue requestQueue;
    private ClientRetriever clientRetriever;
    private ExternalManager externalManager;
    /**
     * Created per login only when notifications are enabled; terminated and nulled during
     * disconnect, and paused or resumed with the media thread.
     */
    private RefreshNotificationsThread notificationsThread;
    /**
     * Created per successful login by ConnectTask; refreshNow, pause and resume all check it for
     * null first, since it is absent while signed out.
     */
    private RefreshMediaThread mediaThread;
    /**
     * Callback of the connect call in progress. connectUser, the helper-login error paths and
     * handleConnectionFailure each give it one result and then set it to null.
     */
    private Device.SaveCallback pendingCallback;

    /**
     * True from the start of connect until the attempt ends; while it is set, a second connect
     * returns at once without calling its callback.
     */
    private boolean isConnecting;

    /**
     * Cleared while the app is suspended and set again on resume, through handleNotification; the
     * network state is held by reachability, not here.
     */
    private boolean online = true;

    /**
     * Toggled by the background-activity notices; startRefreshThreads resumes nothing while it is
     * false.
     */
    private boolean mediaSyncEnabled = true;

    /**
     * Shared requester for configuration fetches, created on first use by requestConfiguration; it
     * is static so a fetch works before any sign-in.
     */
    private static CloudRequester requester;
    ItemLookup helper = new ItemLookup();

    //reachability wrapper to encapsulate reachable and unreachable blocks
    private final Reachability reachability;

    /**
     * Guards the stored notification count and the device-list listener.
     */
    private final Object lock = new Object();
    /**
     * Guards requestQueue so stopServices cannot null it between a method's null check and its
     * enqueue.
     */
    private final Object requestLock = new Object();
    /**
     * Single-thread pool that runs the server logout and then the client shutdown after a
     * disconnect; the two futures let shutdownExecutor cancel or wait for them.
     */
    private ExecutorService executorService = null;
    private Future<?> loginFuture = null;
    private Future<?> statusFuture = null;

    /**
     * Wires the reachability callbacks, initialises the error factory and sets the host from the
     * current cloud environment. No network work happens here; a login starts only with connect.
     */
    public CloudDevice(Context context)
    {
        super(context, 8, "RPCLOUD", context.getResources().getString(R.string.cloud_device_name), 0);

        reachability = new Reachability(context);

        //register Reachable and unreachable Blocks
        reachability.setOnReachable(new Runnable() {
            @Override
            public void run() {
                // Only state 1 moves to 3, so a signed-out device at state 0 stays there when the
                // network comes back.
                if(getState() == 1)
                    setState(3);
                // startRefreshThreads also requires the app to be in the foreground and sync to be
                // on before it resumes anything.
                startRefreshThreads();
            }
        });

        reachability.setOnUnreachable(new Runnable() {
            @Override
            public void run() {
                // Drops 3 to 1 but leaves 0 alone; stopRefreshThreads then pauses both threads and
                // resets the client's failed-attempt count.
                if(getState() == 3)
                    setState(1);
                stopRefreshThreads();
            }
        });

        // Runs before any request can fail, so error creation and reporting are ready for the
        // first login.
        CloudErrorFactory.init();

        externalManager = new ExternalManager();

        String host = CloudEnvironment.getInstance().getHost();
        setHost(host);
    }

    /**
     * Synchronized on the class together with isReady, so a reader on another thread sees the
     * latest value.
     */
    private static synchronized void setReady(boolean newValue)
    {
        ready = newValue;
    }

    public static synchronized boolean isReady()
    {
        return ready;
    }

    /**
     * Reads a persisted flag; false when the setting has never been stored.
     */
    public static boolean isFirstReconcileCompleted()
    {
        return AppSettings.getBoolean("First_Cloud_Reconcile_Completed", false);
    }

    /**
     * Caps the base device's bitrate by network family. Wi-Fi keeps it, 4G caps it at 2300, and
     * every other family, including an unknown one, caps it at 800. A base of zero or less counts
     * as no limit and is replaced by the cap. For example, a base of 5000 gives 2300 on 4G and 800
     * on any other non-Wi-Fi family, a base of 0 gives 2300 on 4G, and a base of 600 stays 600 on
     * both.
     */
    @Override
    public synchronized int getMaxBitrate()
    {
        int iBitrate = super.getMaxBitrate();

        Connectivity.NetworkTypeFamily networkTypeFamily = Connectivity.getNetworkFamily(getContext());
        // A null family is treated as unknown, which falls into the 800 cap.
        if ( networkTypeFamily == null )
        {
            networkTypeFamily = Connectivity.NetworkTypeFamily.Type_Unknown;
        }

        switch ( networkTypeFamily )
        {
            case	Type_WiFi:
                break;

            case	Type_4G:
                if ( iBitrate > 0 )
                {
                    iBitrate = Math.min(iBitrate, 2300);
                }
                else
                {
                    iBitrate = 2300;
                }
                break;

            default:
                if ( iBitrate > 0 )
                {
                    iBitrate = Math.min(iBitrate, 800);
                }
                else
                {
                    iBitrate = 800;
                }
        }

        return iBitrate;
    }

    /**
     * Same value as getIdentifier, taken under this device's monitor.
     */
    public synchronized String getPersistentIdentifier()
    {
        return this.getIdentifier();
    }

    /**
     * Request builder for the main host with the /v1 path; createApiRequest differs only in using
     * the API host.
     */
    public PcMobileRequest createHostRequest()
    {
        return new PcMobileRequest(CloudEnvironment.getInstance().getHost(), "/v1", getDeviceType());
    }

    public PcMobileRequest createApiRequest()
    {
        return new PcMobileRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", getDeviceType());
    }

    /**
     * Both storage values come from static ExternalLinkRequest state, so they need no connected
     * instance; queueTransfer and hasStorageFor use them the same way.
     */
    public long getStorageLimit()
    {
        return ExternalLinkRequest.getStorageLimit();
    }

    public long getStorageUsed()
    {
        return ExternalLinkRequest.getStorageUsed();
    }

    /**
     * Stored as a long setting and narrowed to int, 0 when absent. It is read under lock so it
     * pairs with setBadgeCount's compare-and-write.
     */
    public int getNotificationCount()
    {
        synchronized (lock)
        {
            return (int) AppSettings.getLong("new_notification_count", 0L);
        }
    }

    /**
     * Writes the count only when it differs and posts the badge-change notice only then. The
     * notice is posted after the lock is released, so observers never run while it is held.
     * Setting 3 twice in a row posts once.
     */
    void setBadgeCount(int value)
    {
        boolean changed;

        synchronized (lock)
        {
            changed = getNotificationCount() != value;
            if (changed)
            {
                AppSettings.put("new_notification_count", value);
            }
        }

        if ( changed )
        {
            NotificationCenter.getInstance().postNotification("cloud.badge.count.did.change", null, null);
        }
    }

    private DeviceListListener deviceListListener;

    /**
     * Receives the other devices of the account after each loadDeviceList, and an empty list when
     * the session is torn down.
     */
    public interface DeviceListListener
    {
        void onDeviceListChanged(CloudDevice device, List<DeviceEntry> deviceEntries);
    }

    /**
     * Replaces any previous listener; null stops the callbacks.
     */
    public void setDeviceListListener(DeviceListListener listener)
    {
        synchronized(lock)
        {
            deviceListListener = listener;
        }
    }

    /**
     * Fetches the account's device list as a JSON array, drops the local device and every entry
     * with status 0, and passes the rest to the listener. For example, entries for the local id, a
     * status-0 device and one active other device give a one-element list. Only a response that is
     * not a JSON array throws.
     */
    void loadDeviceList() throws JSONException
    {
        DeviceListFetcher fetcher = new DeviceListFetcher();
        JSONArray devices = new JSONArray(fetcher.fetch());
        int length = devices.length();
        List<DeviceEntry> deviceEntries = new ArrayList<DeviceEntry>(length);
        String identifier = DeviceIdentifier.getLocalId();
        for (int i = 0; i < length; i++)
        {
            try
            {
                DeviceEntry entry = new DeviceEntry(devices.getJSONObject(i));
                if (!entry.getId().equals(identifier) && entry.getStatus() != 0)
                {
                    deviceEntries.add(entry);
                }
            }
            catch (JSONException e)
            {
            }
        }
        notifyListChanged(deviceEntries);
    }

    /**
     * Copies the listener under lock and calls it outside, so the listener may call
     * setDeviceListListener without blocking on lock.
     */
    void notifyListChanged(List<DeviceEntry> deviceEntries)
    {
        DeviceListListener listener;
        synchronized (lock)
        {
            listener = deviceListListener;
        }
        if (listener != null)
        {
            listener.onDeviceListChanged(this, deviceEntries);
        }
    }

    public User.AccountType getAccountType()
    {
        return ExternalLinkRequest.getAccountType();
    }

    public String getCloudUserId()
    {
        return ExternalLinkRequest.getUserId();
    }

    /**
     * Null until a ConnectTask has created the client retriever.
     */
    public Set<String> getSharedKeys()
    {
        if (clientRetriever != null)
        {
            return clientRetriever.getSharedKeys();
        }
        return null;
    }

    /**
     * Reports the foreground flag set by app suspend and resume, not whether the network is up.
     */
    public synchronized boolean isConnected()
    {
        return online;
    }

    public boolean isMediaSyncEnabled()
    {
        return mediaSyncEnabled;
    }

    public void setMediaSyncEnabled(boolean value)
    {
        mediaSyncEnabled = value;
    }

    /**
     * Enqueues request 600 with no payload; while signed out nothing is sent.
     */
    public void requestSync()
    {
        synchronized (requestLock)
        {
            if (requestQueue != null)
            {
                requestQueue.enqueue(600, null);
            }
        }
    }

    /**
     * Same as requestSync with request 601.
     */
    public void requestFullRefresh()
    {
        synchronized (requestLock)
        {
            if (requestQueue != null)
            {
                requestQueue.enqueue(601, null);
            }
        }
    }

    /**
     * Runs the media refresh now when a refresh thread exists; otherwise nothing happens.
     */
    public void refreshMedia()
    {
        if (mediaThread != null)
        {
            mediaThread.refreshNow();
        }
    }


    /**
     * Shares waiting for the upload of their local item. shareEntity adds to it,
     * handleNotification drains matching entries when a transfer ends, and every access
     * synchronizes on the list itself.
     */
    private ArrayList<PendingTransfer> pendingTransfers = new ArrayList<PendingTransfer>();
    /** A local item's persistent id to the cloud asset its upload for a share made: shared again without a new upload. */
    private final java.util.Map<String, String> uploadedAssets = new java.util.concurrent.ConcurrentHashMap<String, String>();
    /**
     * Everything shareItem needs, kept until the upload ends; device is compared by reference with
     * the transfer's target device.
     */
    private class PendingTransfer
    {
        List<ShareRecipient> recipients;
        MediaItem item;
        String note;
        String message;
        HashMap<String, Object> options;
        DataCallback listener;
        Device device;
    }

    /**
     * Sends the network codes, user agent and partner id with the configuration request. It does
     * not use the request queue, so it works before sign-in.
     */
    public static void requestConfiguration(RequestQueue.ConfigCallback callback)
    {
        if ( requester == null )
        {
            requester = new CloudRequester();
        }
        CloudRequest request = new CloudRequest();
        request.params.put("MCC", IMPUtil.getMcc());
        request.params.put("MNC", IMPUtil.getMnc());
        request.params.put("USER_AGENT", IMPUtil.getHttpUserAgent());
        request.params.put("PARTNER_ID", IMPUtil.getPartnerId());
        request.callback = callback;
        requester.execute(request);
    }

    /**
     * Title, entities and callback of the last createAlbum call; each call replaces it.
     */
    private AlbumRequest albumRequest;
    /**
     * The most recent album uploader; each uploader removes itself as an observer when its pending
     * count reaches zero.
     */
    private AlbumUploader albumUploader;
    /**
     * Share host cached by isUrlSupported.
     */
    private String shareHost;

    /**
     * True only for an entity with platform bit 8 while the device is at state 3 and the entity is
     * own (1) or has bit 8 in its combined flags. For example, device code 8 and flags 1 give true
     * at state 3 and false at state 1, and a shared-with-me entity with flags 4 gives false.
     */
    public boolean isRemoteAvailable(MediaEntity entity)
    {
        int st = ownership(entity);
        return (entity.getDeviceCode() & 8) != 0 && getState() == 3 && ((st & 8) != 0 || (st & 1) != 0);
    }

    /** The entity's flags with its share state, where the refresh sets 1 (own) and 4 (shared with me). */
    private static int ownership(MediaEntity entity)
    {
        // For example, flags 4 with share state 1 give 5, which the checks below read as both
        // shared with me and own.
        return entity.getFlags() | entity.getShareState();
    }

    /**
     * Needs platform bit 8 and state 3, then refuses only entities shared with me (4) that are not
     * also own (1). Flags 4 give false, flags 5 give true and flags 0 give true.
     */
    @Override
    public boolean isEntityDownloadable(MediaEntity entity)
    {
        int st = ownership(entity);
        return (entity.getDeviceCode() & 8) != 0 && getState() == 3 && ((st & 4) == 0 || (st & 1) != 0);
    }

    /**
     * Uses the flags without the share state, unlike the two checks above, and needs state 3 and
     * bit 2 or 4.
     */
    @Override
    public boolean acceptsEntity(MediaEntity entity)
    {
        int st = entity.getFlags();
        return getState() == 3 && ((st & 2) != 0 || (st & 4) != 0);
    }

    /**
     * Ignores the device state: platform bit 8, flag 4 and a shareable entity are all required.
     */
    @Override
    public boolean isEntityPlayable(MediaEntity entity)
    {
        return ((entity.getDeviceCode() & 8) != 0) &&
                ((entity.getFlags() & 4) != 0) &&
                entity.isShareable();
    }

    /**
     * Only a MediaItem can qualify, so a group gives false; its owner id must map to a known
     * external storage type.
     */
    private boolean isExternalStorageItem(MediaEntity entity)
    {
        return entity instanceof MediaItem && ExternalStorage.ExternalStorageType.fromTypeId(((MediaItem)entity).getOwnerId()) != ExternalStorage.ExternalStorageType.UNKNOWN;
    }

    /**
     * Excludes external-storage items even when the cloud reports them, then applies
     * isRemoteAvailable; supportsGroup and supportsItem both rely on it.
     */
    public boolean isCloudOnly(MediaEntity entity)
    {
        return !isExternalStorageItem(entity) && isRemoteAvailable(entity);
    }

    /**
     * Has two cases. If the item already has a version for this device, it is downloadable only
     * when its device code is not exactly 8 and its flags have 4 without 1. Otherwise any of the
     * listed platform masks makes it downloadable, with bit 0x200 counting only when
     * CloudVaultDevice supports the item. For example, code 8 gives true with no device version
     * and false with one.
     */
    @Override
    protected boolean isItemDownloadable(MediaItem mi)
    {
        int platform = mi.getDeviceCode();
        MediaItem bestAvailableAsset = mi.getItemForDevice(getIdentifier());
        if (bestAvailableAsset != null)
        {
            int assetFlags = mi.getFlags();
            return (((platform != 8)	&&
                    ((assetFlags & 4) != 0)  &&
                    ((assetFlags & 1) == 0)) );
        }
        else
        {
            return (((platform & 0x200) != 0) &&
                    CloudVaultDevice.isSupported(mi)) ||
                    (platform & 0x14) != 0 ||
                    (platform & 8) != 0 ||
                    ((platform & 0x8003) != 0) ||
                    ((platform & 0x8000) != 0);
        }
    }

    /**
     * First rules out items with platform bit 8 whose flags lack 4 or have 1, then needs a bit
     * from 0x8003 or 0x214. An item with code 8 alone never streams: with flags 4 it passes the
     * first test, but 8 shares no bit with either mask.
     */
    @Override
    public boolean isItemStreamable(MediaItem mi)
    {
        int platform = mi.getDeviceCode();
        return !(((platform		& 8) != 0) &&
                (((mi.getFlags() & 4) == 0) || ((mi.getFlags() & 1) != 0) )) &&
                ((platform & 0x8003) != 0 ||
                        ((platform & 0x214) != 0));
    }

    /**
     * Always false, whatever the item.
     */
    @Override
    protected boolean acceptsItem(MediaItem item)
    {
        return false;
    }

    /**
     * Only videos, photos, stories and audio can be deleted; null and other kinds give false. A
     * cloud entity then needs flag 1 or 4, and otherwise a local copy with local deletion allowed
     * is enough. For example, code 8 with flags 4 and no 1 hits the not-owned rule and gives
     * false, code 8 with flags 1 gives true, and code 4 depends only on the local copy.
     */
    public boolean canDelete(MediaEntity entity)
    {
        if (entity == null)
        {
            return false;
        }
        if (!entity.isVideo() && !entity.isPhoto() && !entity.isStory() && !entity.isAudio())
        {
            return false;
        }
        int platform = entity.getDeviceCode();
        int flags = entity.getFlags();
        int cloudPlatform = platform & 8;
        // shared cloud items that are not owned cannot be deleted
        if (cloudPlatform != 0 && (0x8003 & platform) == 0 && (platform & 4) == 0 && (platform & 0x10) == 0 && (flags & 1) == 0 && (flags & 4) != 0)
        {
            return false;
        }
        return (cloudPlatform != 0 && (flags & 5) != 0) || (isLocallyAvailable(entity) && !AppConfiguration.getInstance().isLocalDeleteDisabled());
    }

    /**
     * Accepts the two custom schemes outright. Any other URL needs a host containing the share
     * host and a path starting with /share/ or /s/, and a null URL gives false.
     */
    public boolean isUrlSupported(URL url)
    {
        if (url == null)
        {
            return false;
        }
        String scheme = url.getScheme();
        if (!scheme.equals("rpcloud") && !scheme.equals("realtimes"))
        {
            // Loaded once, on the first URL that does not use a custom scheme, and then reused.
            if (shareHost == null)
            {
                shareHost = CloudEnvironment.getInstance().getShareHost();
            }
            return url.getHost().contains(shareHost) && (url.getPath().startsWith("/share/") || url.getPath().startsWith("/s/"));
        }
        return true;
    }

    private boolean isLocallyAvailable(MediaEntity entity)
    {
        return entity instanceof MediaItem && ((MediaItem) entity).isAvailableLocally();
    }

    /**
     * resolvePlaybackUrl uses this to choose request 10 instead of 0.
     */
    private boolean isCloudMediaUrl(URL url)
    {
        return url != null && "cloudmedia".equals(url.getScheme());
    }

    /**
     * Compares the owner id, ignoring case, with one external storage type id; getRequestType uses
     * the result to choose CLOUD_HLS_PD.
     */
    private boolean isVivoItem(MediaItem item)
    {
        String ownerId = item.getOwnerId();
        return ownerId != null && ownerId.equalsIgnoreCase(ExternalStorage.ExternalStorageType.VIVO.getTypeId());
    }

    /**
     * Assumes any device the manager returns for an owner id is a DeviceHelper; returns null when
     * there is none.
     */
    private DeviceHelper findDevice(String ownerId)
    {
        return (DeviceHelper) DeviceManager.getInstance().getDevice(ownerId);
    }

    /**
     * Passes the lookup to the package-level helper.
     */
    public int lookupItem(String id, boolean groups)
    {
        return helper.find(id, groups);
    }

    /**
     * Returns the queued request's handle, or null while signed out, in which case the callback is
     * never called.
     */
    public PendingRequest fetchShareParticipants(ParticipantsCallback callback)
    {
        if ( requestQueue == null )
        {
            return null;
        }

        CloudRequest request = new CloudRequest();
        request.callback = callback;

        return requestQueue.enqueue(209, request);
    }

    /**
     * From here on, unless noted, each method follows one pattern: arguments go into
     * CloudRequest.params under fixed keys, the callback rides on the request, and while
     * requestQueue is null nothing is sent and the callback is not called.
     */
    public void fetchStories(List<MediaEntity> entities, StoryListCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.params.put("media_entities", entities);
            request.callback = callback;
            requestQueue.enqueue(453, request);
        }
    }

    public void fetchStory(MediaEntity entity, ShareEvent event, ShareEntityCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.params.put("media_entity", entity);
            request.params.put("share_event", event);
            requestQueue.enqueue(452, request);
        }
    }

    /**
     * Turns the generic completion into onLikeUpdated with the original entity and event. Both are
     * dereferenced before any request, so they must be non-null.
     */
    public void setLike(final MediaEntity entity, final ShareEvent event, boolean toLike, final ShareEventCallback callback)
    {
        updateLike(event.getEventId(), entity.getPersistentId(), toLike, new OperationCallback() {
            @Override
            public void onCompleted(Device device, Exception e)
            {
                callback.onLikeUpdated(device, entity, event, e);
            }
        });
    }

    /**
     * Sends the share id, the entity id and the wanted like state as request 450.
     */
    private void updateLike(String shareId, String entityId, boolean toLike, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.params.put("share_id", shareId);
            request.params.put("id", entityId);
            request.params.put("my_like", toLike);
            requestQueue.enqueue(450, request);
        }
    }

    /**
     * Always returns null; the comments arrive only through the callback. fetchLikes works the
     * same way with request 473.
     */
    public Object fetchComments(MediaEntity entity, ShareEvent event, CommentListCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.params.put("media_entity", entity);
            request.params.put("share_event", event);
            requestQueue.enqueue(451, request);
        }

        return null;
    }

    public Object fetchLikes(MediaEntity entity, ShareEvent event, LikeListCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.params.put("media_entity", entity);
            request.params.put("share_event", event);
            requestQueue.enqueue(473, request);
        }

        return null;
    }

    public void addComment(MediaEntity entity, ShareEvent event, String comment, CommentCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.params.put("media_entity", entity);
            request.params.put("share_event", event);
            request.params.put("my_comment", comment);
            requestQueue.enqueue(470, request);
        }
    }

    public void deleteComment(MediaEntity entity, ShareEvent event, String comment_id, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.params.put("media_entity", entity);
            request.params.put("share_event", event);
            request.params.put("comment_id", comment_id);
            requestQueue.enqueue(471, request);
        }
    }

    public void updateComment(MediaEntity entity, ShareEvent event, String comment_id, String comment, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.params.put("media_entity", entity);
            request.params.put("share_event", event);
            request.params.put("comment_id", comment_id);
            request.params.put("my_comment", comment);
            requestQueue.enqueue(472, request);
        }
    }

    /**
     * Only HTTP 403 counts; every other code gives false.
     */
    public boolean isForbidden(int resultCode)
    {
        return (resultCode == 403);
    }

    /**
     * Request 9 carries no callback, so no result reaches the caller.
     */
    public void logUserActivity(String activity, boolean isLocal, String extraInfo)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.params.put("activity", activity);
            request.params.put("isLocal", isLocal);
            request.params.put("extra_info", extraInfo);
            requestQueue.enqueue(9, request);
        }
    }

    /**
     * An edited item is marked through its original. With no original, nothing is sent and the
     * callback is not called.
     */
    public void markViewed(MediaEntity entity, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            if (entity.isEditable())
            {
                entity = ((EditableMediaItem) entity).getOriginal();
            }
            if (entity != null)
            {
                Logger.debug("RP-Cloud", "markMediaItemAsWastched inside");
                CloudRequest request = new CloudRequest();
                request.entity = entity;
                request.callback = callback;
                requestQueue.enqueue(207, request);
            }
        }
    }

    /**
     * The notification id is sent both as a header and, with the notification object, in the
     * params. Unlike the methods above, a null queue reports an error to the callback.
     */
    public void markNotificationViewed(Notification notification, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            Logger.debug("RP-Cloud", "executeMarkViewed");
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            request.headers.put("notificationID", notification.getNotificationId());
            request.params.put("notification", notification);
            requestQueue.enqueue(501, request);
        }
        else if (callback != null)
        {
            callback.onCompleted(this, new Exception("Cloud Device is Not initialized"));
        }
    }

    /**
     * Skips the server and reports success at once when the count is already below 1. Otherwise
     * request 500 runs, and only on success is the badge set to 0 and bit 2 cleared on each passed
     * notification, both on the objects and in the library rows with the same ids.
     */
    public void clearBadgeCount(final List<Notification> notifications, final OperationCallback callback)
    {
        if (getNotificationCount() < 1)
        {
            if (callback != null)
            {
                callback.onCompleted(this, null);
            }
        }
        else if (requestQueue != null)
        {
            Logger.debug("RP-Cloud", "executeClearBadgeCount");
            CloudRequest request = new CloudRequest();
            request.callback = new OperationCallback()
            {
                @Override
                public void onCompleted(Device device, Exception e)
                {
                    if (e == null)
                    {
                        // The badge is reset even when no notifications were passed.
                        setBadgeCount(0);
                        if (notifications != null && notifications.size() > 0)
                        {
                            List ids = new ArrayList(notifications.size());
                            for (Notification notification : notifications)
                            {
                                ids.add(notification.getNotificationId());
                                // Clears bit 2 on the in-memory objects right away, before the
                                // library save below has finished.
                                notification.setFlags(notification.getFlags() & ~2);
                            }
                            // clear the unread bit of the notifications in the library
                            MediaQuery query = new MediaQuery(3);
                            query.addPredicate(new MediaPropertyPredicate(ids, Notification.ID, 5));
                            List<UpdateOperation> operations = new ArrayList<UpdateOperation>(1);
                            // A bit clear of 2 on the FLAGS column makes the same change to the
                            // stored rows.
                            operations.add(new UpdateOperation(Integer.valueOf(2), Notification.FLAGS,
                                    UpdateOperation.OperationType.BIT_CLEAR));
                            MediaLibrary.getInstance().update(query, operations, new MediaLibrarySaveListener()
                            {
                                @Override
                                public void mediaLibraryDidSave(MediaLibrary library, Exception error)
                                {
                                    // Observers are told only after the save finishes, so a reload
                                    // shows the cleared bits.
                                    MediaLibraryNotification.notifyChanged(notifications, this, null);
                                }
                            });
                        }
                    }
                    // The caller's callback gets the server result, failed or not, without waiting
                    // for the library save.
                    if (callback != null)
                    {
                        callback.onCompleted(device, e);
                    }
                }
            };
            requestQueue.enqueue(500, request);
        }
        else if (callback != null)
        {
            callback.onCompleted(this, new Exception("Cloud Device is Not initialized"));
        }
    }

    /**
     * Creates the album with request 300, stores the returned group in the library with the given
     * option properties, and then adds the result's entities to it through
     * addMediaEntitiesToAlbums. The callback therefore reports the end of the whole chain, uploads
     * included. While signed out nothing is sent and the callback is not called, though
     * albumRequest is still replaced.
     */
    public void createAlbum(String title, String type, List<MediaEntity> entities, String beaconId, HashMap<PropertyKey, Object> options,
                  boolean fullres, OperationCallback callback)
    {
        albumRequest = new AlbumRequest();
        albumRequest.title = title;
        albumRequest.entities = entities;
        albumRequest.callback = callback;
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.item = null;
            request.params.put("title", title);
            request.params.put("media_entities", entities);
            if (type != null) {
                request.params.put("type", type);
            }
            // An empty beacon id is treated like null and not sent.
            if (beaconId != null && !beaconId.isEmpty()) {
                request.params.put("collection_ids", beaconId);
            }
            request.callback = new AlbumCallback() {
                public void onResult(Device target,	HashMap<String, Object> result, Exception e)
                {
                    if (e == null)
                    {
                        // the new album is stored locally together with the given properties
                        MediaEntity mg = (MediaEntity) result.get("media_entity");
                        if (mg != null)
                        {
                            Logger.debug("Album Sharing", "createAlbum will update dB : " + mg.getTitle());
                            // Each option is written onto the new group before it is reconciled,
                            // so the stored row carries them.
                            if (options != null && options.size() > 0)
                            {
                                Iterator<Map.Entry<PropertyKey, Object>> itr = options.entrySet().iterator();
                                while (itr.hasNext())
                                {
                                    Map.Entry<PropertyKey, Object> pair = itr.next();
                                    PropertyKey propertyKey = pair.getKey();
                                    mg.setProperty(pair.getValue(), propertyKey);
                                }
                            }
                            try
                            {
                                // Reconciles only this group under this device's id; an
                                // AbortedException is ignored and the chain goes on.
                                MediaLibrary.getInstance().reconcileSingleGroup(getIdentifier(), null, (MediaItemGroup) mg, 0, null, null);
                            }
                            catch (AbortedException ex){}
                            List<MediaEntity> entities = new ArrayList<MediaEntity>();
                            // Starts from an empty list, so a result without media_entities ends
                            // at the direct callback below.
                            if (result.containsKey("media_entities"))
                            {
                                entities = (List<MediaEntity>) result.get("media_entities");
                            }
                            if (entities != null && entities.size() > 0)
                            {
                                String parentId = mg.getPersistentId();
                                Logger.debug("Album Sharing", "createAlbum will be a parent : " + parentId);
                                // A group with no persistent id gets no entities, and the callback
                                // is not called.
                                if (parentId != null)
                                {
                                    ArrayList<String> alist = new ArrayList<String>();
                                    alist.add(parentId);
                                    addMediaEntitiesToAlbums(entities, alist, fullres, callback);
                                }
                            }
                            else if (callback != null)
                            {
                                callback.onCompleted(CloudDevice.this, null);
                            }
                        }
                        else
                        {
                            Logger.error("Album Sharing", "createAlbum creation failed 0");
                            if (callback != null)
                            {
                                callback.onCompleted(CloudDevice.this, e);
                            }
                        }
                    }
                    else
                    {
                        if ( callback != null )
                        {
                            Logger.error("Album Sharing", "createAlbum creation failed");
                            callback.onCompleted(CloudDevice.this, e);
                        }
                    }
                }
            };
            requestQueue.enqueue(300, request);
        }
    }

    /**
     * DELETE removes and POST adds; both go through updateParticipants as request 208.
     */
    public void removeParticipants(List<ShareParticipant> participants, Device.OperationCallback callback)
    {
        updateParticipants(participants, "DELETE", callback);
    }

    public void addParticipants(List<ShareParticipant> participants, Device.OperationCallback callback)
    {
        updateParticipants(participants, "POST", callback);
    }

    /**
     * Collects each participant's user id value. With none, no request is sent and the callback
     * gets an error; while signed out neither happens.
     */
    private void updateParticipants(List<ShareParticipant> participants, String action, Device.OperationCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = callback;
            List<String> senders = new ArrayList<String>();
            for (final ShareParticipant participant : participants)
            {
                senders.add(participant.getUserIdValue());
            }
            if (!senders.isEmpty())
            {
                request.params.put("senders", senders);
                request.params.put("action", action);
                requestQueue.enqueue(208, request);
            }
            else if (callback != null)
            {
                callback.onCompleted(this, new Exception("No senders with username present!"));
            }
        }
    }

    /**
     * With open true and a client present, the server logout and the client shutdown are queued on
     * the single-thread pool. With open false the client is simply dropped, and with no client
     * nothing happens.
     */
    private synchronized void closeMainHttpClient(boolean open)
    {
        Logger.debug("RP-Cloud", "closeMainHttpClient ++");

        if (client != null)
        {
            if (open)
            {
                startExecutors();
            }
            else
            {
                client = null;
            }
        }
    }

    /**
     * Runs on a ConnectTask thread and turns the action into one server call: the login actions
     * call login, sign-out uses the marker -200 with no call, and any other action registers. 200
     * and 201 set up the session, 202 means the account awaits approval, and anything else goes to
     * handleConnectionFailure. Returns true only for a session that also passes
     * renewAuthentication.
     */
    private boolean connectUser(User user, String actionName)
    {
        if (tokenManager == null)
        {
            tokenManager = new TokenManager();
        }
        int iResponseCode;

        if (actionName.equals("dev.co.login") || actionName.equals("dev.co.login.via.fb") || "dev.co.login.via.kddi".equals(actionName)
                || "dev.co.login.via.google".equals(actionName) || "dev.co.login.via.dropbox".equals(actionName)
                || "dev.co.login.vivo".equals(actionName) || "dev.co.login.via.verizon".equals(actionName))
        {
            iResponseCode = tokenManager.login(client, user, getIdentifier());
        }
        else if (actionName.equals("dev.co.sign.out"))
        {
            // -200 never comes from the server; handleConnectionFailure treats it as a plain
            // sign-out and does not report it as an error.
            iResponseCode = -200;
        }
        else
        {
            iResponseCode = tokenManager.register(client, user, getIdentifier());
        }

        // Copied after every call, whatever the response code.
        setReady(tokenManager.isReady());
        boolean bLogInSuccessful = true;
        if (iResponseCode == 200 || iResponseCode == 201)
        {
            CloudEnvironment cloudEnvironment = CloudEnvironment.getInstance();
            setUser(tokenManager.getUser());
            // The plan is refreshed only when the plan checker reports it is due.
            if (CloudPlanChecker.shouldRefresh())
            {
                tokenManager.refreshPlan();
            }

            // After login, API calls use the API host with the /v2 path, while the login itself
            // went through /v1; the timeout becomes 60 s.
            client.setEndpoint(cloudEnvironment.getApiHost(), apiVersion(), getDeviceType());
            client.setTimeout(60 * 1000);

            // A queue that already exists is kept; only stopServices clears it.
            if (requestQueue == null)
            {
                requestQueue = new RequestQueue(new PcMobileRequest(cloudEnvironment.getHost(), "/v1", getDeviceType()), this);
            }

            // The state follows reachability, 3 with the network up and 1 without, so the
            // reachability callbacks can move it later.
            if (reachability.isConnected())
                setState(3);
            else
                setState(1);

            // A 200 or 201 still fails when the token cannot be renewed: the state goes back to 0,
            // and a waiting caller gets DeviceException 8040500 with the user cleared. With no
            // caller, the sign-out path in handleConnectionFailure runs.
            if ((iResponseCode == 200 || iResponseCode == 201) && !renewAuthentication())
            {
                setState(0);
                if (pendingCallback != null)
                {
                    DeviceException ds = new DeviceException(8040500, null, CloudErrorFactory.DEFAULT_MESSAGE);
                    pendingCallback.onSaved(this, ds);
                    pendingCallback = null;
                    setUser(null);
                }
                else
                {
                    handleConnectionFailure(-200);
                }
                isConnecting = false;
                return false;
            }

            Runnable signedInTask = new Runnable()
            {
                @Override
                public void run()
                {
                    NotificationCenter.getInstance().postNotification("cloud.user.did.sign.in", null, CloudDevice.this);
                }
            };

            // Posted through the main-thread dispatcher, since this method runs on a worker
            // thread.
            MainThreadDispatcher.getInstance().post(signedInTask);
            // an enabled auto-upload backs up to the account just signed in
            AutoUploadSettings.startService(getContext(), getUser());

            // The caller hears of success only after the sign-in notice is queued and auto-upload
            // is started.
            if (pendingCallback != null)
            {
                pendingCallback.onSaved(CloudDevice.this, null);
                pendingCallback = null;
            }
            bLogInSuccessful = true;
        }
        else if (iResponseCode == 202)
        {
            // With 202 the user object is kept, but the login does not count. Approval status 2
            // updates the stored user GUID and reports code 20001, and any other status reports
            // 202 with the pending-account message.
            User pendingUser = tokenManager.getUser();
            setUser(pendingUser);
            if (pendingCallback != null)
            {
                DeviceException ds = null;

                if (pendingUser != null && pendingUser.getApprovalStatus() == 2)
                {
                    ExternalLinkRequest.updateUserGuid(pendingUser); //update user guid
                    ds = new DeviceException(20001, "", "");
                }
                else
                {
                    ds = new DeviceException(202, "", App.getAppContext().getString(R.string.cloud_sign_in_account_pending));
                }
                pendingCallback.onSaved(this, ds);
                pendingCallback = null;
            }

            // Cleared here because ConnectTask clears isConnecting only after a successful login.
            isConnecting = false;
            bLogInSuccessful = false;
        }
        else
        {
            // handleConnectionFailure clears the user, informs the caller or posts the sign-out,
            // and resets isConnecting.
            handleConnectionFailure(iResponseCode);
            bLogInSuccessful = false;
        }

        Logger.debug("RP-Cloud", "InitCloudUserManagement v2 -- serverName : " + getName() + "iConnectionResult : " + iResponseCode + " blogInSuccessful = " + bLogInSuccessful);
        return bLogInSuccessful;
    }

    /**
     * Runs provisionAccount on a new thread, so the callback arrives on that thread.
     */
    public synchronized void provisionAccountAsync(Device.SaveCallback callback)
    {
        new Thread
                (
                        new Runnable()
                        {
                            public void run()
                            {
                                provisionAccount(callback);
                            }
                        }
                ).start();
    }

    /**
     * Needs the client and token manager from an earlier connect; without them the callback gets
     * an error at once. Provisioning runs only when the user status is 2. A 200 or 201 result then
     * reconnects with the stored details through connect(null, callback), and any other result
     * passes the client's last error or the status error to the callback.
     */
    private synchronized void provisionAccount(Device.SaveCallback callback)
    {
        int value = -1;
        Exception e;

        if ( client == null || tokenManager == null )
        {
            Logger.error("RP-Cloud", "internal ERROR. Wrong variable state for provision");

            if ( callback != null )
            {
                callback.onSaved(this, new Exception("Wrong variable state for provision"));
            }

            return;
        }

        if ( ExternalLinkRequest.getUserStatus() == 2 )
        {
            value = tokenManager.provision(client);
            // The user status after provisioning is persisted whatever the result.
            AppSettings.put("user_status", ExternalLinkRequest.getUserStatus());
            e = client.getLastError();
        }
        else
        {
            Logger.error("RP-Cloud", "status is not the one expected for provision, status is : " + ExternalLinkRequest.getUserStatus());
            e = new Exception("status is not the one expected for provision, status is : " + ExternalLinkRequest.getUserStatus());
        }

        if ( value == 200 || value == 201 )
        {
            // Both this method and connect synchronize on this device, so the reentrant call runs
            // while the monitor is already held; connect then starts the login on its own thread.
            connect(null, callback);
        }
        else
        {
            if ( callback != null )
            {
                callback.onSaved(this, e);
            }
        }
    }

    /**
     * Static: clears the stored tokens whether or not this device is connected.
     */
    public void clearTokens()
    {
        TokenManager.clearTokens();
    }

    /**
     * Called when refresh is paused, so the count of failed attempts starts over after the pause.
     */
    private void resetConnectionAttempts()
    {
        Logger.debug("RP-Cloud", "resetNberOfFailedConnectionIntent ++");
        if ( client != null )
        {
            client.resetFailedAttempts();
        }
    }

    /**
     * Logs in through the DeviceResolver helper device. A helper at state 3 supplies its user at
     * once; otherwise the helper is connected first and its user is taken in the callback. The
     * accepted-terms flag is copied onto that user before ConnectTask runs.
     */
    private void loginViaVerizon(final Device.SaveCallback callback, final boolean acceptedTerms)
    {
        DeviceResolver vdev = (DeviceResolver) DeviceManager.getInstance().getDevice(DeviceResolver.TYPE_ID);
        if (vdev != null && vdev.getState() == 3)
        {
            final User user = vdev.getUser();
            if (user != null)
                user.setTermsAccepted(acceptedTerms);
            // The login runs on its own thread so the caller, which holds this device's monitor
            // through connect, is not held up by network work.
            Thread thread = new Thread(new ConnectTask(user, "dev.co.login.via.verizon"));
            thread.start();
        }
        else if ( vdev != null )
        {
            vdev.connect(null, new Device.SaveCallback()
            {
                @Override
                public void onSaved(Device target, Exception e)
                {
                    if (e == null)
                    {
                        User user = vdev.getUser();
                        if (user != null)
                            user.setTermsAccepted(acceptedTerms);
                        Thread thread = new Thread(new ConnectTask(user, "dev.co.login.via.verizon"));
                        thread.start();
                    }
                    else
                    {
                        // A failed helper connect ends the attempt: isConnecting is cleared before
                        // the error is passed on, so connect can be called again.
                        isConnecting = false;
                        callback.onSaved(CloudDevice.this, e);
                    }
                }
            });
        }
        else
        {
            isConnecting = false;
            callback.onSaved(this, new Exception("Verizon device does not exist!"));
        }
    }

    /**
     * Refuses with error 3000 when the device is already at state 3. Otherwise the local library
     * device supplies the user, after connecting first when it is not at state 3, and the terms
     * flag is copied onto that user before ConnectTask runs.
     */
    private void loginViaGoogle(final Device.SaveCallback callback, final boolean acceptedTerms)
    {
        if (getState() == 3)
        {
            isConnecting = false;
            callback.onSaved(this, alreadyConnectingError());
            return;
        }
        final LocalLibraryDevice ldev = (LocalLibraryDevice) DeviceManager.getInstance().getDevice(LocalLibraryDevice.TYPE_ID);
        if (ldev != null && ldev.getState() == 3)
        {
            final User user = ldev.getUser();
            if (user != null)
                user.setTermsAccepted(acceptedTerms);
            Thread thread = new Thread(new ConnectTask(user, "dev.co.login.via.google"));
            thread.start();
        }
        else if ( ldev != null )
        {
            ldev.connect(null, new Device.SaveCallback()
            {
                @Override
                public void onSaved(Device target, Exception e)
                {
                    if (e == null)
                    {
                        User user = ldev.getUser();
                        if (user != null)
                            user.setTermsAccepted(acceptedTerms);
                        Thread thread = new Thread(new ConnectTask(user, "dev.co.login.via.google"));
                        thread.start();
                    }
                    else
                    {
                        isConnecting = false;
                        callback.onSaved(CloudDevice.this, e);
                    }
                }
            });
        }
        else
        {
            isConnecting = false;
            callback.onSaved(this, new Exception("Google device does not exist!"));
        }
    }

    /**
     * Follows the same pattern as loginViaGoogle, with the helper device registered under
     * DropboxDeviceType.TYPE_ID.
     */
    private void loginViaDropbox(Device.SaveCallback callback, final boolean acceptedTerms)
    {
        if (getState() == 3)
        {
            isConnecting = false;
            callback.onSaved(this, alreadyConnectingError());
            return;
        }

        final DropboxDeviceType ldev = (DropboxDeviceType) DeviceManager.getInstance().getDevice(DropboxDeviceType.TYPE_ID);
        if (ldev != null && ldev.getState() == 3)
        {
            final User user = ldev.getUser();
            if (user != null)
                user.setTermsAccepted(acceptedTerms);
            Thread thread = new Thread(new ConnectTask(user, "dev.co.login.via.dropbox"));
            thread.start();
        }
        else if ( ldev != null )
        {
            ldev.connect(null, new Device.SaveCallback()
            {
                @Override
                public void onSaved(Device target, Exception e)
                {
                    if (e == null)
                    {
                        User user = ldev.getUser();
                        if (user != null)
                            user.setTermsAccepted(acceptedTerms);
                        Thread thread = new Thread(new ConnectTask(user, "dev.co.login.via.dropbox"));
                        thread.start();
                    }
                    else
                    {
                        isConnecting = false;
                        callback.onSaved(CloudDevice.this, e);
                    }
                }
            });
        }
        else
        {
            isConnecting = false;
            callback.onSaved(this, new Exception("Dropbox device does not exist!"));
        }
    }

    /**
     * Entry point for every login, registration and sign-out. It returns at once, without calling
     * the callback, when an attempt is already running. Otherwise it stores the callback for
     * connectUser, marks the attempt and branches on the dev.co.action parameter, using
     * dev.co.login when params is null. Each branch ends by starting a ConnectTask thread,
     * directly or from a helper device's callback, or by clearing isConnecting and reporting an
     * error.
     */
    @Override
    public synchronized void connect(Map<String, Object> params, final Device.SaveCallback callback)
    {
        Logger.debug("RP-Cloud", " connectWithOptions  ++ mIsConnecting : " + isConnecting + " for device : " + getIdentifier());

        if (isConnecting)
        {
            //already trying to connect
            return;
        }

        String action;
        if (params != null)
        {
            action = (String) params.get("dev.co.action");
        }
        else
        {
            action = "dev.co.login";
        }

        // Read again on each call so a changed environment applies to the next login.
        setHost(CloudEnvironment.getInstance().getHost());

        // Cancels any pending logout left by the last disconnect and drops the client, so
        // ConnectTask builds a new one.
        shutdownExecutor();

        boolean acceptedTerms;

        // A missing terms key counts as not accepted.
        if (params != null && params.containsKey("dev.co.terms.and.conditions"))
        {
            acceptedTerms = (Boolean) params.get("dev.co.terms.and.conditions");
        }
        else
        {
            acceptedTerms = false;
        }

        // Stored before any branch runs, because the helper callbacks and connectUser report
        // through it.
        pendingCallback = callback;
        isConnecting = true;

        if (action.equals("dev.co.login.via.fb"))
        {
            // Refusing at state 3 keeps an active session from being replaced by an external
            // login.
            if (getState() == 3)
            {
                isConnecting = false;
                callback.onSaved(this, alreadyConnectingError());
                return;
            }
            final CloudVaultDevice fbdev = (CloudVaultDevice) DeviceManager.getInstance().getDevice(CloudVaultDevice.TYPE_ID);
            if (fbdev != null && fbdev.getState() == 3)
            {
                final User user = fbdev.getUser();
                if (user != null)
                {
                    user.setTermsAccepted(acceptedTerms);
                    user.setUserDevice(User.UserDevice.Facebook);
                }
                new Thread(new ConnectTask(user, "dev.co.login.via.fb")).start();
            }
            else if ( fbdev != null )
            {
                // When the helper is not yet at state 3, it is connected with a connection_level
                // option first and its user is taken in the callback.
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("connection_level", 1);
                final boolean accepted = acceptedTerms;
                fbdev.connect(options, new Device.SaveCallback()
                {
                    @Override
                    public void onSaved(Device target, Exception e)
                    {
                        if (e == null)
                        {
                            User user = fbdev.getUser();
                            if (user != null)
                            {
                                user.setTermsAccepted(accepted);
                                user.setUserDevice(User.UserDevice.Facebook);
                            }
                            new Thread(new ConnectTask(user, "dev.co.login.via.fb")).start();
                        }
                        else
                        {
                            isConnecting = false;
                            callback.onSaved(CloudDevice.this, e);
                        }
                    }
                });
            }
            else
            {
                isConnecting = false;
                callback.onSaved(this, new Exception("Facebook device does not exist!"));
            }
        }
        else if (action.equals("dev.co.login.via.kddi"))
        {
            if (getState() == 3)
            {
                isConnecting = false;
                callback.onSaved(this, alreadyConnectingError());
                return;
            }
            // This branch reads a credential object from params and uses the first element of its
            // token pair as the identity's credential, so params must hold that object.
            KddiCredentials userData = (KddiCredentials) params.get("dev.co.login.kddi.token");
            User user = new User();
            User.ExternalIdentity ident = new User.ExternalIdentity(User.ExternaIdentityType.Kddi);
            ident.setCredential(userData.getTokenPair().first);
            user.addExternalIdentity(ident);
            user.setUserDevice(User.UserDevice.Kddi);
            user.setTermsAccepted(acceptedTerms);
            new Thread(new ConnectTask(user, "dev.co.login.via.kddi")).start();
        }
        else if ("dev.co.login.vivo".equals(action))
        {
            // A missing username or password becomes an empty string and is sent that way.
            String vUserName = "";
            String vUserPwd = "";

            if (params.containsKey("dev.co.username"))
            {
                vUserName = (String) params.get("dev.co.username");
            }
            if (params.containsKey("dev.co.password"))
            {
                vUserPwd = (String) params.get("dev.co.password");
            }

            if (getState() == 3)
            {
                isConnecting = false;
                callback.onSaved(this, alreadyConnectingError());
                return;
            }
            User user = new User();
            User.ExternalIdentity ident = new User.ExternalIdentity(User.ExternaIdentityType.Vivo);
            ident.setUsername(vUserName);
            ident.setCredential(vUserPwd);
            user.addExternalIdentity(ident);
            user.setUserDevice(User.UserDevice.Vivo);
            user.setTermsAccepted(acceptedTerms);

            new Thread(new ConnectTask(user, "dev.co.login.vivo")).start();
        }
        else if ("dev.co.login.via.google".equals(action))
        {
            loginViaGoogle(callback, acceptedTerms);
        }
        else if (action.equals("dev.co.login.via.dropbox"))
        {
            loginViaDropbox(callback, acceptedTerms);
        }
        else if ("dev.co.login.via.verizon".equals(action))
        {
            loginViaVerizon(callback, acceptedTerms);
        }
        else if (action.equals("dev.co.sign.out"))
        {
            // A sign-out carries no user; connectUser turns it into the -200 path.
            new Thread(new ConnectTask(null, "dev.co.sign.out")).start();
        }
        else if (params != null)
        {
            // Any other action with params is an account login or, for dev.co.register, a
            // registration. Missing fields become empty strings, and the username is passed twice
            // to the User constructor.
            String username = "";
            String password = "";
            String firstname = "";
            String lastname = "";

            if (params.containsKey("dev.co.username"))
            {
                username = (String) params.get("dev.co.username");
            }
            if (params.containsKey("dev.co.password"))
            {
                password = (String) params.get("dev.co.password");
            }
            if (params.containsKey("dev.co.firstname"))
            {
                firstname = (String) params.get("dev.co.firstname");
            }
            if (params.containsKey("dev.co.lastname"))
            {
                lastname = (String) params.get("dev.co.lastname");
            }

            User user = new User(username, password, firstname, lastname, username, acceptedTerms);
            user.setUserDevice(User.UserDevice.RealTimes);

            Thread thread = null;
            if (action.equals("dev.co.register"))
            {
                thread = new Thread(new ConnectTask(user, "dev.co.register"));
            }
            else
            {
                thread = new Thread(new ConnectTask(user, "dev.co.login"));
            }
            thread.start();
        }
        else if (TokenManager.hasLoginDetails(getContext()) && (AppSettings.getBoolean("bSignedIn", false)))
        {
            // With no params, a login is tried only when stored login details exist and the
            // signed-in setting is true; ConnectTask gets no user in that case.
            Logger.debug("RP-Cloud", "connectWithOptions  hasLogInDetails" );
            final ConnectTask connectTask = new ConnectTask(null, "dev.co.login");
            new Thread(connectTask).start();
        }
        else
        {
            // With nothing to log in with, the attempt ends without calling the callback, which
            // stays in pendingCallback.
            isConnecting = false;
        }
    }

    /**
     * Synchronized together with isConnected, so the refresh checks on other threads see the
     * latest value.
     */
    public synchronized void setConnected(boolean online)
    {
        this.online = online;
    }

    /**
     * One entity of an AlbumUploader with its transfer; the transfer reference decides which
     * notice belongs to it.
     */
    private class UploadItem
    {
        Transfer transfer;
        boolean uploaded;
        MediaEntity entity;

        UploadItem(MediaEntity entityVal)
        {
            entity = entityVal;
        }
    }

    /**
     * Keeps the title, entities and callback of a createAlbum call.
     */
    private class AlbumRequest
    {
        String title;
        OperationCallback callback;
        List<MediaEntity> entities;
    }

    /**
     * Tracks one album's uploads. pendingCount starts at the number of entities and drops on every
     * notification of one of its transfers with state 4 or 5. When it reaches zero, the callback fires and the
     * observer is removed. A NameChangeCallback also receives collectionIds.get(0), so that list
     * must not be empty.
     */
    private class AlbumUploader implements NotificationListener
    {
        int pendingCount;
        int failedCount;
        int canceledCount;
        ArrayList<UploadItem> uploads;
        Device device;
        OperationCallback callback;
        List<String> collectionIds;
        boolean fullQuality;

        /**
         * Counts one pending upload per entity. The entities must be MediaItems, since
         * registerListener casts them.
         */
        AlbumUploader(Device deviceVal, List<MediaEntity> entities, List<String> ids, boolean full, OperationCallback cb)
        {
            device = deviceVal;
            uploads = new ArrayList<UploadItem>();
            for (MediaEntity entity : entities)
            {
                UploadItem item = new UploadItem(entity);
                uploads.add(item);
                pendingCount++;
            }
            collectionIds = ids;
            callback = cb;
            fullQuality = full;
        }

        void unregisterListener()
        {
            NotificationCenter.getInstance().removeObserver(this, "transfer.state.change");
        }

        // begin uploading the entities
        void registerListener()
        {
            // The observer is added before any transfer is queued, so a transfer that finishes at
            // once is still seen.
            NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
            // Full quality queues with transfer option 1, otherwise with 16.
            int option = fullQuality ? 1 : 16;
            for (UploadItem item : uploads)
            {
                item.transfer = TransferManager.getInstance().queueTransfer(device, (MediaItem)item.entity, option, collectionIds);
            }
        }

        @Override
        public void handleNotification(String name, Object ownerObj, Object infoObj)
        {
            // Every transfer.state.change reaches here, not only this album's, so the loop below
            // picks out this album's transfer by reference.
            Transfer transfer = (Transfer) infoObj;
            int state = transfer.getState();
            if (state == 4 || state == 5)
            {
                UploadItem uploadItem = null;
                for (UploadItem item : uploads)
                {
                    if (item.transfer == transfer)
                    {
                        uploadItem = item;
                        break;
                    }
                }
                if (uploadItem == null)
                {
                    // A transfer from elsewhere returns before the completion check, so it cannot
                    // finish this album.
                    return;
                }
                pendingCount--;
                if (state == 4)
                {
                    uploadItem.uploaded = true;
                    // add the uploaded asset to the albums
                    if (requestQueue != null) {
                        ArrayList<String> assets = new ArrayList<String>();
                        assets.add(transfer.getAssetId());
                        CloudRequest request = new CloudRequest();
                        request.item = null;
                        request.callback = null;
                        request.params.put("collection_ids", collectionIds);
                        request.params.put("CollectionChildren", assets);
                        requestQueue.enqueue(303, request);
                    }
                }
                else if (state == 5)
                {
                    canceledCount++;
                }
            }
            // Other states of this album's transfers also reach this check, but it acts only once
            // the count is zero.
            if (pendingCount == 0)	 // done uploading
            {
                if (callback != null)
                {
                    Exception error = null;
                    // A failure count wins over a cancel count when the error is chosen; with
                    // neither, the error is null.
                    if (failedCount > 0)
                    {
                        error = new Exception("upload failed or was cancelled");
                    }
                    else if (canceledCount > 0)
                    {
                        error = new DeviceException(7, "", "Item transfer canceled!");
                    }
                    if (callback instanceof NameChangeCallback) {
                        ((NameChangeCallback) callback).onNameChanged(device, collectionIds.get(0), error);
                    }else {
                        callback.onCompleted(device, error);
                    }
                }
                // Removing the observer ends this uploader's part in transfer notices.
                unregisterListener();
            }
        }
    }

    /**
     * Appends the contents of each group entity that is not a photo, video or story to the same list.
     * The groups themselves stay in the list. Stories nested inside groups are appended as whole
     * entities, not expanded.
     */
    public void expandGroups(List<MediaEntity> entities)
    {
        // A null or empty list is left alone; any other list grows in place, so the caller sees
        // the added items.
        if (entities != null && entities.size() > 0)
        {
            // a snapshot, since the contents are appended to the list being walked
            for (MediaEntity entity : new ArrayList<MediaEntity>(entities))
            {
                if (entity instanceof MediaItemGroup && !entity.isPhoto() && !entity.isVideo() && !entity.isStory())
                {
                    collectGroupItems((MediaItemGroup) entity, entities, true, false);
                }
            }
        }
    }

    /**
     * Adds the group's direct items and then, when recursive, visits each subgroup. Stories are
     * added whole unless expandStories is set, and the other subgroups add only their contents,
     * not themselves. For example, a folder with 2 items and a subfolder holding 1 item and one
     * story adds 4 entities: the 2 items, the 1 item and the story.
     */
    private void collectGroupItems(MediaItemGroup group, List<MediaEntity> entities, boolean recursive, boolean expandStories)
    {
        if (entities != null && group != null)
        {
            List<MediaItem> items = group.getItems();
            if (items != null && !items.isEmpty())
            {
                entities.addAll(items);
            }
            if (recursive)
            {
                for (MediaItemGroup child : group.getSubGroups())
                {
                    if (child.isStory() && !expandStories)
                    {
                        entities.add(child);
                        continue;
                    }
                    collectGroupItems(child, entities, recursive, expandStories);
                }
            }
        }
    }

    /**
     * Entities with platform bit 8 and share state 1 are already on the server and are added directly
     * with request 303. All other items are uploaded first; other groups are left to their expanded
     * contents. For example, 3 such entities plus 2 local
     * ones give one 303 request for 3 entities and an uploader with pendingCount 2.
     */
    public void addMediaEntitiesToAlbums(List<MediaEntity> items, List<String> origCollectionIds, boolean fullQuality, OperationCallback cb)
    {
        Logger.debug("Album Sharing", "addMediaEntitiesToAlbums ++ entities : " + items);
        boolean needUpload = false;
        ArrayList<MediaEntity> assetEntities = new ArrayList<MediaEntity>();
        ArrayList<MediaEntity> uploadEntities = new ArrayList<MediaEntity>();

        if ( items != null )
        {
            Logger.debug("Album Sharing", "addMediaEntitiesToAlbums entities.size : " + items.size());

            // Groups are expanded in place first, so the loop below also sees their contents.
            expandGroups(items);

            for ( MediaEntity entity : items )
            {
                // Skips groups and other non-items unless they already carry platform bit 8 and
                // share state 1.
                if ( !(entity instanceof MediaItem) && ((entity.getDeviceCode() & 8) == 0 || (entity.getShareState() & 1) == 0) )
                {
                    continue;
                }
                // Anything without platform bit 8 must be uploaded before it can join an album.
                if ((entity.getDeviceCode() & 8) == 0 )
                {
                    uploadEntities.add(entity);
                    needUpload = true;
                }
                else if ( (entity.getShareState() & 1) != 0)
                {
                    assetEntities.add(entity);
                }
                else
                {
                    // A cloud item without share state 1 is uploaded too.
                    uploadEntities.add(entity);
                    needUpload = true;
                }
            }
        }

        if ( !assetEntities.isEmpty() && requestQueue != null )
        {
            CloudRequest request = new CloudRequest();
            request.item = null;
            // When uploads follow, the direct add gets no callback, so the caller is told once, by
            // the uploader, after every upload has ended.
            request.callback = needUpload ? null : cb;
            request.params.put("collection_ids", origCollectionIds);
            request.params.put("CollectionChildren", assetEntities);
            requestQueue.enqueue(303, request);
        }

        if ( needUpload )
        {
            albumUploader = new AlbumUploader(this, uploadEntities, origCollectionIds, fullQuality, cb);
            albumUploader.registerListener();
        }
    }

    /**
     * Deletes on the server with request 302 and only on success removes the group locally through
     * the base device. The delete option defaults to 1, and while signed out nothing happens.
     */
    private void deleteGroup(MediaItemGroup itemGroup, Map<String, Object> options, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.item = null;
            request.callback = new OperationCallback() {
                @Override
                public void onCompleted(Device device, Exception e) {
                    if (e != null) {
                        if (callback != null) {
                            callback.onCompleted(device, e);
                        }
                    } else {
                        CloudDevice.super.deleteEntity(itemGroup, options, callback);
                    }
                }
            };
            request.params.put("id", itemGroup.getId());
            if (options != null && options.containsKey("delete_option"))
            {
                request.option = (Integer) options.get("delete_option");
            }
            else
            {
                request.option = 1;
            }
            requestQueue.enqueue(302, request);
        }
    }

    /**
     * Takes the same two steps with request 3. The option defaults to 2, and when it is given, the
     * whole options map becomes the request params.
     */
    private void deleteItem(MediaItem item, Map<String, Object> options,	OperationCallback callback)
    {
        if (requestQueue != null)
        {
            Logger.debug("RP-Cloud", "executeDeleteMediaItem ++ : " + item.getId());
            CloudRequest request = new CloudRequest();
            request.item = item;
            if (options != null && options.containsKey("delete_option")) {
                request.option = (Integer) options.get("delete_option");
                request.params = options;
            } else {
                request.option = 2;
            }
            request.callback = new OperationCallback() {
                @Override
                public void onCompleted(Device device, Exception e) {
                    if (e != null) {
                        if (callback != null) {
                            callback.onCompleted(device, e);
                        }
                    } else {
                        CloudDevice.super.deleteEntity(item, options, callback);
                    }
                }
            };
            requestQueue.enqueue(3, request);
        }
    }

    /**
     * Chooses among three paths from the ownership bits. An entity not shared with me, or one that
     * is own when only-share removal is not asked for, is deleted outright. Any other shared
     * entity has only its share removed, with request 206, and then its local copy.
     * RemoveShareOnly on an entity without bit 4 does nothing. For example, flags 5 without the
     * option are deleted, flags 5 with it lose only the share, and flags 4 always lose only the
     * share.
     */
    @Override
    public void deleteEntity(MediaEntity entity, Map<String, Object> options, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            boolean bOnlyRemoveShare = false;
            // Only the key's presence counts; its value is never read.
            if (options != null && options.containsKey("RemoveShareOnly"))
            {
                bOnlyRemoveShare = true;
            }
            int st = ownership(entity);
            if (bOnlyRemoveShare && (st & 4) == 0)
            {
                // Returns without calling the callback.
                return;
            }

            Logger.debug("RP-Cloud", "deleteEntity passed early return entity : " + entity.getId());

            if ((st & 4) == 0 || ((1 & st) != 0 && !bOnlyRemoveShare))
            {
                if (entity instanceof MediaItem)
                {
                    deleteItem((MediaItem) entity, options, callback);
                }
                else if (entity instanceof MediaItemGroup)
                {
                    deleteGroup((MediaItemGroup) entity, options, callback);
                }
            }
            else
            {
                // A share removal needs the participants the share came from; without any, the
                // callback gets an error and nothing is sent.
                if (entity.getShareParticipants() == null || entity.getShareParticipants().isEmpty())
                {
                    if (callback != null)
                    {
                        callback.onCompleted(this, new Exception("Cannot delete item, sharedFrom is empty!"));
                    }

                    return;
                }

                // shared entity: remove the share on the server first
                CloudRequest request = new CloudRequest();
                request.entity = entity;
                final Map<String, Object> sCallOptions = options;
                request.callback = new OperationCallback()
                {
                    @Override
                    public void onCompleted(Device device, Exception e)
                    {
                        if ( e != null )
                        {
                            if ( callback != null )
                            {
                                callback.onCompleted(device, e);
                            }
                        }
                        else
                        {
                            // Once the server has dropped the share, the base device removes the
                            // entity locally; items and groups take the same call.
                            MediaEntity mgForDel = entity;
                            if (mgForDel instanceof MediaItem)
                            {
                                CloudDevice.super.deleteEntity(mgForDel, sCallOptions, callback);
                            }
                            else
                            {
                                CloudDevice.super.deleteEntity(mgForDel, sCallOptions, callback);
                            }
                        }
                    }
                };
                requestQueue.enqueue(206, request);
            }
        }
    }

    /**
     * Drops a share sent to me from the cloud (request 206); the entity stays in the library. While
     * signed out nothing happens, and the callback is not called.
     */
    public void removeFromDevice(MediaEntity entity, OperationCallback callback)
    {
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.entity = entity;
            request.callback = callback;
            requestQueue.enqueue(206, request);
        }
    }

    /**
     * supportsGroup and supportsItem both use isCloudOnly; the cast below picks the entity
     * overload.
     */
    @Override
    public boolean supportsGroup(MediaItemGroup item)
    {
        return isCloudOnly(item);
    }

    @Override
    public boolean supportsItem(MediaItem item)
    {
        return isCloudOnly((MediaEntity)item);
    }

    /**
     * Edited items that have a source go to queueTransferHigherQuality, which counts only the
     * added size. Any other item is checked against free quota, limit minus used, and the
     * shortfall is thrown. For example, a limit of 1000 with 900 used and an estimate of 150
     * throws with 50, while an estimate of 100 passes, since only a size above the free space
     * fails.
     */
    @Override
    public Transfer queueTransfer(MediaItem mediaItemEntity) throws NotEnoughStorageException
    {
        Logger.debug("RP-Cloud", "queueTransferForMediaItem ++");

        if (mediaItemEntity.isEditable() && ((EditableMediaItem) mediaItemEntity).getSourceItem() != null)
        {
            return queueTransferHigherQuality(mediaItemEntity, TranscodingTransfer.getDefaultProfile());
        }
        else
        {
            long upSize = Transfer.estimateSize(mediaItemEntity, TranscodingTransfer.getDefaultProfile());
            long space = ExternalLinkRequest.getStorageLimit() - ExternalLinkRequest.getStorageUsed();
            if (upSize > space)
            {
                throw new NotEnoughStorageException(upSize - space);
            }
            return TransferManager.getInstance().queueTransfer(this, mediaItemEntity);
        }
    }

    /**
     * Uploads the item in the given profile, with the same quota check as queueTransfer; an edited
     * item counts only what it adds to its source.
     */
    @Override
    public Transfer startTransfer(MediaItem item, HelixVideoTranscoder.Profile xcode) throws NotEnoughStorageException
    {
        if (item.isEditable() && ((EditableMediaItem) item).getSourceItem() != null)
        {
            return queueTransferHigherQuality(item, xcode);
        }
        long upSize = Transfer.estimateSize(item, xcode);
        long space = ExternalLinkRequest.getStorageLimit() - ExternalLinkRequest.getStorageUsed();
        if (upSize > space)
        {
            throw new NotEnoughStorageException(upSize - space);
        }
        return TransferManager.getInstance().queueTransfer(this, item, 0, xcode);
    }

    /**
     * Subtracts the source item's size from the estimate, since only the difference is checked
     * against free quota. For example, an estimate of 500 for an edit whose source is 300 checks
     * 200 against free space. The item is queued with option 128 and must be an EditableMediaItem,
     * since the cast is unconditional.
     */
    public Transfer queueTransferHigherQuality(MediaItem item, HelixVideoTranscoder.Profile profile) throws NotEnoughStorageException
    {
        Logger.debug("RP-Cloud", "queueTransferHigherQuality ++");

        MediaItem editable = ((EditableMediaItem) item).getSourceItem();
        long upSize = Transfer.estimateSize(item, profile);
        if ( editable != null )
        {
            upSize -= editable.getSize();
        }

        long space = ExternalLinkRequest.getStorageLimit() - ExternalLinkRequest.getStorageUsed();
        if (upSize > space)
        {
            throw new NotEnoughStorageException(upSize - space);
        }

        return TransferManager.getInstance().queueTransfer(this, item, 128, profile);
    }

    /**
     * A user who is neither premium nor trial gets a limit of 0, so their free space is clamped to
     * 0. For example, a limit of 100 with 40 used and items estimated at 30 and 20 give 50 < 60,
     * so true, while items summing to 60 give false, since the test is strict. An empty list gives
     * true only when free space is above 0.
     */
    public boolean hasStorageFor(List<MediaItem> items)
    {
        long space = ExternalLinkRequest.getStorageLimit();
        if ( ! UIUtils.isPremiumUser() && ! UIUtils.isTrialUser() )
        {
            space = 0;
        }

        space -= ExternalLinkRequest.getStorageUsed();
        space = Math.max(space, 0);

        long upSize = 0;
        for ( MediaItem mediaItem : items )
        {
            upSize += Transfer.estimateSize(mediaItem, TranscodingTransfer.getDefaultProfile());
        }

        return upSize < space;
    }

    /**
     * Resolves shared media by token and media id. Signed in, it enqueues request 213; signed out,
     * it runs CloudRequestTask mode 1 on a new thread, which calls the resolver directly. Either
     * way the result comes through the callback.
     */
    public void fetchSharedMedia(String mediaId, String shareToken, ShareRequest.ResolveCallback callback)
    {
        CloudRequest request = new CloudRequest();
        request.params.put("KEY_SHARE_TOKEN", shareToken);
        request.params.put("media_id", mediaId);
        request.callback = callback;
        if ( requestQueue != null )
        {
            requestQueue.enqueue(213, request);
            return;
        }
        else
        {
            Runnable runnable = new CloudRequestTask(request, 1);
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Resolves a share token as request 212, or with CloudRequestTask mode 0 on a new thread while
     * signed out.
     */
    public void resolveShareToken(String equalShareToken, ShareRequest.ResolveCallback callback)
    {
        CloudRequest request = new CloudRequest();
        request.params.put("KEY_SHARE_TOKEN", equalShareToken);
        request.callback = callback;
        if ( requestQueue != null )
        {
            requestQueue.enqueue(212, request);
            return;
        }
        else
        {
            Runnable runnable = new CloudRequestTask(request, 0);
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Like fetchSharedMedia but keyed by share id, with request 214 or mode 2.
     */
    public void fetchDefaultSharedMedia(String mediaId, String share_id, ShareRequest.ResolveCallback callback)
    {
        CloudRequest request = new CloudRequest();
        request.params.put("share_id", share_id);
        request.params.put("media_id", mediaId);
        request.callback = callback;
        if ( requestQueue != null )
        {
            requestQueue.enqueue(214, request);
            return;
        }
        else
        {
            Runnable runnable = new CloudRequestTask(request, 2);
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * When shouldUseHls holds, items owned by the storage type isVivoItem checks get CLOUD_HLS_PD
     * and others CLOUD_HLS. Otherwise skipTranscode gives CLOUD_MP4 and a transcode gives
     * CLOUD_HLS_PD.
     */
    private HttpClientBase.RequestType getRequestType(boolean skipTranscode, int option, MediaItem mi)
    {
        if (shouldUseHls(skipTranscode))
        {
            final boolean canResolveDRM = isVivoItem(mi);
            return canResolveDRM ? HttpClientBase.RequestType.CLOUD_HLS_PD : HttpClientBase.RequestType.CLOUD_HLS;
        }
        else
        {
            return skipTranscode ? HttpClientBase.RequestType.CLOUD_MP4 : HttpClientBase.RequestType.CLOUD_HLS_PD;
        }
    }

    /**
     * With skipTranscode, HLS is chosen only while a cast session is connected whose receiver does
     * not take MP4; with a transcode, it follows the multi-rate setting for this device type. For
     * example, skipTranscode with no cast session gives false, and so CLOUD_MP4.
     */
    private boolean shouldUseHls(boolean skipTranscode)
    {
        return skipTranscode
                ?
                        (ChromecastManager.isConnected()
                                && !ChromecastManager.getInstance().supportsMp4())
                :
                        Device.isMultiRateEnabled(getDeviceType());
    }

    /**
     * Items owned by another device that can resolve them are passed to it. Signed in, a
     * share-host URL is first turned into a direct URL with request 205 and then resolved with
     * request 0 under a Share authorization built from the URL's last path segment. Other URLs go
     * straight to request 10 for the cloudmedia scheme, or 0 otherwise. Signed out, an item with
     * an asset URL is resolved on a new thread with the Share authorization, and one without gets
     * no callback.
     */
    public void resolvePlaybackUrl(MediaItem mi, int option, boolean skipTranscode, RequestCallback callback)
    {
        Logger.debug("RP-Cloud", "resolvePlaybackURL ++");
        String ownerID = mi.getOwnerId();
        if (!getIdentifier().equals(ownerID))
        {
            DeviceHelper owner = findDevice(ownerID);
            if (owner != null && owner.canResolvePlayback(mi))
            {
                owner.resolvePlaybackUrl(mi, option, skipTranscode, callback);
                return;
            }
        }

        if ( requestQueue != null )
        {
            final RequestCallback sCallcb = callback;
            if (isUrlSupported(mi.getAssetUrl()))
            {
                CloudRequest request = new CloudRequest();
                request.params.put("KEY_URL", mi.getAssetUrl());
                request.callback = new ShareRequest.UrlCallback()
                {
                    @Override
                    public void onUrlResolved(String ou, Exception e)
                    {
                        // A failed share-URL lookup reports failure with code 1 and no result.
                        if (e != null) // fail
                        {
                            sCallcb.onRequestComplete(CloudDevice.this, null, false, 1, e);
                        }
                        else
                        {
                            // The item's URL is set to the resolved one before the second request
                            // is queued.
                            mi.setUrl(new URL(ou));
                            CloudRequest request = new CloudRequest();
                            request.item = mi;
                            request.option = option;
                            request.callback = sCallcb;
                            request.params.put("KEY_AUTH", "Share " + mi.getAssetUrl().getLastPathComponent());
                            request.requestType = getRequestType(skipTranscode, option, mi);
                            requestQueue.enqueue(0, request);
                        }
                    }
                };
                requestQueue.enqueue(205, request);
            }
            else
            {
                CloudRequest request = new CloudRequest();
                request.item = mi;
                request.option = option;
                request.callback = callback;
                request.requestType = getRequestType(skipTranscode, option, mi);
                requestQueue.enqueue(isCloudMediaUrl(mi.getAssetUrl()) ? 10 : 0, request);
            }
        }
        else if (mi != null && mi.getAssetUrl() != null)
        {
            Logger.debug("RP-Cloud", "resolvePlaybackURL not signed in mi.getAssetURL() " + mi.getAssetUrl());
            CloudRequest request = new CloudRequest();
            request.item = mi;
            request.option = option;
            request.callback = callback;
            request.params.put("KEY_AUTH", "Share " + mi.getAssetUrl().getLastPathComponent());
            request.requestType = getRequestType(skipTranscode, option, mi);
            PlaybackResolver resolver = new PlaybackResolver(request);
            Thread thread = new Thread(resolver);
            thread.start();
        }
    }

    /**
     * Null before a ConnectTask has created the retriever.
     */
    public synchronized String getClientToken(String key)
    {
        return (clientRetriever != null) ? clientRetriever.getToken(key) : null;
    }

    /**
     * shutdownNow interrupts running tasks, and executor is nulled so ConnectTask creates a new
     * pool on the next login.
     */
    protected void stopScheduledTasks()
    {
        if (executor != null)
        {
            executor.shutdownNow();
            executor = null;
            setRefreshFuture(null);
        }
    }

    /**
     * Resumes the threads only when the network is reachable, the app is in the foreground and
     * media sync is on; if any of these is false it does nothing. Always returns 0.
     */
    public synchronized int startRefreshThreads()
    {
        if (reachability.isConnected() && isConnected() && isMediaSyncEnabled())
        {
            if (mediaThread != null)
            {
                mediaThread.resume();
            }
            if (notificationsThread != null)
            {
                notificationsThread.resume();
            }
        }
        return 0;
    }

    /**
     * Mirrors startRefreshThreads: it pauses both threads and resets the failed-attempt count when
     * any of the three conditions is false, so callers clear the matching flag before calling it.
     * Always returns 0.
     */
    public synchronized int stopRefreshThreads()
    {
        if (!isConnected() || !reachability.isConnected() || !isMediaSyncEnabled()) {
            if (mediaThread != null)
                mediaThread.pause();

            if (notificationsThread != null)
                notificationsThread.pause();

            resetConnectionAttempts();
        }

        return 0;

    }

    /**
     * Version path for API calls after login; the login and most other requests here use /v1.
     */
    private static String apiVersion()
    {
        return "/v2";
    }

    /**
     * Throws IOException before the first ConnectTask has created the retriever.
     */
    public void retrieveClient() throws IOException
    {
        if ( clientRetriever != null )
        {
            clientRetriever.retrieve();
        }
        else
        {
            throw new IOException("No client retriever created");
        }
    }

    /**
     * While signed in, an item's position is also sent to the server as request 6. The base
     * device's update runs afterwards in every case, with the same callback.
     */
    @Override
    public void updatePlaybackPosition(MediaEntity entity, double timeSecs, final boolean force, final OperationCallback callback)
    {
        if ( entity instanceof  MediaItem )
        {
            MediaItem item = (MediaItem) entity;
            if ( requestQueue != null )
            {
                CloudRequest request = new CloudRequest();
                request.item = item;
                request.callback = callback;
                ContentValues values = new ContentValues();
                // Converted to whole milliseconds by truncation: 12.3456 s becomes 12345.
                values.put("resume_offset", Long.valueOf((long)(1000.0 * timeSecs)));
                request.values = values;
                requestQueue.enqueue(6, request);
            }
        }

        super.updatePlaybackPosition(entity, timeSecs, force, callback);
    }

    /**
     * The update runs on a new thread through a fresh UserInfoUpdater.
     */
    public void updateUserInfo(final String usernameParam, final String displayNameParam, final String displayImageLocalUrl, final UserInfoCallback callback)
    {
        UserInfoUpdater updater = new UserInfoUpdater();
        updater.updateEmailAndName(usernameParam, displayNameParam, displayImageLocalUrl, true, callback);
    }

    /**
     * Checks on a new thread that the external identity of the given type is still authorized;
     * only response 204 counts as valid. On failure, a type that isExternalSupported allows forces
     * a sign-out with code -400, and the remaining type instead posts ext.cloud.user.unavailable
     * with its device id and resets that device. On success, the check time is saved for the user
     * and type.
     */
    public void verifyExternalAuthorization(final User user, final User.ExternaIdentityType type)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ExternalLinkRequest request = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(),
                        "/v1", getDeviceType());
                request.verifyExternalAuth(getUser(), type);
                // The time is taken and stored before the response code is examined, so a failed
                // check records it too.
                long now = HttpClientBase.currentTime();
                AppSettings.put("ext_kddi_token_verification_last", now);
                if (request.getResponseCode() != 204)
                {
                    Logger.debug("RP-UserInfo",
                            "verifyExtAuthAuthorization Please log in with your user credentials");
                    if (isExternalSupported(type))
                    {
                        forceSignOut(request.getLastError(), -400, null);
                    }
                    else
                    {
                        NotificationCenter.getInstance().postNotification("ext.cloud.user.unavailable", type.getDeviceId(), CloudDevice.this);
                        DeviceManager.getInstance().getDevice(type.getDeviceId()).reset();
                    }
                }
                else
                {
                    Date date = AppConfiguration.getInstance().toDate(now);
                    TokenManager.saveVerification(user, type, date);
                }
            }
        }).start();
    }

    /**
     * A video tries request 8 first and falls back to loadContent when that fails; other media go
     * straight to loadContent. While signed out, a video gets no callback.
     */
    public void loadFullContent(MediaItem mediaItem, int size, HashMap<PropertyKey, Object> options, boolean rendering, QueryCallback cb)
    {
        if ( mediaItem.isVideo() )
        {
            if ( requestQueue != null )
            {
                CloudRequest request = new CloudRequest();
                request.item = mediaItem;
                request.callback = new QueryCallback()
                {
                    @Override
                    public void onQueryComplete(Device target, HashMap<PropertyKey, Object> arrayList, boolean b, Exception e)
                    {
                        if ( e != null )
                        {
                            loadContent(mediaItem, size, options, rendering, cb);
                        }
                        else
                        {
                            cb.onQueryComplete(target, arrayList, b, e);
                        }

                    }
                };

                requestQueue.enqueue(8, request);
            }
        }
        else
        {
            loadContent(mediaItem, size, options, rendering, cb);
        }
    }

    /**
     * Items owned by another device that can load them are passed on. A photo resolves its image
     * URL at once, with width and height from options or -1 when absent. A video queues request 0
     * with the asset choice from options, default 0, and adds Share authorization for shared
     * items. Any other media reports an IllegalArgumentException carrying the persistent id.
     */
    public void loadContent(MediaItem mi, int separator, HashMap<PropertyKey, Object> options, boolean rendering,	QueryCallback cb)
    {
        String ownerID = mi.getOwnerId();
        if (!getIdentifier().equals(ownerID) )
        {
            DeviceHelper owner = findDevice(ownerID);
            if (owner != null && owner.canLoadContent(mi))
            {
                owner.loadContent(mi, separator, options, rendering, cb);
                return;
            }
        }

        if ( mi.isPhoto() )
        {
            int width = -1;
            int height = -1;

            if (options != null)
            {
                if ( options.containsKey(MediaItem.PROPERTY_WIDTH))
                {
                    width = (Integer) options.get(MediaItem.PROPERTY_WIDTH);
                }
                if ( options.containsKey(MediaItem.PROPERTY_HEIGHT))
                {
                    height = (Integer) options.get(MediaItem.PROPERTY_HEIGHT);
                }
            }
            ImageRequest2 req = ImageUrlResolver.resolve(mi.getAssetUrl(), width, height, rendering, getAddress(), getDeviceType(), getIdentifier(), false);
            URL url = req.getUrl();
            if ( cb != null )
            {
                HashMap<PropertyKey, Object> map = new HashMap<PropertyKey, Object>();
                map.put(MediaItem.PROPERTY_URL, url);
                // The direct flag is reported only when rendering and the resolved request is
                // direct.
                cb.onQueryComplete(this, map, rendering && req.isDirect(), null);
            }
        }
        else if (mi.isVideo())
        {
            if (requestQueue != null)
            {
                CloudRequest request = new CloudRequest();
                if (mi.isFromShare())
                {
                    request.params.put("KEY_AUTH", "Share " + mi.getAssetUrl().getLastPathComponent());
                }

                int assetChoice = 0;
                if ( options != null && options.containsKey(MediaItem.PROPERTY_ASSET_CHOICE) )
                {
                    assetChoice = (Integer) options.get(MediaItem.PROPERTY_ASSET_CHOICE);
                }

                request.item = mi;
                request.requestType = Device.getRequestTypeWithFlag(getDeviceType(), mi.getMediaType(), rendering);
                request.option = assetChoice;
                request.callback = cb;
                requestQueue.enqueue(0, request);
            }
        }
        else if (cb != null)
        {
            cb.onQueryComplete(this, null, false, new IllegalArgumentException(mi.getPersistentId()));
        }
    }

    public ImageRequest2 createImageRequest(URL url, int tablePk, int pk, boolean rendering)
    {
        return ImageUrlResolver.resolve(url, tablePk, pk,
                false, getAddress(), getDeviceType(), getIdentifier(), !rendering);
    }

    /**
     * Sends the new title as request 5; the local entity is not changed here, while renameLocally
     * changes only the local copy.
     */
    public void updateTitle(MediaEntity entity, String title, Device.OperationCallback callback)
    {
        if ( requestQueue != null )
        {
            CloudRequest request = new CloudRequest();
            request.entity = entity;
            request.callback = callback;
            ContentValues values = new ContentValues();
            values.put("title", title);
            request.values = values;
            requestQueue.enqueue(5, request);
        }
    }

    /**
     * Changes only the local library, not the server. beginUpdate is paired with endUpdate in the
     * save listener, so the entity stays in update mode until the save ends, with or without an
     * error.
     */
    public void renameLocally(MediaEntity mediaItem, final String title, final String description,
                  final OperationCallback callbackRes)
    {
        MediaLibrary ml = MediaLibrary.getInstance();
        mediaItem.beginUpdate(); // lock the entity until the save finishes
        mediaItem.setTitle(title);
        ml.saveEntity(mediaItem, new MediaLibrarySaveListener() {
            @Override
            public void mediaLibraryDidSave(final MediaLibrary library, final Exception e) {
                mediaItem.endUpdate();
                if (callbackRes != null)
                    callbackRes.onCompleted(CloudDevice.this, e);
            }
        });
    }

    /**
     * A null identity is reported as an UNLINK error instead of reaching the manager.
     */
    public void unlinkExternalIdentity(User.ExternalIdentity identity, ExternalManager.ActionCallback callback)
    {
        if (identity != null)
        {
            externalManager.unlink(identity, callback);
        }
        else if (callback != null)
        {
            callback.onResult(ExternalManager.ExternalAction.UNLINK, new Exception("No external identity present"));
        }
    }

    public void linkExternalIdentity(User.ExternalIdentity identity, ExternalManager.ActionCallback callback)
    {
        externalManager.link(identity, callback);
    }

    /**
     * In the result callback, the user's local-storage flag is set to forLocal whether or not the
     * manager reported an error.
     */
    public void updateStorageFlag(boolean forLocal, ExternalManager.ActionCallback callback)
    {
        if (externalManager != null)
        {
            externalManager.updateStorageFlag(forLocal, new ExternalManager.ActionCallback()
            {
                @Override
                public void onResult(ExternalManager.ExternalAction action, Exception error)
                {
                    getUser().setLocalStorage(forLocal);
                    if (callback != null)
                    {
                        callback.onResult(action, error);
                    }
                }
            });
        }
        else if (callback != null)
        {
            callback.onResult(ExternalManager.ExternalAction.UPDATE_STORAGE_FLAG, new NullPointerException("External Manager is not available"));
        }
    }

    /**
     * Only dev.prop.enabled is handled. Exactly Boolean.TRUE starts autoConnect, and any other
     * value, including false, null or another Boolean instance, resets the device.
     */
    @Override
    protected void onExtraChanged(Object newValue, String theProperty)
    {
        if (theProperty.equals("dev.prop.enabled"))
        {
            if (newValue == Boolean.TRUE)
            {
                autoConnect();
            }
            else
            {
                reset();
            }
        }
    }

    /**
     * Disconnects with no error, so the sign-out notice carries null.
     */
    @Override
    public void reset() {
        disconnectWithError(null);
    }

    @Override
    public boolean isRemote()
    {
        return true;
    }

    /**
     * Starts only from state 0 or 1 with no attempt running, and only when both the enabled and
     * autoconnect extras are exactly Boolean.TRUE. The login then uses the stored details through
     * connect(null, null).
     */
    private void autoConnect()
    {
        // only auto start if the device is not already starting
        if (getState() <= 1 && !isConnecting)
        {
            boolean enabled = (getExtra("dev.prop.enabled") == Boolean.TRUE);
            boolean auto = (getExtra("dev.prop.autoconnect") == Boolean.TRUE);
            if (enabled && auto)
            {
                connect((Map<String, Object>)null, (SaveCallback)null);
            }
        }
        else
        {
            Logger.info("RP-DevicesManagement", "RP-Cloud cannot start on its own for : " + getIdentifier());
        }
    }

    /**
     * True for every external identity type but one.
     */
    boolean isExternalSupported(User.ExternaIdentityType extIdentityType)
    {
        return extIdentityType != User.ExternaIdentityType.Verizon;
    }

    /**
     * Tracks event 12, logs the code and uri only in debuggable builds, disconnects, then logs the
     * sign-out with the error's message or null.
     */
    void forceSignOut(final Exception e, final int code, String uri)
    {
        EventTracker.getInstance().trackEvent(12);
        if (IMPUtil.isDebuggable(getContext()) && uri != null)
        {
            Logger.debug("RP-Cloud", "FORCED sign out: " + code + ", " + uri);
        }

        disconnectWithError(e);

        CloudErrorFactory.logSignOut(code, e != null ? e.getMessage() : null);
    }

    /**
     * Ends a failed login. A waiting caller gets the client's last error if it is a
     * DeviceException, or else a new error built from the code and message. With no caller, the
     * failure counts as a sign-out: the error is reported unless the code is -200, the stored
     * credentials and device registration are cleared, and cloud.user.did.sign.out is posted. In
     * both cases the client is shut down and dropped and isConnecting is cleared.
     */
    private void handleConnectionFailure(final int code)
    {
        setUser(null);

        DeviceException ds = null;
        if (pendingCallback != null)
        {
            if (client.getLastError() == null || !(client.getLastError() instanceof DeviceException))
            {
                Logger.debug("RP-Cloud", "LOGIN ERROR (getLastError): " + client.getLastErrorMessage());
                ds = CloudErrorFactory.createError(1, code, "", client.getLastErrorMessage());
                pendingCallback.onSaved(this, ds);
            }
            else
            {
                pendingCallback.onSaved(this, client.getLastError());
            }
            pendingCallback = null;
        }
        else
        {
            if (client != null && client.getLastError() != null && client.getLastError() instanceof DeviceException)
            {
                ds = (DeviceException) client.getLastError();
            }
            else if (code == -200)
            {
                ds = new DeviceException(8040500, null, CloudErrorFactory.DEFAULT_MESSAGE);
            }
            else
            {
                ds = CloudErrorFactory.createError(1, code, "", client == null ? "" : client.getLastErrorMessage());
            }

            if (code != -200)
            {
                CloudErrorFactory.report(ds);
            }

            if (tokenManager != null)
            {
                tokenManager.clearCredentials(getContext());
            }

            if (tokenManager != null)
            {
                tokenManager.clearDevice(this.getIdentifier());
            }

            NotificationCenter.getInstance().postNotification("cloud.user.did.sign.out", ds, this);
        }

        if (client != null)
        {
            client.shutdown();
        }
        client = null;
        isConnecting = false;

        setRefreshFuture(null);
    }

    /**
     * Error 3000, given when a login is asked for while the device is already at state 3.
     */
    private DeviceException alreadyConnectingError()
    {
        return new DeviceException(3000, null, null);
    }

    /**
     * Resolution blocks on the network, so it runs on its own thread and the listener is called
     * there.
     */
    @Override
    public void resolveShareUrl(URL shareURL, final ShareUrlListener listener)
    {
        new Thread(new ShareUrlResolver(shareURL, listener)).start();
    }

    /**
     * Resets the CloudVaultDevice helper only when the user signed in through it and holds a
     * non-empty credential for it.
     */
    private synchronized void disconnectFacebook()
    {
        Logger.debug("RP-Cloud", "disconnectFromFacebook ++");

        User.ExternalIdentity ui = null;
        if (getUser() != null)
        {
            ui = getUser().getExternalIdentity(User.ExternaIdentityType.Facebook);
        }
        if (getUser() != null && User.UserDevice.Facebook == getUser().getUserDevice() && ui != null && IMPUtil.isNotEmpty(ui.getCredential()))
        {
            // disconnect from facebook
            DeviceManager dm = DeviceManager.getInstance();
            if (dm != null)
            {
                CloudVaultDevice fbhelper = (CloudVaultDevice) dm.getDevice(CloudVaultDevice.TYPE_ID);
                if (fbhelper != null)
                {
                    fbhelper.reset();
                }
            }
        }
    }

    /**
     * Resets every device in the 393344 type mask that is not already at state 0.
     */
    private synchronized void disconnectDevices()
    {
        DeviceManager dm = DeviceManager.getInstance();
        if (dm == null)
            return;

        List<Device> clouddevices = dm.getDevices(393344);
        for (Device device : clouddevices)
        {
            if (device.getState() != 0)
            {
                device.reset();
            }
        }
    }

    /**
     * Resets the local library device only when the user has a linked identity of that type.
     */
    private synchronized void disconnectGoogle()
    {
        Logger.debug("RP-Cloud", "disconnectFromGoogle ++");
        User user = getUser();
        if (user == null || user.getExternalIdentity(User.ExternaIdentityType.Google) == null)
        {
            return;
        }

        DeviceManager dm = DeviceManager.getInstance();
        LocalLibraryDevice ll = (LocalLibraryDevice) dm.getDevice(LocalLibraryDevice.TYPE_ID);
        if (ll == null)
        {
            return;
        }

        ll.reset();
    }

    /**
     * Gives the client the current user and API endpoint before a token renewal; it is skipped
     * when any of the three is missing.
     */
    private void updateSession()
    {
        if (tokenManager != null && tokenManager.getUser() != null && client != null)
        {
            client.applyUser(tokenManager.getUser(),
                    CloudEnvironment.getInstance().getApiHost(),
                    "/v1");
        }
    }

    /**
     * Runs one login attempt on its own thread. It builds the client and client retriever when
     * absent and runs connectUser. On success it starts, in order, GUID aliasing and the app-event
     * observers, the sync token, the scheduled pool, the external manager, the refresh threads,
     * reachability observing and the session services.
     */
    private class ConnectTask implements Runnable
    {
        User user = null;
        String actionName = "dev.co.login";
        public ConnectTask(User user, String actionName)
        {
            this.user = user;
            // A null action falls back to a plain login.
            this.actionName = actionName != null ? actionName : "dev.co.login";
        }

        @Override
        public void run()
        {
            boolean bRet = false;
            CloudEnvironment environment = CloudEnvironment.getInstance();
            if (client == null)
            {
                client = new ExternalLinkRequest(environment.getApiHost(), "/v1", getDeviceType());
            }

            // The device title shows the host and the API version path.
            setTitle(environment.getHost() + apiVersion());

            if (clientRetriever == null)
            {
                clientRetriever = new ClientRetriever(environment.getApiHost(), apiVersion(), 8, getIdentifier());
            }

            bRet = connectUser(user, actionName);

            if (bRet)
            {
                aliasExternalUserGuid();

                EventTracker.getInstance().resetSession();
                registerAppEvents();
                // requestQueue is set here because connectUser creates it whenever it returns
                // true.
                SyncStateHelper.setSyncToken(requestQueue.getSyncToken());

                if (executor == null)
                {
                    executor = new ScheduledThreadPoolExecutor(2, new DaemonThreadFactory());
                }

                externalManager.start();

                mediaThread = new RefreshMediaThread(CloudDevice.this, tokenManager, externalManager, environment);
                mediaThread.start();

                if(IMPUtil.isNotificationsEnabled())
                {
                    notificationsThread = new RefreshNotificationsThread(CloudDevice.this, CloudEnvironment.getInstance());
                    notificationsThread.start();
                }

                //start observing network
                reachability.register();

                SessionServices.getInstance().start();

                // Address-book matching runs after login while the feature is enabled and until
                // the InitialAddressBookMatchingCompleted setting is true.
                if (AppConfiguration.getInstance().isAddressBookMatchingEnabled() && !AppSettings.getBoolean("InitialAddressBookMatchingCompleted", false)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    AddressBookMatcher.getInstance().match(getContext(), false);
                }

                // After a failed login, connectUser and its helpers have already cleared
                // isConnecting.
                isConnecting = false;
            }
        }
    }

    /**
     * Possible results of a token renewal; renewAuthentication treats every value but SUCCESS as
     * failure.
     */
    public enum RenewTokenResponse
    {
        SUCCESS,
        NETWORK_ERROR,
        SERVER_RETURNED_ERROR,
        TOKEN_NOT_FOUND,
        ALREADY_EXPIRED
    }

    /**
     * SUCCESS alone is not enough: the static authenticated state must also hold afterwards.
     */
    public synchronized boolean renewAuthentication()
    {
        boolean result = false;
        updateSession();
        RenewTokenResponse ret = renewToken();
        if(ret == RenewTokenResponse.SUCCESS)
        {
            result = ExternalLinkRequest.isAuthenticated();
        }
        return result;
    }

    /**
     * Gives TOKEN_NOT_FOUND when there is no token manager; otherwise it returns the manager's
     * result for its current user.
     */
    private RenewTokenResponse renewToken(){

        RenewTokenResponse res = RenewTokenResponse.TOKEN_NOT_FOUND;
        if (tokenManager != null)
        {
            User user = tokenManager.getUser();
            res = tokenManager.renewToken(user, client, CloudEnvironment.getInstance().getApiHost(), "/v1");
        }

        return res;
    }

    /**
     * Tears down on a named worker thread and waits for it with join, so the call is synchronous
     * for the caller, and the sign-out notice goes out only after the state is 0. A device already
     * at state 0 returns at once, so repeated resets post nothing.
     */
    private void disconnectWithError(final Exception exception)
    {
        if ( getState() == 0 )
        {
            return;
        }

        Logger.debug("RP-Cloud", "disconnect(" + exception + ")");

        Thread disconnectThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SessionServices.getInstance().stop();
                // An empty list tells the device-list listener that no other devices remain.
                notifyListChanged(new ArrayList<DeviceEntry>());
                reachability.unregister();

                if (mediaThread != null)
                {
                    mediaThread.terminate();
                    mediaThread = null;
                }

                if (notificationsThread != null)
                {
                    notificationsThread.terminate();
                    notificationsThread = null;
                }

                // stopServices shuts the request queue, so from here on every method that checks
                // requestQueue stops sending.
                stopServices();

                disconnectFacebook();
                disconnectGoogle();
                disconnectDevices();

                // Queues the logout and the client shutdown on the single-thread pool, where they
                // run while this thread goes on.
                closeMainHttpClient(true);

                if (tokenManager != null)
                {
                    tokenManager.clearCredentials(getContext());
                }

                if (tokenManager != null)
                {
                    tokenManager.clearDevice(getIdentifier());
                }

                // resetState clears the user, token manager and pending callback before
                // setState(0), so nothing sees state 0 while those still hold the old session.
                resetState();
                externalManager.stop();
                externalManager.clear();
                setState(0);
                EventTracker.getInstance().resetSession();
            }
        }, "cloud-disconnect");

        disconnectThread.start();
        // An interrupt ends the wait early and is swallowed; the notice below is posted anyway.
        try { disconnectThread.join(); } catch (InterruptedException ignore) {}

        NotificationCenter.getInstance().postNotification("cloud.user.did.sign.out", exception, this);
    }

    /**
     * Aliases the stored external GUIDs to the signed-in user's country once. The done flag is set
     * only when a user exists, so a call without one runs again on the next login.
     */
    private void aliasExternalUserGuid()
    {
        if (AppConfig.isGuidAliasingDone())
            return;

        User user = getUser();
        if (user != null)
        {
            String countryCode = user.getCountryCode();
            String kddiGuid = AppConfig.getKddiGuid();
            if (IMPUtil.isNotEmpty(kddiGuid))
            {
                EventTracker.getInstance().alias(kddiGuid, countryCode);
            }
            for (String externalGuid : AppConfig.getExternalGuids())
            {
                EventTracker.getInstance().alias(externalGuid, countryCode);
            }
            AppConfig.setGuidAliasingDone();
        }
        else
        {
            Logger.warn("RP-Cloud", "performExternalUserToCloudGUIDAliasingIfNeeded: No user object initialized");
        }
    }

    /**
     * Paired with unregisterAppEvents; transfer.state.change is what releases the shares waiting
     * in pendingTransfers.
     */
    private void registerAppEvents()
    {
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
        NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().addObserver(this, "transfer.state.change"); // uploads that a pending share waits for
    }

    /**
     * Queues only one logout: while loginFuture is set, nothing new is submitted. With a single
     * thread, the logout always finishes before the client shutdown starts.
     */
    private synchronized void startExecutors()
    {
        if (loginFuture == null)
        {
            executorService = Executors.newFixedThreadPool(1);
            loginFuture = executorService.submit(new LogoutTask());
            statusFuture = executorService.submit(new ClientCloser());
        }
    }

    /**
     * Stops the scheduled pool and then, under requestLock, shuts and nulls the queue, so a
     * concurrent enqueue sees either the live queue or null.
     */
    private synchronized void stopServices()
    {
        stopScheduledTasks();
        synchronized (requestLock)
        {
            if (requestQueue != null)
            {
                requestQueue.shutdown();
                requestQueue = null;
            }
        }
    }

    private void unregisterAppEvents()
    {
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().removeObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().removeObserver(this, "transfer.state.change");
    }

    /**
     * Cancels the pending logout if it has not finished. When the client closer is still running,
     * it waits up to 300 ms and calls shutdownNow if the pool has not terminated by then. It
     * always clears both futures and the client, so startExecutors can queue a new pair and
     * ConnectTask builds a new client. Returns true in every case.
     */
    private boolean shutdownExecutor()
    {
        synchronized (this)
        {
            if (executorService != null)
            {
                if (loginFuture != null)
                {
                    if (!loginFuture.isDone())
                    {
                        loginFuture.cancel(true);
                    }
                }
                if (statusFuture != null)
                {
                    if (!statusFuture.isDone())
                    {
                        try
                        {
                            //best effort terminate, if timeout occur, proceed with force
                            if (!executorService.awaitTermination(300, TimeUnit.MILLISECONDS))
                            {
                                executorService.shutdownNow();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            executorService.shutdownNow();
                        }
                    }
                }
                executorService.shutdown();
                executorService = null;
            }
            loginFuture = null;
            statusFuture = null;
            client = null;
        }
        return true;
    }

    /**
     * Full teardown without a server sign-out: observers off, queue and pool stopped, pending
     * logout cancelled, client dropped and session fields reset.
     */
    @Override
    public synchronized void close()
    {
        unregisterAppEvents();

        stopServices();

        shutdownExecutor();

        closeMainHttpClient(false);
        resetState();
    }

    /**
     * Clears the session fields under this device's monitor; the HTTP client and the queue are
     * handled elsewhere.
     */
    private synchronized void resetState()
    {
        setUser(null);
        tokenManager = null;
        clientRetriever = null;
        pendingCallback = null;
        isConnecting = false;
    }

    private synchronized void setRefreshFuture(ScheduledFuture<?> future) {
    }

    /**
     * Signs out on the server with a 1 s timeout so the pool is not held long, then clears the
     * plan checker's state whether or not a client existed.
     */
    private class LogoutTask implements Runnable
    {
        @Override
        public void run()
        {
            Logger.debug("RP-Cloud", "cloudLogOutSteps run ++");
            if (client != null)
            {
                client.setEndpoint(CloudEnvironment.getInstance().getApiHost(), "/v1", getDeviceType());
                client.setTimeout(1000);
                client.logout();
            }
            CloudPlanChecker.clear();
        }
    }

    /**
     * Gives the scheduled pool plain threads at minimum priority.
     */
    class DaemonThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }

    /**
     * Runs second on the single-thread pool, after LogoutTask, so the client is shut down only
     * once the logout is done.
     */
    private class ClientCloser implements Runnable
    {
        @Override
        public void run()
        {
            if (client != null)
            {
                client.shutdown();
            }
        }
    }

    /**
     * Resolves a share request without the queue, for use while signed out: mode 0 resolves a
     * share token, 1 shared media and 2 default shared media, and any other mode does nothing.
     */
    private class CloudRequestTask implements Runnable
    {
        private CloudRequest request;
        PcMobileRequest pcRequest;
        int mode;

        public CloudRequestTask(CloudRequest request, int mode)
        {
            this.request = request;
            pcRequest = new PcMobileRequest(CloudEnvironment.getInstance().getHost(), apiVersion(), getDeviceType());
            this.mode = mode;
        }

        @Override
        public void run()
        {
            if (mode == 0)
            {
                RequestQueue.resolveShareToken(request, pcRequest, CloudDevice.this);
            }
            else if (mode == 1)
            {
                RequestQueue.resolveSharedMedia(request, pcRequest, CloudDevice.this);
            }
            else if (mode == 2)
            {
                RequestQueue.resolveDefaultSharedMedia(request, pcRequest, CloudDevice.this);
            }
        }
    }

    /**
     * Resolves playback while signed out against the main host with /v1.
     */
    private class PlaybackResolver implements Runnable
    {
        private CloudRequest request;

        public PlaybackResolver(CloudRequest request)
        {
            this.request = request;
        }

        @Override
        public void run()
        {
            PcMobileRequest pcRequest = new PcMobileRequest(CloudEnvironment.getInstance().getHost(), "/v1", getDeviceType());
            RequestQueue.resolvePlayback(request, null, pcRequest, CloudDevice.this, null);
        }
    }

    /**
     * Has its own client for device type 8, separate from the login client.
     */
    final class UserInfoUpdater
    {
        private ExternalLinkRequest client = new ExternalLinkRequest(CloudEnvironment.getInstance().getApiHost(), "/v1", 8);

        private UserInfoUpdater()
        {
        }

        /**
         * Runs the update on a new thread when inThread is true, otherwise on the caller's thread.
         */
        private void updateEmailAndName(final String email, final String name, final String nickname, boolean inThread, final UserInfoCallback callback )
        {
            Logger.debug("RP-UserInfo", "updateCurrentUserEmailAndName ++ email : " + email);
            if ( inThread == true )
            {
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateNameThenRefresh(email, name, nickname, callback);
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
            else
            {
                updateNameThenRefresh(email, name, nickname, callback );
            }
        }

        /**
         * Sends the update and asks the media thread to refresh only when no error was raised. The
         * callback always gets the client's last error, which is null on success.
         */
        private void updateNameThenRefresh(final String name, final String photoURL, final String email, final UserInfoCallback callback)
        {
            client.updateUserInfo(name, photoURL, email, "/v1");
            if ( client.getLastError() == null )
            {
                Logger.debug("RP-UserInfo", "updateCurrentUserEmailAndNameThenRefresh updating user type");
                if (mediaThread != null) {
                    mediaThread.refreshNow();
                }
            }

            if ( callback != null )
            {
                callback.onResult(CloudDevice.this, null, client.getLastError() );
            }
        }
    }

    /**
     * Routes transfer state changes and four app lifecycle notices. Suspend and resume toggle
     * online, and the background-activity notices toggle media sync. Each flag is changed before
     * the refresh threads are told, since start and stop read it.
     */
    @Override
    public void handleNotification(String name, Object ownerObj, Object infoObj)
    {
        if ( name.equals("transfer.state.change") && infoObj instanceof Transfer ) // the older TransferTask posts the same notice
        {
            Transfer transfer = (Transfer) infoObj;
            int state = transfer.getState();
            List<PendingTransfer> matches = null;
            // Only state 4, which leads to sharing, and state 5, which reports a cancel, end a
            // pending share; other states leave the list untouched.
            if ( state == 4 || state == 5)
            {
                synchronized (pendingTransfers)
                {
                    matches = new ArrayList<PendingTransfer>();
                    for (PendingTransfer pending: pendingTransfers)
                    {
                        String transID = transfer.getMediaItem().getPersistentId();
                        String pendID = pending.item.getPersistentId();
                        // A pending share matches by target device identity and the item's
                        // persistent id, so all shares waiting on the same item are released
                        // together.
                        if (transfer.getTargetDevice() == pending.device && transID.equals(pendID))
                        {
                            matches.add(pending);
                        }
                    }
                    // Matches are removed inside the lock and their callbacks run outside it, so a
                    // callback can call shareEntity again.
                    pendingTransfers.removeAll(matches);
                }
            }
            if ( matches != null && state == 4 )
            {
                for ( PendingTransfer pt: matches)
                {
                    Logger.debug("RP-Cloud", "transfer handleNotification  match found");
                    String assetID = AssetIdParser.extractAssetId(transfer.getResponse());
                    if ( assetID != null )
                    {
                        Logger.debug("RP-Cloud", "transfer handleNotification  assetId != null");
                        // shareUploadedItem also records the asset for the item, so later shares
                        // of it skip the upload.
                        shareUploadedItem(assetID, pt.item, pt.recipients, pt.note, pt.message, pt.listener, pt.options);
                    }
                }
            }
            else if (matches != null && state == 5)
            {
                for (PendingTransfer pt : matches)
                {
                    // A canceled upload fails the share with DeviceException 7.
                    pt.listener.onDataLoaded(CloudDevice.this, null, new DeviceException(7, "", "Item transfer canceled!"));
                }
            }
        }
        else if ( name.equals("app.suspending") )
        {
            setConnected(false);
            stopRefreshThreads();
        }
        else if ( name.equals("app.resumed") )
        {
            setConnected(true);
            startRefreshThreads();
        }
        else if ( name.equals("app.suspend.background.activity") )
        {
            this.setMediaSyncEnabled(false);
            stopRefreshThreads();
        }
        else if ( name.equals("app.resume.background.activity") )
        {
            this.setMediaSyncEnabled(true);
            startRefreshThreads();
        }
    }

    /**
     * Resolves a share link to a MediaItem on its own thread. The listener is called once, with a
     * null item and an error when the link is not supported.
     */
    private class ShareUrlResolver implements Runnable
    {
        private URL shareURL;
        private ShareUrlListener listener;

        public ShareUrlResolver(URL shareURL, ShareUrlListener listener)
        {
            this.shareURL = shareURL;
            this.listener = listener;
        }

        @Override
        public void run()
        {
            Logger.debug("RP-URLSharer", "resolveMediaItemForShareURL(" + shareURL + ")");
            if (!isUrlSupported(shareURL))
            {
                Logger.debug("RP-URLSharer", "resolveMediaItemForShareURL(" + shareURL + ") failed");
                listener.deviceDidResolveShareURL(null, null,
                        new Exception("The cloud device is not ready yet or the it does not support this link."));
            }
            else
            {
                Logger.debug("RP-URLSharer", "resolveMediaItemForShareURL(" + shareURL + ") doing OK");
                URL correctedUrl = shareURL;
                String scheme = correctedUrl.getScheme();
                // The custom schemes are rewritten to https with the same host and path before the
                // request is made.
                if (scheme.equals("rpcloud") || scheme.equals("realtimes"))
                {
                    correctedUrl = new URL("https", shareURL.getHost(), shareURL.getPath());
                }
                Logger.debug("RP-URLSharer", "resolveMediaItemForShareURL correctedUrl : " + correctedUrl);
                ShareRequest.ResolveCallback resolveCallback = new ShareRequest.ResolveCallback()
                {
                    @Override
                    public void onResolved(MediaEntity entity, Exception e)
                    {
                        listener.deviceDidResolveShareURL(CloudDevice.this, (MediaItem) entity, e);
                    }
                };
                ShareRequest shareRequest = new ShareRequest(CloudEnvironment.getInstance().getHost(),
                        "/v1", getDeviceType());
                MediaItem item = (MediaItem) shareRequest.resolve(correctedUrl, CloudDevice.this, true);
                if (item != null)
                {
                    // A resolved item keeps the corrected link and is marked shared.
                    item.setShareUrl(correctedUrl);
                    item.setShared(true);
                }
                resolveCallback.onResolved(item, shareRequest.getLastError());
            }
            Logger.debug("RP-URLSharer", "resolveMediaItemForShareURL --");
        }
    }

    /**
     * Shares the entity with the recipients. An entity the cloud holds (platform bit 8) is shared
     * at once; a local item is uploaded first and shared when its transfer completes
     * (handleNotification), once: a later share of it shares the asset that upload made. The
     * callback's data holds the share link under "url".
     */
    public void shareEntity(MediaEntity entity, List<ShareRecipient> recipients, String note, String message, HashMap<String, Object> options, DataCallback callback) throws NotEnoughStorageException
    {
        // An item uploaded for an earlier share maps to its asset id here; a null persistent id
        // skips the lookup.
        String uploaded = entity.getPersistentId() != null ? uploadedAssets.get(entity.getPersistentId()) : null;
        // Groups and other non-items are shared by their own id without any upload.
        if ((entity.getDeviceCode() & 8) != 0 || !(entity instanceof MediaItem) || uploaded != null)
        {
            shareItem(uploaded != null ? uploaded : entity.getPersistentId(), recipients, note, message, options, callback);
            return;
        }
        PendingTransfer pending = new PendingTransfer();
        pending.recipients = recipients;
        pending.item = (MediaItem) entity;
        pending.note = note;
        pending.message = message;
        pending.options = options;
        pending.listener = callback;
        pending.device = this;
        // The pending entry is added before the transfer is queued, so a transfer that ends at
        // once still finds it.
        synchronized (pendingTransfers)
        {
            pendingTransfers.add(pending);
        }
        try
        {
            queueTransfer((MediaItem) entity);
        }
        catch (NotEnoughStorageException e)
        {
            // On a quota failure the entry is removed before rethrowing, so no share runs for a
            // transfer that never started.
            synchronized (pendingTransfers)
            {
                pendingTransfers.remove(pending);
            }
            throw e;
        }
    }

    /**
     * Sends request 200 with the id, recipients and note. The FacebookPost key is sent as true
     * whenever the option is present, whatever its value. While signed out, nothing is sent and
     * the callback is not called.
     */
    private void shareItem(final String entityID, List<ShareRecipient> recipients, String note, String message, HashMap<String, Object> options, DataCallback cb)
    {
        Logger.debug("RP-Share", "manageShareMediaItem  ++ itemID : " + entityID);
        if (requestQueue != null)
        {
            CloudRequest request = new CloudRequest();
            request.callback = cb;
            request.params.put("media_id", entityID);
            request.params.put("recipients", recipients);
            request.params.put("note", note);
            if (options != null && options.get("FacebookPost") != null) {
                request.params.put("FacebookPost", true);
            }
            requestQueue.enqueue(200, request);
        }
    }

    /**
     * Records the item's asset before sharing, so a later shareEntity for the same item shares
     * this asset directly.
     */
    private void shareUploadedItem(String snapshotAssetID, MediaEntity snapshotEntity, List<ShareRecipient> recipients, String note, String message, DataCallback callback, HashMap<String, Object> options)
    {
        uploadedAssets.put(snapshotEntity.getPersistentId(), snapshotAssetID);
        shareItem(snapshotAssetID, recipients, note, message, options, callback);
    }

    /**
     * Result of fetchShareParticipants.
     */
    public interface ParticipantsCallback
    {
        void onParticipantsLoaded(Device device, List<ShareParticipant> participants, Exception error);
    }

    /**
     * Result of request 300 in createAlbum: the map holds the new group under media_entity and may
     * hold media_entities to add to it.
     */
    public interface AlbumCallback
    {
        void onResult(Device device, HashMap<String, Object> result, Exception error);
    }

    public interface UserInfoCallback
    {
        void onResult(Device device, HashMap<String, Object> result, Exception error);
    }

    public interface CommentCallback
    {
        void onCommentAdded(Device device, MediaEntity entity, ShareEvent event, String commentId, Exception error);
    }

    public interface LikeListCallback
    {
        void onLikesLoaded(Device device, MediaEntity entity, ShareEvent event, List<Like> likes, Exception error);
    }

    public interface CommentListCallback
    {
        void onCommentsLoaded(Device device, MediaEntity entity, ShareEvent event, List<Comment> comments, Exception error);
    }

    public interface ShareEventCallback
    {
        void onLikeUpdated(Device device, MediaEntity entity, ShareEvent event, Exception error);
    }

    public interface ShareEntityCallback
    {
        void onResult(Device device, Story story);
    }

    public interface StoryListCallback
    {
        void onStoriesLoaded(Device device, List<Story> stories);
    }

}
