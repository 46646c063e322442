/*
 * Keeps the local media library and cached account data for one cloud device in step with the
 * server on a dedicated background thread. Each pass of run polls a status endpoint with the
 * stored since date and turns the returned modification dates into change flags. It then refreshes
 * user, plans, consumables, external storages and devices, and runs either an initial sync (since
 * date 0) or a delta sync over four media sources. The since date advances only in
 * updateSinceDate, and only once every flagged part was refreshed, so a failed pass is retried
 * from the same point. A recovery record in the settings lets an interrupted initial sync resume
 * without deleting the library again. pause, resume, refreshNow and terminate steer the loop from
 * other threads through volatile flags and a wake-up monitor.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.externalstorage.ExternalManager;
import com.altarel.IMP.device.cloud.externalstorage.ExternalStorage;
import com.altarel.IMP.device.cloud.externalstorage.ExternalStorageFlagRequest;
import com.altarel.IMP.device.cloud.externalstorage.ExternalStorageSyncer;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that refreshes user, device, external storage and media library info from the cloud.
 */
public final class RefreshMediaThread implements Runnable {
    private final CloudDevice device;
    private final IdentityProvider identityProvider;
    private final String deviceId;
    private final ExternalLinkRequest accountClient;
    private final ExternalLinkRequest mediaClient;
    private final ExternalLinkRequest mediaInfoClient;
    /**
     * Monitor that waitInterval waits on for up to one cycle; wakeUp notifies it so refreshNow,
     * resume and terminate can cut the wait short.
     */
    private final Object wakeLock = new Object();
    /**
     * Guards operationToken while terminate finishes it from a thread other than the refresh
     * thread.
     */
    private final Object tokenLock = new Object();
    private final Thread thread;
    /**
     * Server time from which changes are requested; 0 means no successful sync yet, which makes
     * pollServerChanges send no since query and makes run choose initialSync. It is persisted in
     * the settings under the device id.
     */
    private long sinceDate;
    /**
     * Committed modification dates of the account parts, loaded from and written back to the
     * settings; the pending dates from each poll are compared against them to decide what changed.
     */
    private long plansModDate;
    private long userModDate;
    private long consumablesModDate;
    private long devicesModDate;
    /**
     * Dates reported by the latest poll, seeded from the committed dates in resetState; each one
     * is copied into its committed field only after the matching refresh succeeds.
     */
    private long pendingUserModDate;
    private long pendingPlansModDate;
    private long pendingConsumablesModDate;
    private long pendingDevicesModDate;
    private long externalStoragesModDate;
    private long pendingExternalStoragesModDate;
    /**
     * Four media sources, all sending their requests through mediaClient. pollServerChanges maps
     * index 0 to my_media, 1 to shared_to_me_media, 2 to shared_to_me and 3 to shared_by_me;
     * sources 0 and 1 are fetched as HTTP entities, 2 and 3 as text.
     */
    private BaseMediaTileView[] sources;
    /**
     * Set on each pass by updateSourceFlags from the pending dates; a true flag makes the matching
     * refresh run.
     */
    private boolean userChanged;
    private boolean plansChanged;
    private boolean consumablesChanged;
    private boolean devicesChanged;
    private boolean externalStoragesChanged;
    /**
     * Set only after the matching refresh succeeded; updateSinceDate refuses to advance while any
     * changed flag lacks its refreshed flag.
     */
    private boolean userRefreshed;
    private boolean plansRefreshed;
    private boolean consumablesRefreshed;
    private boolean devicesRefreshed;
    private boolean externalStoragesRefreshed;
    /**
     * Storage numbers from the last poll that carried a storage object; persistUserChanges pushes
     * them to the static values in ExternalLinkRequest when they differ.
     */
    private long allocatedStorage;
    private long usedStorage;
    private ExternalStorageSyncer externalStorageSyncer;
    /**
     * Set through pause, resume and terminate and read in run; volatile makes those writes
     * visible to the refresh thread.
     */
    private volatile boolean terminated;
    private volatile boolean paused;
    /**
     * Handed to each reconcile call; terminate finishes it under tokenLock.
     */
    private MediaLibrary.OperationToken operationToken;
    private ExternalManager externalManager;

    /**
     * Builds the three clients (media info, account, media), the four sources and the starting
     * dates, and creates the thread without starting it. When CloudDevice.isReady() is true the
     * since date starts at 0 and no per-source since dates are loaded, so the first pass runs an
     * initial sync; otherwise both are read from the settings, with 0 when a key is absent.
     */
    public RefreshMediaThread(CloudDevice device,
                              IdentityProvider identityProvider,
                              ExternalManager externalManager,
                              CloudEnvironment environment){
        this.device = device;
        this.deviceId = device.getId();
        // The media info client serves only the status poll; the sources use mediaClient.
        this.mediaInfoClient = new ExternalLinkRequest(environment.getInfoHost(), "/v2", 8);
        // 15000 ms, and 600 * 1000 = 600000 ms, which is ten minutes. This client serves the poll
        // in pollServerChanges and is the one terminate cancels.
        this.mediaInfoClient.setTimeouts(15000, 600 * 1000);
        this.identityProvider = identityProvider;
        this.externalManager = externalManager;
        this.operationToken = MediaLibrary.getInstance().createOperationToken();
        this.externalStorageSyncer = new ExternalStorageSyncer(this.device);

        // The account host comes from the default environment, not from the environment argument.
        String configHost = CloudEnvironment.getDefault().getAccountHost();
        String configVersion = "/v1";
        this.accountClient = new ExternalLinkRequest(configHost, configVersion, 8);

        String mediaHost = environment.getMediaHost();
        String mediaVersion = "/v2";
        this.mediaClient = new ExternalLinkRequest(mediaHost, mediaVersion, 8);

        this.sources = new BaseMediaTileView[4];
        int sourcesCount = this.sources.length;
        for (int i = 0; i < sourcesCount; i++) {
            // Each source receives its index as first argument and shares mediaClient for its
            // requests.
            this.sources[i] = new BaseMediaTileView(i, this.mediaClient, HttpClientBase.RequestType.MEDIA_INFO);
        }

        if (CloudDevice.isReady()) {
            this.sinceDate = 0;
        } else {
            this.sinceDate = AppSettings.getLong(this.deviceId, 0);
            for (int i = 0; i < sourcesCount; i++) {
                this.sources[i].setSinceDate(AppSettings.getLong(this.sources[i].getKey(), 0));
            }
        }
        // Committed dates are loaded in both branches; a missing key reads as 0, which in delta
        // mode marks that part as changed whenever the poll reports any positive date.
        this.userModDate = AppSettings.getLong("cloud.user-mod-date",  0);
        this.plansModDate = AppSettings.getLong("cloud.plans-mod-date",  0);
        this.consumablesModDate = AppSettings.getLong("cloud.consumables-mod-date", 0);
        this.devicesModDate = AppSettings.getLong("cloud.devices-mod-date", 0);
        this.externalStoragesModDate = AppSettings.getLong("cloud.external-storages-mod-date", 0);

        // start starts the thread; NORM_PRIORITY - 1 is 4.
        this.thread = new Thread(this, "cloud-refresh-media");
        this.thread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /** Runs a refresh cycle now instead of waiting for the next one. */
    public void refreshNow()
    {
        wakeUp();
    }

    /**
     * notify wakes at most one thread waiting on wakeLock, and only waitInterval waits on it. A
     * notify sent while the refresh thread is busy is not kept, so the next wait still lasts its
     * full duration.
     */
    private void wakeUp()
    {
        synchronized (wakeLock) {
            wakeLock.notify();
        }
    }

    /**
     * Runs at the start of every pass, before the poll. It clears the per-pass flags and sets each
     * pending date to its committed one, so if the poll fails or omits mod_dates no part looks
     * changed in delta mode.
     */
    private void resetState()
    {
        int sourcesCount = sources.length;
        for (int i = 0; i < sourcesCount; i++) {
            sources[i].reset();
        }

        this.userRefreshed = false;
        this.userChanged = false;
        this.plansRefreshed = false;
        this.plansChanged = false;
        this.devicesRefreshed = false;
        this.consumablesChanged = false;
        this.consumablesRefreshed = false;
        this.devicesChanged = false;
        this.externalStoragesRefreshed = false;
        this.externalStoragesChanged = false;

        this.pendingUserModDate = userModDate;
        this.pendingPlansModDate = plansModDate;
        this.pendingConsumablesModDate = consumablesModDate;
        this.pendingDevicesModDate = devicesModDate;
        this.pendingExternalStoragesModDate = externalStoragesModDate;
    }

    /**
     * Called after each request and reconcile, so terminate stops a sync at the next such point.
     */
    private void checkAborted() throws AbortedException
    {
        if (this.terminated) {
            throw new AbortedException();
        }
    }

    /**
     * Removes every library entity whose DEVICE_ID equals this device id, first through a type-1
     * query and then through a type-0 query; entities of other devices are left alone. initialSync
     * calls it only when no matching recovery record exists.
     */
    private void deleteAllMedia()
    {
        Logger.info("RP-Application", "[M.r]  deleteAll()");

        MediaPropertyPredicate devPredicate = new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0);
        MediaLibrary lib = MediaLibrary.getInstance();

        MediaQuery groupQuery = new MediaQuery(1);
        groupQuery.addPredicate(devPredicate);
        lib.deleteByQuery(groupQuery);

        MediaQuery itemQuery = new MediaQuery(0);
        itemQuery.addPredicate(devPredicate);
        lib.deleteByQuery(itemQuery);
    }

