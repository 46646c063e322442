/*
 * Runs a background loop on its own thread that long-polls the cloud service for notification
 * changes and mirrors them into the local MediaLibrary. Each unpaused pass expires old
 * notifications once a date is known, then waits up to 600000 ms for the server to report a change
 * since the stored modification date. A change triggers a full refresh when that date is 0 and a
 * delta refresh otherwise. A refresh fetches every page, records a recovery state in AppSettings,
 * reconciles the list into the library, and only then saves the new date and sync version. Callers
 * construct it, call start, and may pause, resume or terminate it.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.util.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

final class RefreshNotificationsThread implements Runnable {

    private static enum RefreshType implements Serializable {
        FULL, DELTA
    };

    /**
     * Persisted in AppSettings while a refresh is applied. matchesDate is true only for a FULL
     * refresh whose target date equals the given one, so an interrupted full refresh toward the
     * same date resumes without wiping stored notifications; a DELTA state never matches.
     */
    private static final class RecoveryState implements Serializable {
        private RefreshType mType;
        private long mNewLibModDate;

        public RecoveryState(RefreshType type, long newLibModDate) {
            mType = type;
            mNewLibModDate = newLibModDate;
        }

        public boolean matchesDate(long date) {
            if (mType != null)
                return mType == RefreshType.FULL && mNewLibModDate == date;
            return false;
        }
    }

    private final CloudDevice device;
    private final String libraryKey;
    /**
     * Passed to every reconcile call and finished by terminate.
     */
    private final MediaLibrary.OperationToken operationToken;
    private final CloudRestClient httpClient;
    private final Thread thread;

    /**
     * Both flags are written from other threads and read by the worker loop, hence volatile.
     */
    private volatile boolean stopped;
    private volatile boolean paused;
    private final Object waitLock = new Object();

    /**
     * Server modification date of the last completed refresh, persisted under
     * cloud.lib-mod-date.notifications; 0 means none yet and selects a full refresh.
     */
    private long libModDate;

    /**
     * Date and sequence taken from the last parsed page of the current fetch; -1 outside a
     * refresh.
     */
    private long pendingModDate;
    private int pendingSequence;

    public RefreshNotificationsThread(CloudDevice device, CloudEnvironment environment) {
        super();
        this.device = device;
        this.libraryKey = device.getId();

        operationToken = MediaLibrary.getInstance().createOperationToken();
        this.httpClient = new CloudRestClient(environment.getServiceUrl(), "/v1", device
                .getType());
        // The second value exceeds the 600000 ms the server is asked to hold the poll open.
        this.httpClient.setTimeouts(15000, 600000 + 15000);

        // Reloading the persisted date lets a new instance continue with delta refreshes; with
        // nothing stored it starts at 0 and does a full refresh.
        libModDate = AppSettings.getLong("cloud.lib-mod-date.notifications", 0L);
        pendingModDate = -1;
        pendingSequence = -1;

        // The Runnable owns its thread, and nothing runs until start is called.
        thread = new Thread(this, "cloud-refresh-notifications");
        thread.setPriority(3);
    }

    private void sleepUnlessNotified(long milliseconds) {

        synchronized (waitLock) {
            try {
                // Returns early when resume or terminate notify; an interrupt is swallowed because
                // the loop checks stopped itself.
                waitLock.wait(milliseconds);
            } catch (InterruptedException ex) {
            }
        }
    }

    private boolean pollServerChanges(long date) {

        boolean result = true;
        StringBuilder query;

        // Builds a query such as "?since=5000&hold_connection_for=600000". Only a 200 with a body
        // counts as a change. A 204 returns false quietly; any other result also returns false
        // and, once the client has retried at least twice, rebuilds its connection and resets
        // retries before the next poll.
        query = new StringBuilder();
        query.append("?");
        query.append("since");
        query.append("=").append(date);
        query.append("&hold_connection_for").append("=").append(600000);

        Logger.log("RP-Application", "[N.r]  waitForServerChanges(" + query + ")");

        String response = this.httpClient.execute(HttpClientBase.RequestType.STATUS, query.toString(), libraryKey);

        int responseCode = this.httpClient.getLastStatusCode();

        Logger.log("RP-Application", "[N.r]  waitForServerChanges() -> " + responseCode);

        if (responseCode == 200 && response != null) {
            return true;
        }

        result = false;
        if (responseCode != 204) {

            if (this.httpClient.getRetryCount() >= 2) {
                this.httpClient.recreateConnection(); // Recreate the conn object
                this.httpClient.resetRetries(); // Reset HTTP retry counter and throttle delay for next http
                                                // request
            }
        }

        return result;
    }

    private void expireOldNotifications() {

        long expireInterval = CloudConfig.getInstance().getNotificationConfig().getExpirationInterval();
        Date expirationBoundary = null;

        // A non-positive interval leaves the boundary null; otherwise the boundary is now minus
        // the interval, so 86400000 ms places it one day back.
        if (expireInterval > 0) {
            Date now = new Date();
            expirationBoundary = now;
            expirationBoundary.setTime(expirationBoundary.getTime() - expireInterval);
        }
        Logger.log("RP-Application", "[N.r]  expiring(" + expirationBoundary + ")");

        // Deletes the notifications selected by a predicate on activityDate against that boundary.
        MediaQuery query = new MediaQuery(3);
        query.addPredicate(new MediaPropertyPredicate(expirationBoundary, Notification.activityDate,
                11));
        MediaLibrary.getInstance().deleteByQuery(query);
    }

    private void clearRecoveryState() {

        Logger.log("RP-Application", "[N.r]  endRefresh()");

        // With the recovery state gone, the next full refresh starts by deleting all local
        // notifications.
        AppSettings.remove("cloud.rr-state.notifications");
    }

    private void runFullRefresh() throws AbortedException, IOException, JSONException {

        List<Notification> notifications = null;

        try {

            {
                // Fetches every page from the start (since 0), which also sets pendingModDate and
                // pendingSequence from the final page.
                notifications = fetchNotifications(0);

                RecoveryState state = (RecoveryState) AppSettings
                        .getObject("cloud.rr-state.notifications", null);

                // A stored FULL state for the same target date means an earlier full refresh was
                // cut short, so its rows are kept and reconciled again. No state, a DELTA state or
                // another date all start by deleting every local notification.
                if (state == null || state != null && state.matchesDate(pendingModDate) == false) {
                    // if this is a brand-new refresh, throw away anything we already know
                    deleteAllNotifications();
                }
                // The recovery state is written before reconciling, so an abort during reconcile
                // leaves a record for the next attempt.
                beginRefresh(RefreshType.FULL, pendingModDate);

                // reconcile with local database, working directly on the full list of
                // notifications
                MediaLibrary.getInstance().reconcileChangesForNotifications(notifications, null, 0,
                        operationToken);
            }

            // If terminate ran meanwhile, the AbortedException skips saving the date, so the next
            // run repeats this refresh.
            throwIfAborted();

            // we made it!
            saveLibModDate(pendingModDate);
            updateDeviceVersion(pendingSequence);

            clearRecoveryState();

        } finally {
            // Reset even on failure, so values from an abandoned fetch never reach a later save.
            pendingModDate = -1;
            pendingSequence = -1;
        }
    }

    /**
     * Removes the saved date and recovery state; a running instance keeps its in-memory
     * libModDate, but a new instance starts with a full refresh.
     */
    public static void resetRefreshState() {
        AppSettings.remove("cloud.lib-mod-date.notifications");
        AppSettings.remove("cloud.rr-state.notifications");
    }

    private void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    public void pause() {
        Logger.log("RP-Application", "[N.r]  pause()");
        // Takes effect at the next loop pass; a poll or refresh already running carries on.
        paused = true;
    }

    public void resume() {

        Logger.log("RP-Application", "[N.r]  resume()");

        paused = false;
        // Wakes the worker from its 5000 ms wait so the next pass starts at once.
        notifyWaiters();
    }

    public void start() {

        Logger.log("RP-Application", "[N.r]  start()");

        this.thread.start();
    }

    public void terminate() {

        Logger.log("RP-Application", "[N.r]  terminate()");

        // stopped is set first so the loop and throwIfAborted see it; then the token is finished,
        // the pending request cancelled, and the thread interrupted and woken so a blocked poll or
        // wait returns.
        stopped = true;
        operationToken.finish();
        httpClient.cancelRequest();
        thread.interrupt();
        notifyWaiters();
    }

    @Override
    public void run() {

        long started = 0;
        long sleepFor = 0;

        while (!stopped) {

            started = System.currentTimeMillis();

            if (!paused) {

                // The do-while body runs once; its break lets a failed poll skip the refresh while
                // the finally block still runs.
                do {
                    try {

                        // Expiry runs only after a first refresh has set a date.
                        if (libModDate > 0) {
                            expireOldNotifications();
                        }

                        if (!pollServerChanges(libModDate)) // waits server side
                            break;

                        // true when an actual refresh or delta occurs in
                        // runFullRefresh()/runDeltaRefresh()
                        this.device.setRefreshing(true);

                        if (libModDate == 0) {
                            runFullRefresh();
                        } else {
                            runDeltaRefresh(libModDate);
                        }

                    } catch (Exception ex) {
                        // let this slide, we will just retry
                        ex.printStackTrace();
                    } finally {
                        // Cleared on every pass, including a failed poll or an exception.
                        this.device.setRefreshing(false);
                    }

                    break;

                } while (true);
            }

            // A pass of 5000 ms or more, such as a long poll held open, goes straight to the next
            // pass. A shorter one waits a full 5000 ms: a poll that failed after 1200 ms is
            // followed by a 5000 ms wait. Paused passes also land here, so a paused thread wakes
            // every 5000 ms to check again.
            sleepFor = (5 * 1000);
            if (System.currentTimeMillis() - started >= (5 * 1000)) {
                sleepFor = 0;
            }

            if (sleepFor > 0 && !stopped) {
                sleepUnlessNotified(sleepFor);
            }
        }

        Logger.log("RP-Application", "[N.r]  dead");
    }

    private void runDeltaRefresh(long libModDate) throws AbortedException, IOException,
            JSONException {

        List<Notification> notifications = null;

        try {

            // fetch new notifications, since last refresh, and reconcile adds, updates and deletes
            {
                // Unlike the full refresh, local notifications are never deleted first.
                notifications = fetchNotifications(libModDate);

                beginRefresh(RefreshType.DELTA, pendingModDate);
                MediaLibrary.getInstance().reconcileChangesForNotifications(notifications, null, 0,
                        operationToken);

            }
            throwIfAborted();

            saveLibModDate(pendingModDate);
            updateDeviceVersion(pendingSequence);

            clearRecoveryState();

        } finally {
            pendingModDate = -1;
            pendingSequence = -1;
        }
    }

    private List<Notification> fetchNotifications(long since) throws AbortedException, IOException,
            JSONException {

        // Follows pages until the parser reports no more, asking for each next page by index plus
        // one and token. Any non-200 status throws an IOException that the run loop catches, so
        // the whole refresh is retried on a later pass with nothing saved.
        final String countryCode = this.device.getUser().getCountryCode();
        String pageQuery;
        List<Notification> notifications = new ArrayList<Notification>(200);

        pageQuery = buildNotificationQuery(since);
        String response = this.httpClient.execute(HttpClientBase.RequestType.NOTIFICATIONS, pageQuery, this.libraryKey);

        throwIfAborted();
        if (this.httpClient.getLastStatusCode() != 200)
            throw new IOException("retry later");

        NotificationPageParser pageConverter = new NotificationPageParser(countryCode, this.libraryKey);
        pageConverter.parse(response);
        notifications.addAll(pageConverter.getNotifications());

        // Every page overwrites these, so the final page's values are the ones saved.
        this.pendingModDate = pageConverter.getLibModDate();
        this.pendingSequence = pageConverter.getSequence();

        while (pageConverter.hasMorePages()) {
            String pageToken = pageConverter.getPageToken();
            int pageIndex = pageConverter.getPageIndex() + 1;

            pageQuery = buildPageQuery(pageIndex, pageToken);
            response = this.httpClient.execute(HttpClientBase.RequestType.NOTIFICATIONS, pageQuery, this.libraryKey);

            throwIfAborted();
            if (this.httpClient.getLastStatusCode() != 200)
                throw new IOException("retry later");

            pageConverter = new NotificationPageParser(countryCode, this.libraryKey);
            pageConverter.parse(response);
            notifications.addAll(pageConverter.getNotifications());

            this.pendingModDate = pageConverter.getLibModDate();
            this.pendingSequence = pageConverter.getSequence();
        }
        return notifications;
    }

    private String buildNotificationQuery(long since) {

        StringBuilder query = new StringBuilder(64);

        // A since of 0 gives "?details=true"; 5000 gives "?details=true&since=5000".
        query.append("?details=true");

        // only ask for changes when a previous modification date is known
        if (since > 0) {
            query.append("&since=").append(since);
        }

        return query.toString();
    }

    private void throwIfAborted() throws AbortedException {

        if (stopped) {
            throw new AbortedException();
        }
    }

    private void saveLibModDate(long newDate) {

        this.libModDate = newDate;

        AppSettings.putLong("cloud.lib-mod-date.notifications", libModDate);
    }

    private void deleteAllNotifications() {

        Logger.log("RP-Application", "[N.r]  deleteAll()");

        MediaQuery query = new MediaQuery(3);
        MediaLibrary.getInstance().deleteByQuery(query);
    }

    private void beginRefresh(RefreshType type, long newDate) {

        Logger.log("RP-Application", "[N.r]  beginRefresh(" + type + ", " + newDate + ")");

        AppSettings.putObject("cloud.rr-state.notifications", new RecoveryState(type, newDate));
    }

    private String buildPageQuery(int pageIndex, String pageToken) {
        // Follow-up pages carry only the index and token, not the details or since parameters.
        return new StringBuilder(256).append("?page_index=").append(pageIndex)
                .append("&page_token=").append(pageToken).toString();
    }

    private void updateDeviceVersion(int sequence) {

        // Negative sequences, such as the -1 left when no page was parsed, are ignored, so the
        // user's sync version is never set to -1.
        if (sequence >= 0)
            device.getUser().setSyncVersion(sequence);
    }

}