    /**
     * Incremental sync: records a DELTA recovery record, fetches every source that needs a refresh
     * (a source whose since date is 0 is fetched in full), applies the pages in the order 2, 0, 1,
     * 3, commits those sources and removes the record. All fetching finishes before anything is
     * applied, so a fetch error leaves the library untouched.
     */
    private void deltaRefresh() throws InconsistentLibraryStateException, AbortedException, IOException, JSONException
    {

        RefreshType type = RefreshType.DELTA;

        // A DELTA record never satisfies RecoveryState.matches, so if this refresh is cut off and
        // the record is still present at a later initialSync, that sync deletes the device's media
        // first.
        recordRecoveryState(type, sources[0].getLatestDate(), sources[1].getLatestDate(),
                sources[2].getLatestDate(), sources[3].getLatestDate());
        int sourcesCount =  sources.length;
        try {
            SourcePage[] pages = new SourcePage[sourcesCount];
            ChangeCollector collector = new ChangeCollector();
            for (int i = 0; i < sourcesCount; i++) {
                if (sources[i].needsRefresh()) {
                    pages[i] = fetchChanges(sources[i].getSinceDate() == 0, i);
                    collector.addChanges(pages[i].getChanges(), i);
                }
            }
            // as on a full sync, an item shared with me is joined to its sender, who is stored
            // ahead of it (the shared_to_me source lists the senders)
            collector.build();
            // Index 2 is shared_to_me, so this order follows the rule above; entries of pages stay
            // null for sources that needed no refresh and are skipped.
            for (int i : new int[] { 2, 0, 1, 3 }) {
                if (pages[i] != null) {
                    // applyBatch may throw InconsistentLibraryStateException from its count check;
                    // run then resets the since date so the next pass does an initial sync.
                    applyBatch(pages[i], sources[i].getCount());
                }
            }
            // Commit happens only after every page was applied, so an exception above leaves all
            // sources uncommitted.
            for (int i = 0; i < sourcesCount; i++) {
                if (sources[i].needsRefresh()) {
                    sources[i].commit();
                }
            }
            endRefresh();
        }
        catch (SinceDateTooOldException exc) {
            Logger.logException("RP-Application", "[M.r]  SINCE DATE TOO OLD:", exc);
            endRefresh();
            try {
                fullRefresh();
            }
            catch (IOException | JSONException | AbortedException exc2) {
                throw exc2;
            }
            catch (SinceDateTooOldException exc2) {
                // ignored
            }
        }

    }

    /**
     * Once the record is gone, the next initialSync always deletes the device's media before
     * fetching.
     */
    private void endRefresh()
    {
        Logger.info("RP-Application", "[M.r]  endRefresh()");
        AppSettings.remove("cloud.rr-state.media");
    }

    /**
     * Fetches all four sources in full into one collector, reconciles them in a single
     * applyReconcile call and then commits every source. Unlike initialSync it neither deletes
     * media nor writes a recovery record, and a failure in any fetch stops before the library is
     * touched.
     */
    private void fullRefresh() throws AbortedException, IOException, JSONException, SinceDateTooOldException
    {
        Logger.info("RP-Application", "[M.r]  fullRefresh()");
        ChangeCollector collector = new ChangeCollector();

        int sourcesCount =  sources.length;
        for (int i = 0; i < sourcesCount; i++) {
            collectChanges(i, collector);
        }
        applyReconcile(collector);

        for (int i = 0; i < sourcesCount; i++) {
            sources[i].commit();
        }
        Logger.info("RP-Application", "[M.r]  fullRefresh() - done");
    }

    /**
     * Counts this device's entities through the type-1 query; verifyCounts adds this to
     * countPhotos.
     */
    private long countContainers()
    {
        MediaQuery containersQuery = new MediaQuery(1);
        containersQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
        return MediaLibrary.getInstance().countEntities(containersQuery);
    }

    private long countPhotos()
    {
        // The three item counts differ only in the MEDIA_TYPE value compared (1, 2 or 4) under
        // predicate operator 8; each is limited to this device.
        MediaQuery photoQuery = new MediaQuery(0);
        photoQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
        photoQuery.addPredicate(new MediaPropertyPredicate(Integer.valueOf(1), MediaEntity.MEDIA_TYPE, 8));
        return MediaLibrary.getInstance().countEntities(photoQuery);
    }

    private long countVideos()
    {
        MediaQuery videoQuery = new MediaQuery(0);
        videoQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
        videoQuery.addPredicate(new MediaPropertyPredicate(Integer.valueOf(2), MediaEntity.MEDIA_TYPE, 8));
        return MediaLibrary.getInstance().countEntities(videoQuery);
    }

    private long countOtherMedia()
    {
        MediaQuery otherQuery = new MediaQuery(0);
        otherQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
        otherQuery.addPredicate(new MediaPropertyPredicate(Integer.valueOf(4), MediaEntity.MEDIA_TYPE, 8));
        return MediaLibrary.getInstance().countEntities(otherQuery);
    }

    /**
     * First sync after a reset or on a fresh device. Unless a FULL recovery record with the same
     * four latest dates exists, all device media is deleted. A FULL record is then written,
     * my_media (source 0) is paged in and applied batch by batch, and the other three sources are
     * fetched in full and applied as one change set. The record is removed only at the end, so a
     * failed run leaves it for the next attempt to reuse.
     */
    private void initialSync() throws AbortedException, IOException, JSONException, SinceDateTooOldException
    {
        // The dates are read once so the recovery check and the new record use the same values.
        long myMediaDate = this.sources[0].getLatestDate();
        long sharedToMeMediaDate = this.sources[1].getLatestDate();
        long sharedToMeDate = this.sources[2].getLatestDate();
        long sharedByMeDate = this.sources[3].getLatestDate();

        // check for recovery before deleting all media
        RecoveryState recoveryState = (RecoveryState) AppSettings.getObject("cloud.rr-state.media", null);
        // Resume case: a FULL record with the same four dates means an earlier initialSync stopped
        // part way, so the library is kept and the pages are applied over it. Example: a record
        // holding 10, 20, 30, 40 with sources now reporting 10, 20, 30, 40 skips the delete; any
        // differing date, a DELTA record or no record deletes.
        if (recoveryState == null || (recoveryState != null && !recoveryState.matches(myMediaDate, sharedToMeMediaDate, sharedToMeDate, sharedByMeDate))) {
            deleteAllMedia();
        }

        RefreshType type = RefreshType.FULL;
        recordRecoveryState(type, myMediaDate, sharedToMeMediaDate, sharedToMeDate, sharedByMeDate);

        // 300 caps only the first my_media request; fetchSourcePage asks for up to 1000 items per
        // later page.
        int max_return_count = 300;
        fetchSourcePage(0, max_return_count, new ProgressListener() {
            @Override public void onProgress(int step) {}
        });

        ChangeCollector collector = new ChangeCollector();
        // Sources 1 to 3 are collected first because buildMediaChanges reads the participants
        // these pages gathered.
        collectChanges(1, collector);
        collectChanges(2, collector);
        collectChanges(3, collector);

        // builtChanges comes from the local library, not the server: items and groups of this
        // device tied to the collected participants, added under source index 0 before the
        // collector is built.
        ChangeSet builtChanges = buildMediaChanges(collector);
        collector.addChanges(builtChanges, 0);

        ChangeSet changes = collector.build();
        applyChanges(changes, 0);

        markFirstReconcileDone();

        for (int i = 0; i < this.sources.length; i++) {
            sources[i].commit();
        }
        endRefresh();
    }

    /**
     * The notification is posted on every call; its payload is true only on the first call after
     * the setting was cleared (clearAllModDates clears it) and false afterwards.
     */
    private void markFirstReconcileDone()
    {
        boolean first = !AppSettings.getBoolean("First_Cloud_Reconcile_Completed",  false);
        if (first) {
            AppSettings.putBoolean("First_Cloud_Reconcile_Completed", true);
        }
        NotificationCenter.getInstance().post("first.cloud.reconcile.completed", first, device);
    }

    /**
     * Re-fetches user, plans and consumables in that order, each only if its flag is set. A
     * non-200 status throws IOException, which skips the later parts, leaves that part's committed
     * date unchanged and, through run, keeps the since date where it was. The finally block still
     * pushes the storage numbers and posts cloud.user.info.did.change if anything changed, even
     * after a failed request.
     */
    private void persistUserChanges() throws IOException
    {
        boolean changed = false;
        try {
            if (this.userChanged) {
                this.accountClient.refreshUser("/v1");
                int status = this.accountClient.getLastStatusCode();
                if (status == 200) {
                    // Example: the poll reports user 1700 with 1500 stored; after a 200 both the
                    // field and the setting hold 1700, so a later delta poll flags user again only
                    // for a date above 1700.
                    this.userModDate = this.pendingUserModDate;
                    AppSettings.putLong("cloud.user-mod-date", this.userModDate);

                    this.userRefreshed = true;
                    changed = true;

                    Logger.info("RP-Application", "[M.r]  user refreshed");
                }
                else {
                    throw new IOException("status: " + status);
                }
            }

            if(this.plansChanged) {
                this.accountClient.refreshPlans("/v1");
                int status = this.accountClient.getLastStatusCode();
                if (status == 200) {
                    this.plansModDate = this.pendingPlansModDate;
                    AppSettings.putLong("cloud.plans-mod-date", this.plansModDate);

                    this.plansRefreshed = true;
                    changed = true;

                    Logger.info("RP-Application", "[M.r]  plans refreshed");
                }
                else {
                    throw new IOException("status: " + status);
                }
            }

            if(this.consumablesChanged) {
                this.accountClient.refreshConsumables("/v1");
                int status = this.accountClient.getLastStatusCode();
                if (status == 200) {
                    this.consumablesModDate = this.pendingConsumablesModDate;
                    AppSettings.putLong("cloud.consumables-mod-date", this.consumablesModDate);

                    this.consumablesRefreshed = true;
                    changed = true;

                    Logger.info("RP-Application", "[M.r]  consumables refreshed");
                }
                else {
                    throw new IOException("status: " + status);
                }
            }
        }
        finally {
            // Only a difference from the values held in ExternalLinkRequest counts; equal numbers
            // post nothing.
            boolean allocatedChanged = (this.allocatedStorage != ExternalLinkRequest.getAllocatedStorage());
            if (allocatedChanged) {
                ExternalLinkRequest.setAllocatedStorage(this.allocatedStorage);
                changed = true;
            }

            boolean usedChanged = (this.usedStorage != ExternalLinkRequest.getUsedStorage());
            if (usedChanged) {
                ExternalLinkRequest.setUsedStorage(this.usedStorage);
                changed = true;
            }

            if (changed) {
                NotificationCenter.getInstance().post("cloud.user.info.did.change", null, device);
            }

        }
    }

    /**
     * Removing the setting makes a thread constructed afterwards start with a stored date of 0, so
     * any positive server date marks external storages as changed; a running instance keeps its
     * loaded field.
     */
    public static void clearExternalStoragesModDate()
    {
        AppSettings.remove("cloud.external-storages-mod-date");
    }

    /**
     * Does the same for every account part, the recovery record and the first-reconcile flag; the
     * since date stored under the device id and the per-source dates are left in place.
     */
    public static void clearAllModDates()
    {
        AppSettings.remove("cloud.user-mod-date");
        AppSettings.remove("cloud.plans-mod-date");
        AppSettings.remove("cloud.consumables-mod-date");
        AppSettings.remove("cloud.devices-mod-date");
        AppSettings.remove("cloud.external-storages-mod-date");
        AppSettings.remove("cloud.rr-state.media");

        AppSettings.remove("First_Cloud_Reconcile_Completed");
    }

    /**
     * Sets the since date to 0 in memory and in the settings and clears each source's since date,
     * so the next pass polls without a since query and run picks initialSync.
     */
    private void resetSinceDate()
    {
        this.sinceDate = 0;
        AppSettings.putLong(this.deviceId, 0);

        int sourceCount = this.sources.length;
        for (int i = 0; i < sourceCount; i++) {
            sources[i].clearSinceDate();
        }
    }

    /**
     * Called at the end of a pass that found updates and did not throw. Returns early while any
     * source that needed a refresh is incomplete or any changed part was not refreshed. Otherwise
     * the since date becomes the largest of itself, each source's latest date and the pending
     * dates, so it never moves back. Example: since 1000, source dates up to 1200 and pending user
     * 1500 give 1500.
     */
    private void updateSinceDate()
    {
        int sourceCount = this.sources.length;

        // the since date can't move forward while a source or setting
        // that changed has not been completely refreshed

        for (int i = 0; i < sourceCount; i++) {
            if (this.sources[i].needsRefresh() && !this.sources[i].isComplete()) {
                return;
            }
        }

        if (this.userChanged && !this.userRefreshed) {
            return;
        }

        if (this.plansChanged && !this.plansRefreshed) {
            return;
        }

        if (this.consumablesChanged && !this.consumablesRefreshed) {
            return;
        }

        if (this.devicesChanged && !this.devicesRefreshed) {
            return;
        }

        if (this.externalStoragesChanged && !this.externalStoragesRefreshed) {
            return;
        }

        for (int i = 0; i < sourceCount; i++) {
            this.sinceDate = Math.max(this.sinceDate, this.sources[i].getLatestDate());
        }

        this.sinceDate = Math.max(this.sinceDate, this.pendingUserModDate);
        this.sinceDate = Math.max(this.sinceDate, this.pendingPlansModDate);
        this.sinceDate = Math.max(this.sinceDate, this.pendingDevicesModDate);
        this.sinceDate = Math.max(this.sinceDate, this.pendingConsumablesModDate);
        this.sinceDate = Math.max(this.sinceDate, this.pendingDevicesModDate);
        this.sinceDate = Math.max(this.sinceDate, this.pendingExternalStoragesModDate);

        AppSettings.putLong(this.deviceId, this.sinceDate);
        Logger.info("RP-Application", "[M.r]  UPDATED SINCE DATE TO: " + this.sinceDate);
    }

    /**
     * Asks the device to verify the Verizon authorization when the current user has such an
     * identity and its expiry has passed or is unknown. The expiry is the later of the link date
     * and the stored expiration, with fallbacks when either one is missing or not positive.
     */
    private void refreshVerizonToken(){
        User user = this.identityProvider.getCurrentUser();
        User.ExternalIdentity identity = user.findExternalIdentity(User.ExternaIdentityType.Verizon);

        if(identity!=null){
            long localOAuthExpTime = AppSettings.getLong("ext_verizon_token_expiration", 0);

            User.ExternaIdentityType type = User.ExternaIdentityType.Verizon;

            Date now = new Date();
            Date linkDate = identity.getLinkDate();
            // At least one value is missing here. With a link date but no stored expiration,
            // verification runs only once the link date has passed; with no link date, it runs
            // unless the stored expiration lies in the future, and both inner branches lead to the
            // same call.
            if(linkDate == null || localOAuthExpTime <= 0){
                if(linkDate != null) {
                    if (linkDate.getTime() <= now.getTime()){
                        this.device.verifyExternalAuthorization(this.identityProvider.getCurrentUser(), type);
                    }

                    return;
                }

                if(localOAuthExpTime > 0 && localOAuthExpTime <= now.getTime()){
                    this.device.verifyExternalAuthorization(this.identityProvider.getCurrentUser(), type);
                }else if(localOAuthExpTime <= 0) {
                    this.device.verifyExternalAuthorization(this.identityProvider.getCurrentUser(), type);
                }

                return;
            }

            // Example: link date 1000 and stored expiration 2000; at now 1500 the later value 2000
            // is still ahead and nothing happens, while at now 2500 verification runs.
            long expirationTime = (linkDate.getTime() > localOAuthExpTime) ? linkDate.getTime() : localOAuthExpTime;
            if (expirationTime > now.getTime()) {
                return;
            }

            this.device.verifyExternalAuthorization(this.identityProvider.getCurrentUser(), type);
        }
    }

    /**
     * Asks the media info endpoint for the server's modification dates and storage numbers, stores
     * them in the sources and pending fields, and returns whether any part needs a refresh. A
     * failed poll returns false after handling the error, so run skips the sync for this pass. It
     * uses the long-timeout client that terminate cancels.
     */
    private boolean pollServerChanges() throws JSONException
    {
        boolean initialSync = (this.sinceDate == 0);

        // With since date 0 no query is sent; otherwise the query looks like ?since=1500.
        String query = initialSync ? null : "?since=" + this.sinceDate;
        Logger.info("RP-Application", "[M.r]  waitForServerChanges(" + query + ")");

        String json = this.mediaInfoClient.fetchText(HttpClientBase.RequestType.MEDIA_INFO_STATUS, query, this.deviceId);
        Logger.info("RP-Application", "[M.r]  waitForServerChanges() ->" + json);

        // Success needs status 200 or 204 and a non-null body; a 204 without a body takes the
        // error path.
        if ((this.mediaInfoClient.getLastStatusCode() != 200 &&
                this.mediaInfoClient.getLastStatusCode() != 204) || json == null) {

            // On 401 the client state is set to 2 unless the device already has state 2, a
            // sign-out is forced when shouldRetry allows it, and the session is dropped.
            if (this.mediaInfoClient.getLastStatusCode() == 401) {
                Logger.info("RP-Application", "**** waitForServerChanges [M] -> 401");

                if (this.device.getState() != 2) {
                    this.mediaInfoClient.setState(2);
                }

                if (this.mediaInfoClient.shouldRetry(this.mediaInfoClient.getLastStatusCode())) {
                    this.device.forceSignOut(
                                    CloudErrorFactory.create(
                                            600000,
                                            this.mediaInfoClient.getLastStatusCode(),
                                            json
                                    ),
                                    -400,
                                    json
                    );
                }

                this.mediaInfoClient.resetSession();
            } else if (this.mediaInfoClient.getLastError() != null && this.mediaInfoClient.getLastError().getMessage() != null && this.mediaInfoClient.getLastError().getMessage().equals("SocketTimeoutException")) {
                Logger.info("RP-Application", "**** waitForServerChanges [M] -> error: " + this.mediaInfoClient.getLastError());

                this.mediaInfoClient.resetSession();
                this.mediaInfoClient.resetErrors();
            } else if (this.mediaInfoClient.getLastStatusCode() >= 400 && this.mediaInfoClient.getLastStatusCode() < 600) {
                Logger.info("RP-Application", "**** waitForServerChanges [M] -> error: " + this.mediaInfoClient.getLastStatusCode());

                this.mediaInfoClient.resetSession();

                if (this.mediaInfoClient.shouldRetry(this.mediaInfoClient.getLastStatusCode())) {
                    String errorString = "";
                    if (this.mediaInfoClient.getLastError() != null) {
                        errorString = this.mediaInfoClient.getLastError().getMessage();
                    }

                    this.device.forceSignOut(CloudErrorFactory.create(1, this.mediaInfoClient.getLastStatusCode(), "", errorString), this.mediaInfoClient.getLastStatusCode(), json);
                }
            } else {
                Logger.info("RP-Application", "**** waitForServerChanges [M] -> error [else]");

                // Any other failure resets the client only once its failure count reaches 2, so a
                // single failure keeps the session.
                if (this.mediaInfoClient.getFailureCount() >= 2) {
                    Logger.error("RP-Application", "Access to lib set state to unreachable for device : " + this.deviceId);
                    this.mediaInfoClient.resetSession();
                    this.mediaInfoClient.resetErrors();
                }
            }

            return false;
        }

        JSONObject object = new JSONObject(json);
        // A missing key falls back: sources keep their since dates, user, plans and consumables
        // keep their committed dates and so count as unchanged in delta mode, while devices and
        // external storages fall back to 0.
        JSONObject dates = object.optJSONObject("mod_dates");
        if (dates != null) {
            long myMediaDate = dates.optLong("my_media", this.sources[0].getSinceDate());
            // The key shared_to_me goes to source 2 and shared_to_me_media to source 1.
            long shareToMeMediaDate = dates.optLong("shared_to_me", this.sources[2].getSinceDate());
            long sharedToMeMedia = dates.optLong("shared_to_me_media", this.sources[1].getSinceDate());
            long sharedByMeDate = dates.optLong("shared_by_me", this.sources[3].getSinceDate());

            this.sources[0].setServerDate(myMediaDate);
            this.sources[2].setServerDate(shareToMeMediaDate);
            this.sources[1].setServerDate(sharedToMeMedia);
            this.sources[3].setServerDate(sharedByMeDate);
            this.pendingUserModDate = dates.optLong("user", this.userModDate);
            this.pendingPlansModDate = dates.optLong("plans", this.plansModDate);
            this.pendingConsumablesModDate = dates.optLong("consumables", this.consumablesModDate);
            this.pendingDevicesModDate = dates.optLong("devices", 0);
            this.pendingExternalStoragesModDate = dates.optLong("external_storage", 0);
        }

        // Without a storage object the storage fields keep their values from an earlier poll.
        JSONObject storage = object.optJSONObject("storage");
        if (storage != null) {
            this.allocatedStorage = storage.optLong("allocated", 0);
            this.usedStorage = storage.optLong("used", 0);
        }

        // Flags are set before the client is reset; errors and session are cleared here only on
        // the success path.
        boolean result = updateSourceFlags(initialSync);
        this.mediaInfoClient.resetErrors();
        this.mediaInfoClient.resetSession();
        return result;
    }

    /**
     * Takes effect at the next loop pass: a running pass finishes, and later passes skip the sync
     * but still wait between checks, so the thread stays alive.
     */
    public void pause()
    {
        Logger.info("RP-Application", "[M.r]  pause()");
        this.paused = true;
    }

    /**
     * Reloads the device list when the devices date advanced and commits that date; no status is
     * checked here, so only an exception from loadDeviceList prevents the commit.
     */
    protected void refreshDevices() throws JSONException
    {
        if (this.devicesChanged) {
            this.device.loadDeviceList();

            this.devicesModDate = this.pendingDevicesModDate;
            AppSettings.putLong("cloud.devices-mod-date", this.devicesModDate);

            this.devicesRefreshed = true;

            Logger.info("RP-Application", "[M.r]  devices refreshed");
            Logger.info("RP-DevicesManagement", "[M.r]  devices refreshed");
        }
    }

    /**
     * When the external storage date advanced, fetches the storage list for the user's country
     * from the default account host, replaces the manager's storages and commits the date. A null
     * response or any non-200 status throws IOException, leaving both the date and the refreshed
     * flag untouched so the since date stays put.
     */
    protected void refreshExternalStorages() throws IOException, JSONException
    {
        if (this.externalStoragesChanged) {
            String countryCode = this.device.getUser().getCountryCode();
            ExternalStorageFlagRequest request = new ExternalStorageFlagRequest(CloudEnvironment.getDefault().getAccountHost(), "/v1", 8);

            HttpResponse response = request.fetchStorages(countryCode);
            if (response == null) {
                throw new IOException();
            }

            int status = response.getStatusLine().getStatusCode();
            if (status == org.apache.http.HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();
                String json = null;

                try {
                    json = EntityUtils.toString(entity, "UTF-8");
                }
                finally {
                    // consume the rest of the content so the connection can be reused
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        }
                        catch (IOException ioe) {
                            //ignore
                        }
                    }
                }

                // Keyed by type, so when two entries share a type the later one wins; entries that
                // ExternalStorage.fromJson turns into null are skipped, and a missing array yields
                // an empty map that still replaces the storages.
                Map<ExternalStorage.ExternalStorageType, ExternalStorage> updatedStorages = new HashMap<ExternalStorage.ExternalStorageType, ExternalStorage>();

                JSONObject object = new JSONObject(json);
                JSONArray storages = object.optJSONArray("external_storage");
                int count = (storages != null) ? storages.length() : 0;
                for (int i = 0; i < count; i++) {
                    JSONObject obj = storages.getJSONObject(i);
                    ExternalStorage storage = ExternalStorage.fromJson(obj);
                    if (storage != null) {
                        updatedStorages.put(storage.getType(), storage);
                    }
                }
                this.externalManager.replaceStorages(updatedStorages);

                this.externalStoragesModDate = this.pendingExternalStoragesModDate;
                AppSettings.putLong("cloud.external-storages-mod-date", this.externalStoragesModDate);

                this.externalStoragesRefreshed = true;

                Logger.info("RP-Application", "[M.r]  external storages refreshed");
            }
            else {
                // consume the content so the connection can be reused
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    }
                    catch (IOException ioe) {
                        //ignore
                    }
                }
                throw new IOException("status: " + status);
            }
        }
    }

    /**
     * Clears the pause flag and wakes the thread so the next pass starts without waiting out the
     * interval.
     */
    public void resume()
    {
        Logger.info("RP-Application", "[M.r]  resume()");
        this.paused = false;

        wakeUp();
    }

    /**
     * The Thread is created in the constructor and Thread.start accepts one call per Thread, so a
     * second call throws IllegalThreadStateException.
     */
    public void start()
    {
        Logger.info("RP-Application", "[M.r]  start()");
        this.thread.start();
    }

    /**
     * Stops the thread in steps: the flag makes checkAborted throw at its next check and ends the
     * loop, the token passed to reconcile calls is finished under tokenLock, cancelling the
     * request ends a pending long poll, and interrupt plus wakeUp end a wait in waitInterval.
     */
    public void terminate()
    {
        Logger.info("RP-Application", "[M.r]  terminate()");
        this.terminated = true;

        synchronized (this.tokenLock) {
            if(this.operationToken != null){
                this.operationToken.finish();
            }
        }

        this.mediaInfoClient.cancelRequest();

        this.thread.interrupt();
        wakeUp();
    }

    /**
     * Runs on the caller's thread, requests all three account parts without checking status or
     * touching the mod dates, then posts the user info change notification.
     */
    public void invalidateAccountCaches()
    {
        this.accountClient.refreshUser("/v1");
        this.accountClient.refreshPlans("/v1");
        this.accountClient.refreshConsumables("/v1");

        NotificationCenter.getInstance().post("cloud.user.info.did.change", null, this.device);
    }

    @Override
    public void run()
    {
        // Each unpaused pass resets state, checks the Verizon token and polls; if something
        // changed it refreshes the account parts, external storages, devices and media, then
        // updates the since date. Any exception is logged and ends only that pass, and
        // setRefreshing(false) runs in finally on every unpaused pass, even when no refresh began.
        long cycleTime = 5000;
        boolean updates;
        while (!this.terminated) {
            long now = System.currentTimeMillis();

            if (!this.paused) {
                try {
                    //first resets the internal state
                    resetState();

                    this.refreshVerizonToken();
                    //next we ask the api for changes since the since date (if any) and set the sync flags
                    //of the media sources and of the user settings

                    //updates is set to true if a "delta" or "full" synchronization of any of that content is required
                    updates = pollServerChanges();
                    if (updates) {
                        //notify the library is about to update, we notify again with "false" once the refresh is over
                        this.device.setRefreshing(true);

                        //refreshes user, plans and consumables if they changed
                        persistUserChanges();

                        //perform requests to api and updates accordingly
                        refreshExternalStorages();

                        //perform requests to api and updates accordingly
                        refreshDevices();

                        // Since date 0 means initialSync. Its failures are logged and the since
                        // date is reset, so the next pass starts an initial sync again, reusing
                        // the recovery record if the dates still match.
                        if (this.sinceDate == 0) {
                            try {
                                initialSync();
                            }
                            catch (Exception exc) {
                                Logger.logException("RP-Application", "[M.r]  INCREMENTAL REFRESH FAILED: ", exc);
                                resetSinceDate();
                            }
                        }
                        else {
                            try {
                                // An inconsistent library resets the since date so the next pass
                                // runs initialSync, and an IOException removes the recovery
                                // record; both are rethrown so updateSinceDate is skipped. Other
                                // exceptions also skip it, with neither step.
                                deltaRefresh();
                            }
                            catch (InconsistentLibraryStateException exc) {
                                Logger.logException("RP-Application", "[M.r]  INCONSISTENT LIBRARY:", exc);
                                resetSinceDate();
                                throw exc;
                            }
                            catch (IOException exc) {
                                //entire library will be in an inconsistent state so we need to reset the recovery state
                                AppSettings.remove("cloud.rr-state.media");
                                throw exc;
                            }
                        }
                        // Reached only when nothing above threw.
                        updateSinceDate();
                    }
                }
                catch (Exception error) {
                    Logger.logException("RP-Application", "[M.r]  EXCEPTION: ", error);
                    error.printStackTrace();
                }
                finally {
                    // stop the syncing state in any case
                    this.device.setRefreshing(false);
                }
            }

            // Example: a pass that took 1200 ms waits the full 5000 ms, not the remaining 3800; a
            // pass of 6000 ms loops again at once.
            long then = System.currentTimeMillis();
            long delta = then - now;

            //waits a full cycle unless the last one took a cycle or longer
            long delay = (delta < cycleTime) ? cycleTime : 0;
            if (delay > 0 && !this.terminated) {
                waitInterval(delay);
            }
        }

        //stop the external storage syncer
        this.externalStorageSyncer.stop();

        Logger.info("RP-Application", "[M.r]  dead");
    }

    /**
     * Returns after the duration, on notify or on interrupt; the InterruptedException is swallowed
     * and run checks terminated itself.
     */
    private void waitInterval(long duration)
    {
        synchronized(wakeLock) {
            try {
                wakeLock.wait(duration);
            }
            catch (InterruptedException ignore) {}
        }
    }

    /**
     * With clear true (initial sync) each source is set to full refresh and every part with a
     * positive pending date counts as changed; otherwise a part changes only when its pending date
     * is newer than the committed one. Example: pending user 1700 against stored 1500 sets
     * userChanged, 1500 against 1500 does not. Returns true if any part changed or any source
     * needs a refresh.
     */
    private boolean updateSourceFlags(boolean clear)
    {
        int sourcesCount = this.sources.length;

        for (int i = 0; i < sourcesCount; i++) {
            this.sources[i].setFullRefresh(clear);
        }

        if (clear) {
            this.userChanged = this.pendingUserModDate > 0;
            this.plansChanged = this.pendingPlansModDate > 0;
            this.consumablesChanged = this.pendingConsumablesModDate > 0;
            this.devicesChanged = this.pendingDevicesModDate > 0;
            this.externalStoragesChanged = this.pendingExternalStoragesModDate > 0;
        }
        else {
            this.userChanged = this.pendingUserModDate > this.userModDate;
            this.plansChanged = this.pendingPlansModDate > this.plansModDate;
            this.consumablesChanged = this.pendingConsumablesModDate > this.consumablesModDate;
            this.devicesChanged = this.pendingDevicesModDate > this.devicesModDate;
            this.externalStoragesChanged = this.pendingExternalStoragesModDate > this.externalStoragesModDate;
        }

        boolean updated = userChanged | plansChanged | consumablesChanged | devicesChanged | externalStoragesChanged;
        for (int i = 0; i < sourcesCount; i++) {
            updated |= sources[i].needsRefresh();
        }

        return updated;
    }


    /*
        Builds a ChangeSet with the local items and groups of this device
        whose entities belong to the collected share participants.
    */
    private ChangeSet buildMediaChanges(ChangeCollector collector)
    {
        ChangeSet result = new ChangeSet();

        // The capacity is the participant count and only a starting size; the list gets one
        // persistent id per entity of each participant, duplicates included.
        List<String> changedIds = new ArrayList<String>(collector.changes.participants.size());
        for (ShareParticipant participant : collector.changes.participants) {
            for (MediaEntity entity : participant.getEntities()) {
                changedIds.add(entity.getPersistentId());
            }
        }

        // With no ids no query runs and the change set stays empty.
        if (changedIds.size() > 0) {
            MediaQuery itemQuery = new MediaQuery(0);
            itemQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
            itemQuery.addPredicate(new MediaPropertyPredicate(changedIds, MediaEntity.PERSISTENT_ID, 5));
            result.addAll(MediaLibrary.getInstance().queryAll(itemQuery), true);

            MediaQuery groupQuery = new MediaQuery(1);
            groupQuery.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
            groupQuery.addPredicate(new MediaPropertyPredicate(changedIds, MediaEntity.PERSISTENT_ID, 5));
            result.addAll(MediaLibrary.getInstance().queryAll(groupQuery), true);
        }

        return result;
    }

    /**
     * Stored under cloud.rr-state.media as a Serializable object, replacing any earlier record;
     * endRefresh, the IOException path in run and clearAllModDates remove it.
     */
    private void recordRecoveryState(RefreshType type,
              long myMediaDate, long sharedToMeMediaDate, long sharedToMeDate, long sharedByMeDate)
    {
        Logger.info("RP-Application",  "[M.r]  beginRefresh(" + type
                + ", my_media: " + myMediaDate
                + ", shared_to_me_media: " + sharedToMeMediaDate
                + ", shared_to_me: " + sharedToMeDate
                + ", shared_by_me: " + sharedByMeDate + ")");

        RecoveryState state = new RecoveryState(type, myMediaDate, sharedToMeMediaDate, sharedToMeDate, sharedByMeDate);
        AppSettings.putObject("cloud.rr-state.media", state);
    }

    /**
     * Applies one delta page: share participants are reconciled when either list is non-empty,
     * then entities, items and groups with the operation token. checkAborted runs before the
     * external storage sync and the count check, so a terminated thread stops before either.
     */
    private void applyBatch(SourcePage page, int curCount) throws InconsistentLibraryStateException, AbortedException
    {
        ChangeSet changes = page.getChanges();

        MediaLibrary library = MediaLibrary.getInstance();
        if (!changes.ownedParticipants.isEmpty() || !changes.participants.isEmpty()) {
            Date since = new Date(this.sinceDate);
            int flags = 512;
            library.reconcileShareParticipants(this.deviceId, changes.ownedParticipants, changes.participants, since, flags);
        }

        // The returned int carries flags; verifyCounts reads its bit 0.
        int tie = library.reconcileChangesWithToken(
                this.deviceId,
                changes.entities,
                changes.items,
                changes.itemGroups,
                changes.groups,
                null,
                curCount,
                this.operationToken);

        checkAborted();

        this.externalStorageSyncer.sync(changes.items);
        verifyCounts(page, tie);
    }

    /**
     * A count or start of 0 or less leaves that parameter out, since is sent only for non-full
     * requests, and status differs between full and delta. Example: full false, start -1, count
     * -1, results k, since 1500 gives
     * ?metrics=metrics,basic,phash,faces_info&place_data=true&results=k&since=1500&status=active,deleted.
     */
    private String buildQueryString(boolean full, int start, int count, String results, long since)
    {
        StringBuilder query = new StringBuilder(128);

        if (count > 0) {
            query.append("?count=" + String.valueOf(count));
            query.append("&metrics=metrics,basic,phash,faces_info");
        } else {
            query.append("?metrics=metrics,basic,phash,faces_info");
        }

        if (results != null) {
            query.append("&place_data=true");
            query.append("&results=" + results);
        }

        if (!full) {
            query.append("&since=" + String.valueOf(since));
        }

        if (start > 0) {
            query.append("&start=" + String.valueOf(start));
        }

        //a full refresh asks for active items only, a delta refresh also for deleted ones
        if(full) {
            query.append("&status=active");
        } else {
            query.append("&status=active,deleted");
        }

        return query.toString();
    }

    /**
     * Pages through one source in full mode and applies each page as soon as it is parsed, so only
     * one page is held at a time. The first request asks for up to count items; each later one
     * starts after the items received so far and asks for at most 1000. Any non-200 status ends in
     * IOException, possibly after earlier pages were applied.
     */
    private void fetchSourcePage(int sourceId, int count, ProgressListener listener) throws AbortedException, IOException
    {
        boolean error = false;

        // Sources 0 and 1 are read as HTTP entities, 2 and 3 as text; fetchChanges uses the same
        // split.
        boolean isGroup = (sourceId == 0 || sourceId == 1);
        HttpClientBase.RequestType requestType = this.sources[sourceId].getRequestType();
        String query = buildQueryString(true, 0, Math.min(count, 1000), this.sources[sourceId].getKey(), this.sources[sourceId].getSinceDate());

        String text = null;
        HttpEntity entity = null;
        if (isGroup) {
            entity = this.sources[sourceId].getClient().fetchEntity(requestType, query, this.deviceId);
        }
        else {
            text = this.sources[sourceId].getClient().fetchText(requestType, query, this.deviceId);
        }

        checkAborted();

        int status = this.sources[sourceId].getClient().getLastStatusCode();
        if (status == 200) {
            SourcePage page = this.sources[sourceId].createPage(device, true);
            if (isGroup) {
                page.parseEntity(entity);
            }
            else {
                page.parseText(text);
            }

            applyChanges(page.getChanges(), this.sources[sourceId].getCount());
            listener.onProgress(0);

            // Example: a total of 2500 and a first page of 300 leave 2200; the next requests use
            // start 300 with count 1000, start 1300 with count 1000, then start 2300 with count
            // 200, reaching 2500.
            int totalProgress = page.getTotal();
            int tileProgress = page.getCount();
            int remainingCount = totalProgress - tileProgress;
            int step = 1;

            while (remainingCount > 0 && !error) {
                query = buildQueryString(true, tileProgress, Math.min(remainingCount, 1000), this.sources[sourceId].getKey(), this.sources[sourceId].getSinceDate());
                if (isGroup) {
                    entity = this.sources[sourceId].getClient().fetchEntity(requestType, query, this.deviceId);
                }
                else {
                    text = this.sources[sourceId].getClient().fetchText(requestType, query, this.deviceId);
                }

                checkAborted();

                status = this.sources[sourceId].getClient().getLastStatusCode();
                if (status != 200) {
                    error = true;
                }
                else {
                    page = this.sources[sourceId].createPage(device, true);
                    if (isGroup) {
                        page.parseEntity(entity);
                    }
                    else {
                        page.parseText(text);
                    }

                    applyChanges(page.getChanges(), this.sources[sourceId].getCount());
                    listener.onProgress(step++);

                    // A page reporting no items ends the loop even if the total was not reached,
                    // and the method then returns normally.
                    if (page.getCount() <= 0) {
                        break;
                    }
                    tileProgress += page.getCount();
                    remainingCount = totalProgress - tileProgress;
                }
            }
        }

        if (error || status != 200) {
            throw new IOException("status: " + status);
        }
    }

    /**
     * Same reconcile steps as applyBatch with a different participant flag value, but the
     * reconcile result is ignored and no counts are verified.
     */
    private void applyChanges(ChangeSet changes, int curCount) throws AbortedException
    {
        MediaLibrary library = MediaLibrary.getInstance();
        if (!changes.ownedParticipants.isEmpty() || !changes.participants.isEmpty()) {
            Date since = new Date(this.sinceDate);
            int flags = 1536;
            library.reconcileShareParticipants(this.deviceId, changes.ownedParticipants, changes.participants, since, flags);
        }
        library.reconcileChangesWithToken(this.deviceId, changes.entities, changes.items, changes.itemGroups, changes.groups, null, curCount, this.operationToken);
        checkAborted();

        this.externalStorageSyncer.sync(changes.items);
    }

    /**
     * Builds the collector and reconciles the whole device in one call. Participants are
     * reconciled only when the owned list is non-empty; with no items the device reconcile and the
     * external storage sync are skipped and only a warning is logged.
     */
    private void applyReconcile(ChangeCollector collector) throws AbortedException
    {
        ChangeSet changes = collector.build();
        MediaLibrary library = MediaLibrary.getInstance();

        if (!changes.ownedParticipants.isEmpty()) {
            Date since = new Date(this.sinceDate);
            int flags = 1024;
            library.reconcileShareParticipants(this.deviceId, changes.ownedParticipants, changes.participants, since, flags, null);
        }

        if(changes.items != null && !changes.items.isEmpty()) {
            library.reconcileDeviceWithIdentifier(this.deviceId, changes.items, changes.groups, null, 0, this.operationToken);
            checkAborted();

            this.externalStorageSyncer.sync(changes.items);
        }else {
            Logger.warn("RP-Application", "The reconcileDeviceWithIdentifier WITH empty items IGNORED empty item list");
        }
    }

    /**
     * Throws InconsistentLibraryStateException when the page's counts disagree with the library or
     * the reconcile result has bit 0 set; run answers with resetSinceDate. Photos and containers
     * are summed into one count before the comparison.
     */
    private void verifyCounts(SourcePage page, int flags) throws InconsistentLibraryStateException {
        if (page.hasCounts()) {
            long localCount = countPhotos() + countContainers();
            if (!page.countsMatch(localCount, countOtherMedia(), countVideos())) {
                throw new InconsistentLibraryStateException("counts differ");
            }
        }

        // bit 0 of the reconcile result reports a count mismatch found by the library
        if ((flags & 1) != 0) {
            // For a result of 3, 3 & 1 is 1 and this throws; for 2, 2 & 1 is 0 and the check
            // passes.
            throw new InconsistentLibraryStateException("lib detected count mismatch");
        }
    }

    /**
     * Fetches one source, follows pages until the reported total is reached, parses them all into
     * one SourcePage and returns it without applying anything. Non-full mode adds the since date
     * and also asks for deleted items. A first response other than 200 becomes
     * SinceDateTooOldException when the server points at the since date, otherwise IOException; a
     * later non-200 page throws IOException.
     */
    private SourcePage fetchChanges(boolean full, int sourceId) throws AbortedException, IOException, JSONException, SinceDateTooOldException
    {
        boolean isGroup = (sourceId == 0 || sourceId == 1);
        HttpClientBase.RequestType requestType = this.sources[sourceId].getRequestType();
        // Start and count of -1 leave both parameters out of the first request.
        String query = buildQueryString(full, -1, -1, this.sources[sourceId].getKey(), this.sources[sourceId].getSinceDate());

        String json = null;
        HttpEntity entity = null;
        if (isGroup) {
            entity = this.sources[sourceId].getClient().fetchEntity(requestType, query, this.deviceId);
        }
        else {
            json = this.sources[sourceId].getClient().fetchText(requestType, query, this.deviceId);
        }

        checkAborted();

        int status = this.sources[sourceId].getClient().getLastStatusCode();

        if (status == 200) {
            SourcePage page = this.sources[sourceId].createPage(this.device, full);
            if (isGroup) {
                page.parseEntity(entity);
            }
            else {
                page.parseText(json);
            }

            int totalProgress = page.getTotal();
            int tilesProgress = page.getCount();
            int remainingCount = totalProgress - tilesProgress;

            while (remainingCount > 0) {
                query = buildQueryString(full, tilesProgress, Math.min(remainingCount, 1000), this.sources[sourceId].getKey(), this.sources[sourceId].getSinceDate());
                if (isGroup) {
                    entity = this.sources[sourceId].getClient().fetchEntity(requestType, query, this.deviceId);
                }
                else {
                    json = this.sources[sourceId].getClient().fetchText(requestType, query, this.deviceId);
                }

                checkAborted();

                status = this.sources[sourceId].getClient().getLastStatusCode();
                if (status != 200) {
                    throw new IOException("status: " + status);
                }

                // Later pages are parsed into the same page object, whereas fetchSourcePage
                // creates a fresh page per request.
                if (isGroup) {
                    page.parseEntity(entity);
                }
                else {
                    page.parseText(json);
                }

                if (page.getCount() <= 0) {
                    break;
                }
                tilesProgress += page.getCount();
                remainingCount = totalProgress - tilesProgress;
            }

            return page;
        }

        // Entity sources signal an old since date through the error's message type, text sources
        // through a 400 status whose body names the field since. A text error body that is not
        // JSON makes the JSONObject constructor throw JSONException instead.
        if (isGroup) {
            DeviceException error2 = SourcePage.createError(300000, entity, status);
            if ((error2 != null) && (error2.getMessageType() == 7040003)) {
                throw new SinceDateTooOldException();
            }
        }
        else if (json != null) {
            JSONObject object = new JSONObject(json);
            if ((status == 400) && object.has("field") && object.getString("field").equals("since")) {
                throw new SinceDateTooOldException();
            }
        }

        throw new IOException("status: " + status);
    }

    private void collectChanges(int sourceIndex, ChangeCollector collector) throws AbortedException, IOException, JSONException, SinceDateTooOldException
    {
        // Always fetches in full mode, so the source's since date is not sent.
        SourcePage page = fetchChanges(true, sourceIndex);
        collector.addChanges(page.getChanges(), sourceIndex);
    }

    /**
     * Snapshot of the four source dates taken at the start of a sync, together with its refresh
     * type; kept in the settings between runs.
     */
    private static final class RecoveryState implements Serializable
    {
        private long mMyMediaNewModDate;
        private long mSharedToMeMediaNewModDate;
        private long mSharedToMeNewModDate;
        private long mSharedByMeNewModDate;

        private RefreshType mType;

        public RecoveryState(RefreshType type, long myMediaNewModDate,
              long sharedToMeMediaNewModDate, long sharedToMeNewModDate, long sharedByMeNewModDate)
        {
            mType = type;
            mMyMediaNewModDate = myMediaNewModDate;
            mSharedToMeMediaNewModDate = sharedToMeMediaNewModDate;
            mSharedToMeNewModDate = sharedToMeNewModDate;
            mSharedByMeNewModDate = sharedByMeNewModDate;
        }

        /**
         * True only for a FULL record whose four dates all equal the given ones; a DELTA record or
         * a null type never matches.
         */
        public boolean matches(long myMediaNewModDate,
                long sharedToMeMediaNewModDate, long sharedToMeNewModDate, long sharedByMeNewModDate)
        {
            return  ((mType != null) && (mType == RefreshType.FULL)) &&
                    (mMyMediaNewModDate == myMediaNewModDate) &&
                    (mSharedToMeMediaNewModDate == sharedToMeMediaNewModDate) &&
                    (mSharedToMeNewModDate == sharedToMeNewModDate) &&
                    (mSharedByMeNewModDate == sharedByMeNewModDate);
        }
    }

    private enum RefreshType implements Serializable
    {
        FULL,
        DELTA
    }

    /**
     * fetchSourcePage reports 0 after the first page and 1, 2 and so on after each later page.
     */
    private interface ProgressListener
    {
        public void onProgress(int step);
    }
}
