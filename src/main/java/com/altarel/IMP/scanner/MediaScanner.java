/*
 * Keeps a media library in step with the device's media store by running scans and queued lookups
 * on one low-priority background thread that takes request messages from a priority queue. Callers
 * post requests under a shared lock, and enqueue interrupts a running lower-priority request and
 * puts it back in the queue so it runs again later. Each scan takes a snapshot of the registered
 * roots in prepareScan, drives the video, photo and music scan steps, and ends in finishScan,
 * which posts a notification with per-type counts. Per-type most-recent dates are kept in memory
 * and persisted, so incremental scans start where the last one stopped. One process-wide instance
 * is reference counted through acquire and release.
 */
package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.FileUtils;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.StorageHelper;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Implements Runnable as the body of its own scanner thread, and is also the system media scanner
 * client whose callback wakes scanSingleFile.
 */
public final class MediaScanner implements Runnable, MediaScannerConnection.MediaScannerConnectionClient {
    private final static String TAG = "RP-MediaScanner";

    /**
     * Shared counter that gives each new ScanRequest its arrival number; compareTo uses it to
     * break ties, so requests of the same type run first-in, first-out.
     */
    private static int messageSequence;
    /**
     * Guards the decisions the request methods make about the queue, together with currentMessage,
     * the root lists, the recording times and the most-recent dates; enqueue relies on its callers
     * holding it.
     */
    private final Object lock = new Object();
    private Context context;
    /**
     * Refreshed by prepareScan at the start of each scan; findRootIgnoringExcluded treats any path
     * that contains it as excluded.
     */
    private String sandboxPath;
    /**
     * Every root registered by callers, kept sorted longest path first so that prefix searches
     * meet the most specific root first.
     */
    private ArrayList<ScanRoot> registeredRoots;
    /**
     * Copy of registeredRoots taken by prepareScan and set to null by finishScan; code that walks
     * it must run between those two calls.
     */
    private ArrayList<ScanRoot> activeRoots;
    private boolean observing;
    private MediaStoreObserver audioObserver;
    private MediaStoreObserver imageObserver;
    private MediaStoreObserver videoObserver;
    private Thread scannerThread;
    /**
     * Set by finishScan after either full-scan variant, whether or not that scan was aborted;
     * while it is false, every flash scan queues a follow-up full scan.
     */
    private boolean firstFullScanDone;
    /**
     * True when the flash-scan counts found no items of any type; it selects the paged full scan
     * and is cleared when a full scan ends without an AbortedException.
     */
    private boolean needsFullScan;
    /**
     * Set when a higher request arrives and read by checkAbort and waitForResume; run resets it
     * after every dispatched message, so an abort never outlives its message.
     */
    private volatile boolean abortRequested;
    /**
     * Nesting depth of suspend calls; only the step from 0 to 1 queues a pause, and only the step
     * from 1 to 0 queues a resume.
     */
    private volatile int suspendCount;
    /**
     * The request the scanner thread is dispatching, or null between messages; enqueue compares
     * the type of each new request against it.
     */
    private ScanRequest currentMessage;
    /**
     * -1 means unset; noteStartRecording and noteStopRecording write these, and getRecordingStatus
     * reads them.
     */
    private long recordingStartTime;
    private long recordingStopTime;
    /**
     * A fresh monitor that run creates for each pause message; waitForResume waits on it and
     * abortCurrentScan notifies it.
     */
    private volatile Object resumeMonitor;
    /**
     * Created for each scanSingleFile call with zero permits; onScanCompleted releases the single
     * permit that the call waits for.
     */
    private Semaphore scanCompletionSemaphore;
    private boolean lastScanFileFound;
    /**
     * Most-recent date-added for each media type, loaded from AppSettings in initScanner (0 if
     * never stored) and used as the starting date of incremental scans.
     */
    private long mostRecentVideoDate;
    private long mostRecentPhotoDate;
    private long mostRecentMusicDate;

    /**
     * Ordered by ScanRequest.compareTo, so take returns the highest request type present, and the
     * oldest one among requests of equal type.
     */
    private PriorityBlockingQueue<ScanRequest> requestQueue;

    /**
     * Number of acquire calls not yet matched by release; the shared instance lives while this
     * count is above zero.
     */
    private static int instanceRefCount;
    private static MediaScanner instance;

    /**
     * Carries a mask of MEDIA_TYPE_* bits; requestIncrementalScan may widen the mask of a queued
     * message instead of adding another message.
     */
    final class IncrementalScanMessage extends ScanRequest {
        int scanType;

        public IncrementalScanMessage(int scanType, Object tag) {
            super(REQUEST_INCR_SCAN, tag);
            this.scanType = scanType;
        }
    }

    final class PathScanMessage extends ScanRequest {

        String path;

        protected PathScanMessage() {
            super(0, null);
        }

    }

    /**
     * requireResult lets handleMediaItemForPath fall back to building an item when neither the
     * library nor the scans produce one.
     */
    final class PathRequestMessage extends ScanRequest {

        public String path;
        public boolean requireResult;
        PathRequestListener listener;

        public PathRequestMessage(String path, boolean requireResult, PathRequestListener listener) {
            super(REQUEST_PATH, null);
            this.path = path;
            this.requireResult = requireResult;
            this.listener = listener;
        }
    }

    /**
     * Lookup of a content URI; the answer reaches the listener on the scanner thread.
     */
    final class UriRequestMessage extends ScanRequest {

        public Uri uri;
        UriRequestListener listener;

        public UriRequestMessage(Uri uri, UriRequestListener listener) {
            super(REQUEST_URI, null);
            this.uri = uri;
            this.listener = listener;
        }
    }

    /**
     * Inputs for handleMediaItemsForScanTypes: scanTypes is a MEDIA_TYPE_* mask, and lastDate is
     * in milliseconds, since that method divides it by 1000.
     */
    final class MediaItemsScanMessage extends ScanRequest {

        public int scanTypes;
        public long lastDate;
        public int count;
        MediaScanner.ScanCallback callback;

        protected MediaItemsScanMessage() {
            super(0, null);
        }
    }

    /**
     * Base request: type sets its priority, sequence records its arrival order, and tag is handed
     * on to the DID_SCAN notification by the scans that take one.
     */
    class ScanRequest implements Comparable<ScanRequest> {
        int type;
        int sequence;
        Object tag;

        public ScanRequest(int type, Object tag) {
            this.type = type;
            this.sequence = MediaScanner.messageSequence++;
            this.tag = tag;
        }

        // higher request types first, then in order of arrival
        @Override
        public int compareTo(ScanRequest other) {
            // PriorityBlockingQueue.take returns the least element under this ordering, so the
            // larger type must compare as smaller: a queued PATH request (6) is taken before an
            // older full scan (0), and two full scans run in sequence order.
            if ( type > other.type ) {
                return -1;
            }
            if ( type < other.type ) {
                return 1;
            }
            if ( sequence < other.sequence ) {
                return -1;
            }
            if ( sequence > other.sequence ) {
                return 1;
            }
            return 0;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final String SCAN_TAG = "scan.tag";

    /**
     * Keys of the user-info maps in the WILL_SCAN and DID_SCAN notifications; SCAN_TYPE holds one
     * of the SCAN_TYPE_* values below, and SCAN_TAG is present only when the request had a tag.
     */
    public static final String SCAN_TYPE = "scan.type";
    public static final int SCAN_TYPE_INCREMENTAL_FULL = 0;
    public static final int SCAN_TYPE_INCREMENTAL = 1;
    public static final int SCAN_TYPE_MEDIA_ITEM = 2;
    public static final int SCAN_TYPE_MEDIA_ITEMS = 3;

    /**
     * Notification names that prepareScan and finishScan post around every scan; DID_SCAN also
     * carries the three END_SCAN_*_COUNT values.
     */
    public static final String WILL_SCAN = "scanner.will.scan";
    public static final String DID_SCAN = "scanner.did.scan";
    public static final String END_SCAN_PHOTO_COUNT = "end.scan.photo.count";
    public static final String END_SCAN_VIDEO_COUNT = "end.scan.video.count";
    public static final String END_SCAN_MUSIC_COUNT = "end.scan.music.count";

    // request message types; a higher value is dispatched first
    static final int REQUEST_QUIT = 9;
    /**
     * INIT outranks every other type, so initScanner runs before any request queued right after
     * construction; QUIT comes next, ahead of all scans and lookups.
     */
    static final int REQUEST_INIT = 10;

    /**
     * The scan types have the lowest values, so any lookup, pause or resume that arrives while a
     * scan runs makes enqueue interrupt that scan.
     */
    static final int REQUEST_INCR_FULL_SCAN = 0;
    static final int REQUEST_FLASH_SCAN = 1;
    static final int REQUEST_INCR_SCAN = 2;
    static final int REQUEST_PATH_SCAN = 3;
    static final int REQUEST_PAUSE = 4;    // priority higher than the scan requests
    static final int REQUEST_RESUME = 5;
    /**
     * Lookups outrank pause and resume: a lookup posted while the scanner is paused wakes the
     * paused thread and is served, and the pause is queued again.
     */
    static final int REQUEST_PATH = 6;
    static final int REQUEST_URI = 7;
    static final int REQUEST_ITEMS = 8;

    // media types handled by the scan steps
    static final int MEDIA_TYPE_VIDEO = 1;
    /**
     * These are distinct bits, so masks can combine them: VIDEO|PHOTO|MUSIC is 1|2|4 = 7.
     */
    static final int MEDIA_TYPE_PHOTO = 2;
    static final int MEDIA_TYPE_MUSIC = 4;

    /**
     * Starts the scanner thread before queuing the init request; take blocks until that request
     * arrives, and INIT outranks anything queued after it.
     */
    public MediaScanner(Context context) {
        this.context = context;
        registeredRoots = new ArrayList<ScanRoot>(2);
        recordingStartTime = -1;
        recordingStopTime = -1;

        requestQueue = new PriorityBlockingQueue<ScanRequest>();

        scannerThread = new Thread(this, "scanner");
        scannerThread.setPriority(Thread.MIN_PRIORITY);
        scannerThread.start();

        requestInit();
    }

    /**
     * Only the first acquire builds the instance, and it passes the application context rather
     * than the caller's context.
     */
    public static synchronized void acquire(Context context) {
        if ( instanceRefCount == 0 ) {
            instance = new MediaScanner(context.getApplicationContext());
        }
        instanceRefCount++;
    }

    /**
     * The count is clamped at zero, so an extra release leaves it at zero; when the count reaches
     * zero the instance is asked to quit and dropped, and any exception from quit is swallowed.
     */
    public static synchronized void release() {
        instanceRefCount--;
        if ( instanceRefCount <= 0 ) {
            instanceRefCount = 0;

            if ( instance != null ) {
                try {
                    instance.quit();
                }
                catch( Exception e ) { }
            }
            instance = null;
        }
    }

    /**
     * Returns null before the first acquire and after the last release.
     */
    public static synchronized MediaScanner getInstance() {
        return instance;
    }

    /////// implement runnable ////////////////////////////////////////////////////////////////////////

    @Override
    public void run()  {
        // Loop of the scanner thread: it takes the highest request, publishes it as
        // currentMessage, dispatches it, then clears the per-message state, and repeats until a
        // quit request has been handled.
        boolean done = false;
        ScanRequest msg;

        while( ! done ) {

            try {
                // take blocks until a request is available; an interrupt just restarts the wait.
                msg = requestQueue.take();
            }
            catch (InterruptedException e) {
                continue;
            }

            // A pause gets its monitor in the same locked step that publishes it as current, so
            // enqueue never sees a current pause without a monitor to notify.
            synchronized (lock) {
                if (msg.type == MediaScanner.REQUEST_PAUSE) {
                    resumeMonitor = new Object();
                }
                currentMessage = msg;
            }

            // Exceptions from a handler are logged and the loop goes on serving the queue.
            try {
                dispatchMessage(msg);
            }
            catch ( Exception e ) {
                logError("run", e);
            }

            // Clearing the abort flag here limits each abort to the message it was raised for.
            synchronized (lock) {
                currentMessage = null;
                resumeMonitor = null;
                abortRequested = false;
            }

            // The thread ends only after the quit request itself has been dispatched.
            done = msg.type == MediaScanner.REQUEST_QUIT;
        }
    }

    /////// implement MediaScannerConnectionClient ////////////////////////////////////////////////////////////////////////


    @Override
    public void onMediaScannerConnected() {
    }

    /**
     * Called by the system media scanner for the one path that scanScanFile hands over; a null URI
     * means the system did not take the file, and releasing the permit wakes the scanner thread
     * waiting in scanSingleFile.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        lastScanFileFound = uri != null;
        scanCompletionSemaphore.release();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    void setMostRecentDate(int scanType, long date) {
        // Updates the in-memory date for the type and persists it under that type's settings key,
        // so initScanner restores it at the next start.
        synchronized (lock) {
            switch (scanType) {
                case MEDIA_TYPE_VIDEO:
                    mostRecentVideoDate = date;
                    logDebug("set most-recent-date-added-video: " + date);
                    break;
                case MEDIA_TYPE_PHOTO:
                    mostRecentPhotoDate = date;
                    logDebug("set most-recent-date-added-photo: " + date);
                    break;
                case MEDIA_TYPE_MUSIC:
                    mostRecentMusicDate = date;
                    logDebug("set most-recent-date-added-music: " + date);
                    break;
                default:
                    logDebug("??: " + scanType);
                    break;
            }

            String mostRecentDateKey = getDateKeyForScanType(scanType);
            AppSettings.putLong(mostRecentDateKey, date);
        }
    }

    /**
     * Maps a MEDIA_TYPE_* value to its settings key; any other value is logged and yields null.
     */
    private String getDateKeyForScanType(int scanType) {
        String mostRecentDateKey = null;

        switch (scanType) {
            case MEDIA_TYPE_VIDEO:
                mostRecentDateKey = "scanner_most_recent_date_added_video";
                break;
            case MEDIA_TYPE_PHOTO:
                mostRecentDateKey = "scanner_most_recent_date_added_photo";
                break;
            case MEDIA_TYPE_MUSIC:
                mostRecentDateKey = "scanner_most_recent_date_added_music";
                break;
            default:
                logDebug("??: " + scanType);
                break;
        }

        return mostRecentDateKey;
    }

    // called from init
    private void initScanner() {
        // Dates that were never stored start at 0, so the first incremental scans begin from the
        // earliest date.
        synchronized(lock) {
            mostRecentVideoDate = AppSettings.getLong(
                    getDateKeyForScanType(MEDIA_TYPE_VIDEO), 0L);
            mostRecentPhotoDate = AppSettings.getLong(
                    getDateKeyForScanType(MEDIA_TYPE_PHOTO), 0L);
            mostRecentMusicDate = AppSettings.getLong(
                    getDateKeyForScanType(MEDIA_TYPE_MUSIC), 0L);

            logDebug("init: most-recent-date-added-video: " + mostRecentVideoDate);
            logDebug("init: most-recent-date-added-photo: " + mostRecentPhotoDate);
            logDebug("init: most-recent-date-added-music: " + mostRecentMusicDate);
        }

        // The media-store observers are registered only after the dates are loaded.
        startObserving();

        logDebug("inited");
    }

    // called from quit
    private void quitScanning() {
        logDebug("quitting");

        // Unregisters the media-store observers; run then ends its loop after this request.
        stopObserving();
    }

    private void startObserving() {
        // Each collection is registered on its own, so a failed registration leaves only that
        // observer null; observing is set to true even then, and stopObserving skips the null
        // observers. The false argument turns off notifications for descendant URIs.
        if ( !observing ) {
            try {
                videoObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
                logDebug("start observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            } catch (Exception e) {
                videoObserver = null;
            }

            try {
                imageObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageObserver);
                logDebug("start observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            } catch (Exception e) {
                imageObserver = null;
            }

            try {
                audioObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, audioObserver);
                logDebug("start observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            } catch (Exception e) {
                audioObserver = null;
            }

            observing = true;
        }
    }

    private void stopObserving() {
        if ( observing ) {
            // The flag is cleared first; each unregister has its own try block and the field is
            // set to null in finally, so one failure does not stop the others from being
            // unregistered.
            observing = false;

            try {
                if ( audioObserver != null ) {
                    context.getContentResolver().unregisterContentObserver(audioObserver);
                    logDebug("stopped observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                }
            } catch (Exception e) {
            } finally {
                audioObserver = null;
            }

            try {
                if ( imageObserver != null ) {
                    context.getContentResolver().unregisterContentObserver(imageObserver);
                    logDebug("stopped observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
            } catch (Exception e) {
            } finally {
                imageObserver = null;
            }

            try {
                if ( videoObserver != null ) {
                    context.getContentResolver().unregisterContentObserver(videoObserver);
                    logDebug("stopped observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                }
            } catch (Exception e) {
            } finally {
                videoObserver = null;
            }
        }
    }

    /**
     * Does nothing: the work of a resume is done in enqueue, where its arrival aborts the running
     * pause.
     */
    private void handleResume() {
    }

    /**
     * Blocks the scanner thread for a pause request until abortRequested is set; abortCurrentScan
     * sets the flag before it notifies, and the loop guards against spurious wakeups. An interrupt
     * also ends the wait.
     */
    private void waitForResume() {
        synchronized (resumeMonitor) {
            try {
                // wait(0) means wait forever
                while (!abortRequested) {
                    resumeMonitor.wait();
                }
            }
            catch (InterruptedException e) {
            }
        }
    }

    // shuts down the scanner thread
    private void quit() {
        // Queues the quit request; the scanner thread stops after it dispatches that request.
        requestQuit();
    }

    /**
     * Called once from the constructor; the message has the highest type, so it is served first.
     */
    private void requestInit() {
        synchronized(lock) {
            logDebug("requestInit()");
            enqueue(new ScanRequest(REQUEST_INIT, null));
        }
    }

    private void requestQuit() {
        synchronized(lock) {
            logDebug("requestQuit()");
            // Dropping the pending requests means none of them runs and their listeners are never
            // called; a running scan, lookup or pause is aborted by enqueue, since QUIT outranks
            // it, and is not queued again.
            requestQueue.clear(); // Dispose of pending messages
            enqueue(new ScanRequest(REQUEST_QUIT, null));
        }
    }

    public void requestIncrementalScan(int type, Object tag) {
        synchronized(lock) {
            // Merges the new request into a queued incremental scan when the tags are the same
            // object, or when the queued tag is null and the new one is not: a queued VIDEO scan
            // with no tag plus a PHOTO request with tag T becomes one message with mask 3 and tag
            // T. Changing these fields does not affect queue order, which uses only type and
            // sequence.
            ScanRequest queuedMessage = findQueuedMessage(REQUEST_INCR_SCAN);

            if (queuedMessage != null && (queuedMessage.tag == tag ||
                    (tag != null && queuedMessage.tag == null))) {

                logDebug("requestIncrementalScan("+type+") [UPGRADE]");
                ((IncrementalScanMessage)queuedMessage).scanType |= type;
                queuedMessage.tag = tag;
            }
            else {
                logDebug("requestIncrementalScan("+type+")");
                enqueue(new IncrementalScanMessage(type, tag));
            }
        }
    }

    public int countItemsForPath(String path, boolean directOnly) {
        int count;

        // Searches registeredRoots rather than a scan snapshot, so it works outside scans and on
        // the caller's thread; a path with no owning root raises IllegalArgumentException.
        ScanRoot root = findRootForPath(path);
        if ( root == null ) {
            throw new IllegalArgumentException("MS: path not owned by anyone: " + path);
        }
        count = root.countItems(path, directOnly);

        return count;
    }

    public void requestFlashScan(Object tag) {
        synchronized(lock) {
            // Only a queued flash scan counts here; a flash scan that is already running does not
            // block a new request.
            if (findQueuedMessage(REQUEST_FLASH_SCAN) != null) {
                return;
            }

            logDebug("requestFlashScan()");
            enqueue(new ScanRequest(REQUEST_FLASH_SCAN, tag));
        }
    }

    public void requestFullScan(Object tag) {
        synchronized(lock) {
            // Only a queued full scan blocks the request, not a full scan that is running.
            if (findQueuedMessage(REQUEST_INCR_FULL_SCAN) != null) {
                return;
            }

            logDebug("requestFullScan()");
            enqueue(new ScanRequest(REQUEST_INCR_FULL_SCAN, tag));
        }
    }

    int getRecordingStatus(MediaItem mi) {
        synchronized (lock) {
            int status;

            long now = System.currentTimeMillis();

            // The status is 1 from the start time until 6000 ms after the stop time, or with no
            // end if there is no stop: with a stop at time s, now = s + 5000 gives 1 and now = s +
            // 6000 gives 0. It is 0 when recording never started.
            status = (recordingStartTime != -1 && now >= recordingStartTime) &&
                    (recordingStopTime == -1 || now < recordingStopTime + 6000) ?
                    1 : 0;

            return status;
        }
    }

    public void requestMediaItemForPath2(String path, boolean requireResult,
                                         PathRequestListener listener) {

        // Canonicalizes the path so that lookups compare against a single form; if that fails, the
        // path is used as given.
        try {
            File file = new File(path);
            path = file.getCanonicalPath();
        } catch (IOException e) {
            logError("requestMediaItemForPath - error", e);
        }

        // A null listener drops the request before it is queued.
        if ( listener == null ) {
            return;
        }

        synchronized(lock) {
            logDebug("requestMediaItemForPath("+ path + ")");
            enqueue(new PathRequestMessage(path, requireResult, listener));
        }
    }

    public void requestMediaItemForUri2(Uri uri, UriRequestListener listener) {

        if ( listener == null ) {
            return;
        }

        synchronized(lock) {
            logDebug("requestMediaItemForUri(" + uri + ")");
            enqueue(new UriRequestMessage(uri, listener));
        }
    }

    public interface PathRequestListener {
        void mediaScannerDidCompleteMediaItemForPathRequest(MediaScanner scanner, String path,
                MediaItem media);
    }

    public interface UriRequestListener {
        void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner scanner, Uri uri,
                MediaItem media);
    }

    public interface ScanCallback {
        void onScanComplete(int requestedScanTypes, long lastDateAdded, int timeout,
                            int receivedScanTypes);
    }

    /**
     * Called after each pass of the system scanner (scanSingleFile, fixDownloadsFolder) that ran
     * with the observers resumed.
     */
    private void pauseObservers() {
        if ( audioObserver != null ) {
            audioObserver.pause();
        }
        if ( imageObserver != null ) {
            imageObserver.pause();
        }
        if ( videoObserver != null ) {
            videoObserver.pause();
        }
    }

    private void resumeObservers() {
        if ( audioObserver != null ) {
            audioObserver.resume();
        }
        if ( imageObserver != null ) {
            imageObserver.resume();
        }
        if ( videoObserver != null ) {
            videoObserver.resume();
        }
    }

    public void registerRoot(String rootPath, File repositoryPath) throws IOException {
        synchronized (lock) {
            // A root whose name equals rootPath is replaced (only the first match), and the list
            // is sorted again so that the new root takes its place by path length.
            for (int i = 0; i < registeredRoots.size(); ++i) {
                ScanRoot root = registeredRoots.get(i);

                if ( root.name.equals(rootPath) ) {
                    registeredRoots.remove(i);
                    break;
                }
            }

            ScanRoot root = new ScanRoot(rootPath, repositoryPath);

            registeredRoots.add(root);

            sortRootsByPathLength();

            logDebug("registered: " + root);
        }
    }

    public void unregisterRoot(String rootPath) {
        synchronized (lock) {

            // Removes only the first root whose name matches; an unknown name leaves the list as
            // it is.
            for (int i = 0; i < registeredRoots.size(); ++i) {
                ScanRoot root = registeredRoots.get(i);

                if ( root.name.equals(rootPath) ) {
                    registeredRoots.remove(i);
                    logDebug("de-registered: " + root);
                    break;
                }
            }

            sortRootsByPathLength();
        }
    }

    private void sortRootsByPathLength() {
        Collections.sort(registeredRoots, new Comparator<ScanRoot>() {
            @Override
            public int compare(ScanRoot lhs, ScanRoot rhs) {
                // Longer paths come first: lengths 12 and 7 give 7 - 12 = -5, so the 12-character
                // root sorts ahead.
                return rhs.path.length() - lhs.path.length();
            }
        });
    }

    /**
     * Returns null for paths that contain the cache, buffer or failed-download folder or the
     * sandbox path, matched anywhere in the path; otherwise it returns the most specific active
     * root. It reads activeRoots, which only prepareScan sets and finishScan clears.
     */
    ScanRoot findRootIgnoringExcluded(String path) {
        ScanRoot root = null;

        AppConfig config = AppConfiguration.getConfig();

        // Exclude everything from the caches directory
        if ( path.contains(config.getCacheFolderPathIgnoringAppSandbox()) ) {
            return root;
        }

        // Exclude everything from buffer directory
        if ( path.contains(config.getBufferFolderPath()) ) {
            return root;
        }

        if ( path.contains(config.getFailedDownloadIndicatorFileDirectoryPath()) ) {
            return root;
        }

        // Reads the field once, so a concurrent prepareScan cannot change it between the null
        // check and the contains call.
        String sandboxPath = this.sandboxPath;
        if (sandboxPath != null && path.contains(sandboxPath)) {
            return root;
        }

        for ( ScanRoot current : activeRoots ) {
            // Appending "/" to both sides matches only whole path components: "/sdcard/DCIM2/a/"
            // does not start with "/sdcard/DCIM/", while the root path itself, "/sdcard/DCIM/",
            // does match.
            if ( (path + "/").startsWith(current.path + "/") ) {
                root = current;
                break;
            }
        }

        return root;
    }

    private ScanRoot findRootForPath(String path) {
        ScanRoot root = null;

        // Because the list is sorted longest first, the first match is the deepest root that owns
        // the path.
        synchronized (lock) {
            for ( ScanRoot current : registeredRoots ) {
                if ( (path + "/").startsWith(current.path + "/") ) {
                    root = current;
                    break;
                }
            }
        }

        return root;
    }

    /**
     * Runs on the caller's thread and passes false, so it always builds a new album for the path's
     * directory instead of using the root's cache.
     */
    public MediaItemGroup getMediaItemGroup(String path) {

        ScanRoot root = findRootForPath(path);
        if ( root == null ) {
            throw new IllegalArgumentException("MS: path not owned by anyone: " + path);
        }

        return getOrCreateMediaItemGroup(path, false, root);
    }


    /**
     * A new start clears any earlier stop, so the status stays 1 until noteStopRecording is
     * called.
     */
    public void noteStartRecording() {
        synchronized (lock) {
            logDebug("noteStartRecording");

            recordingStartTime = System.currentTimeMillis();
            recordingStopTime = -1;
        }
    }

    /**
     * Stamps the stop time; getRecordingStatus keeps reporting 1 for 6000 ms after it.
     */
    public void noteStopRecording() {
        synchronized (lock) {
            logDebug("noteStopRecording");

            recordingStopTime = System.currentTimeMillis();
        }
    }

    /**
     * Interrupts the running message if it can be interrupted: scans and path lookups get the
     * abort flag and abortScan on every registered root, and a pause gets the flag and a wakeup.
     * Any other type (init, quit, resume, URI or item lookups) runs to the end, and the method
     * returns null.
     */
    private ScanRequest abortCurrentScan() {
        ScanRequest abortedMessage = null;

        if ( currentMessage != null ) {
            int type = currentMessage.type;
            if ( type == REQUEST_INCR_FULL_SCAN ||
                    type == REQUEST_FLASH_SCAN ||
                    type == REQUEST_INCR_SCAN ||
                    type == REQUEST_PATH_SCAN ||
                    type == REQUEST_PATH ) {
                abortRequested = true;
                // skip-rest-of-scan call backs
                for (ScanRoot root : registeredRoots) {
                    root.abortScan();
                }
                abortedMessage = currentMessage;
            }
            if ( type == REQUEST_PAUSE) {
                abortRequested = true;
                // Needs resumeMonitor, which run sets in the same locked step that made the pause
                // current.
                synchronized (resumeMonitor) {
                    resumeMonitor.notifyAll();
                }
                abortedMessage = currentMessage;
            }
        }

        return abortedMessage;
    }

    /**
     * When the new request outranks the running one, the running one is aborted and put back in
     * the queue with its old sequence. For example, during a full scan (0) a path lookup (6)
     * arrives: the scan is aborted, then the lookup is taken first and the full scan starts over
     * afterwards. Quit, and a resume that ends a pause, are not put back.
     */
    private void enqueue(ScanRequest message) {
        requestQueue.put(message);

        // Callers hold lock and run changes currentMessage only under it, so this read is the
        // message being dispatched.
        ScanRequest current = currentMessage;
        if (current != null && message.type > current.type) {
            ScanRequest abortedMessage = abortCurrentScan();

            // re-enqueue the interrupted message unless quitting or resuming from a pause
            if ( abortedMessage != null && (message.type != REQUEST_QUIT) &&
                    ((message.type != REQUEST_RESUME) || (currentMessage.type != REQUEST_PAUSE)) ) {
                requestQueue.put(currentMessage);
            }
        }
    }

    /**
     * Reflects only the current process; hasFirstFullScanFlag reads the persisted flag that
     * finishScan sets as well.
     */
    public boolean hasCompletedFirstFullScan() {
        return firstFullScanDone;
    }

    /**
     * Only the REQUEST_INCR_FULL_SCAN type counts, which covers both fullScan and
     * incrementalFullScan; flash and incremental scans do not.
     */
    public boolean isFullScanInProgress() {

        synchronized (lock) {
            return currentMessage != null && currentMessage.type == REQUEST_INCR_FULL_SCAN;
        }
    }

    /**
     * An unknown type is logged and reads 0.
     */
    long getMostRecentDate(int scanType) {

        synchronized (lock) {
            long date = 0;

            switch (scanType) {
                case MEDIA_TYPE_VIDEO:
                    date = mostRecentVideoDate;
                    break;
                case MEDIA_TYPE_PHOTO:
                    date = mostRecentPhotoDate;
                    break;
                case MEDIA_TYPE_MUSIC:
                    date = mostRecentMusicDate;
                    break;
                default:
                    logDebug("??: " + scanType);
                    break;
            }

            return date;
        }
    }

    /**
     * PriorityBlockingQueue iterates in no set order, so with several matches any one of them may
     * be returned; the running message is not in the queue and is never found.
     */
    private ScanRequest findQueuedMessage(int type) {
        Iterator<ScanRequest> iter = requestQueue.iterator();

        while (iter.hasNext()) {
            ScanRequest msg = iter.next();
            if ( msg.type == type ) {
                return msg;
            }
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public void resume() {
        // Throws IllegalStateException when there was no matching suspend; only the call that
        // brings the count back to 0 queues a resume, which aborts a running pause through
        // enqueue.
        ScanRequest resumeRequest = null;

        synchronized (lock) {
            if (suspendCount == 0)  {
                throw new IllegalStateException();
            }
            suspendCount--;
            if (suspendCount == 0)  {
                logDebug("resuming");
                resumeRequest = new ScanRequest(REQUEST_RESUME, null);
                enqueue(resumeRequest);

                // discard pending pause requests so the scanner does not pause again
                Iterator<ScanRequest> iter = requestQueue.iterator();
                while (iter.hasNext()) {
                    ScanRequest msg = iter.next();
                    if (msg.type == REQUEST_PAUSE) {
                        iter.remove();
                    }
                }
            }
        }
    }

    public void suspend() {
        // Only the first nested suspend queues a pause; because PAUSE outranks the scan types,
        // enqueue aborts a running scan and puts it back to run after the resume.
        synchronized (lock) {
            ++suspendCount;
            if ( suspendCount == 1 ) {
                logDebug("suspending");
                enqueue(new ScanRequest(REQUEST_PAUSE, null));
                // Thread.yield is only a scheduling hint and does not wait for the pause to take
                // effect.
                Thread.yield();
            }
        }
    }

    public String toSandboxUrl(String path) {
        return "sbx:/" + path;
    }

    // dispatch table
    private void dispatchMessage(ScanRequest msg) {
        // Maps each request type to its handler; the casts rely on each type being built by the
        // matching message class.
        switch (msg.type) {
            case REQUEST_ITEMS:
                MediaItemsScanMessage imsg = (MediaItemsScanMessage)msg;
                handleMediaItemsForScanTypes(imsg.scanTypes, imsg.lastDate, imsg.count,
                        imsg.callback);
                break;
            case REQUEST_PATH:
                PathRequestMessage pmsg = (PathRequestMessage)msg;
                handleMediaItemForPath(pmsg.path, pmsg.requireResult, pmsg.listener);
                break;
            case REQUEST_URI:
                UriRequestMessage umsg = (UriRequestMessage)msg;
                handleMediaItemForUri(umsg.uri, umsg.listener);
                break;
            case REQUEST_RESUME:
                handleResume();
                break;
            case REQUEST_PAUSE:
                waitForResume();
                break;
            case REQUEST_PATH_SCAN:
                PathScanMessage spmsg = (PathScanMessage)msg;
                fileScan(spmsg.path, msg.tag);
                break;
            case REQUEST_INCR_SCAN:
                IncrementalScanMessage ismsg = (IncrementalScanMessage)msg;
                incrementalScan(ismsg.scanType, true, msg.tag);
                break;
            case REQUEST_FLASH_SCAN:
                // Counts the items already in the library for the registered roots; needsFullScan
                // is true only when all three counts are zero.
                int videos = countItemsOfType(0xff00);
                int photos = countItemsOfType(MediaItemFactory.TYPE_PHOTO);
                int tracks = countItemsOfType(MediaItemFactory.TYPE_AUDIO);
                needsFullScan =  (tracks == 0) && (photos == 0) && (videos == 0);

                // Any type with no items leads to a bounded flash scan; when all three types
                // already have items, a date-based incremental scan of all three runs instead.
                if ( videos == 0 || photos == 0 || tracks == 0 ) {
                    flashScan(msg.tag, videos, photos, tracks);
                }
                else {
                    incrementalScan(MEDIA_TYPE_VIDEO|
                            MEDIA_TYPE_PHOTO|MEDIA_TYPE_MUSIC, true, msg.tag);
                }
                // The first full scan of this start follows the quick one: it lands the rest and
                // drops the items of removed files (paged when the library was empty).
                if ( !firstFullScanDone ) {
                    // The queued full scan has the lowest type, so it waits behind every other
                    // pending request.
                    requestFullScan(null);
                }
                break;
            case REQUEST_INCR_FULL_SCAN:
                // After a flash scan found an empty library, the paged variant stores its results
                // page by page.
                if ( needsFullScan ) {
                    incrementalFullScan(msg.tag);
                }
                else {
                    fullScan(msg.tag);
                }
                break;
            case REQUEST_QUIT:
                quitScanning();
                break;
            case REQUEST_INIT:
                initScanner();
                break;
            default:
                logDebug("?? msg.what == " + msg.type);
                break;
        }
    }

    /**
     * Sums, over all registered roots, the count of non-hidden library items that match the root's
     * name on PATH and the given value on MEDIA_TYPE; the lock is held across the library queries
     * so the root list cannot change during the loop.
     */
    private int countItemsOfType(int type) {
        int count = 0;
        MediaLibrary ml = MediaLibrary.getInstance();

        synchronized(lock) {
            for ( ScanRoot root : registeredRoots ) {
                MediaQuery query = new MediaQuery(0);
                query.addPredicate(new MediaPropertyPredicate(root.name, MediaEntity.PATH,
                        0));
                query.addPredicate(new MediaPropertyPredicate(type, MediaItem.MEDIA_TYPE,
                        8));
                query.setIncludeHidden(false);
                count += ml.countEntities(query);
            }
        }

        return count;
    }

    /**
     * Answers the listener once on every path that returns normally: first from the library, then
     * after a direct scan and a system-scanner pass, then, if requireResult is set, with an item
     * built for the path, and otherwise with null.
     */
    private void handleMediaItemForPath(String path, boolean requireResult,
            PathRequestListener listener) {

        MediaItem mi = null;
        MediaQuery query = MediaQuery.forUrl(URL.fromFilePath(path));

        // Hidden items count as found here.
        query.setIncludeHidden(true);
        mi = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();
        if (mi != null) {
            listener.mediaScannerDidCompleteMediaItemForPathRequest(this, path, mi);
            return;
        }

        // Not in the library yet: scan the file directly and through the system media scanner
        fileScan(path, null);
        // scanSingleFile blocks until the system scanner answers; only when it reports a URI is
        // the file scanned again and looked up again.
        boolean scanned = scanSingleFile(path);
        if ( scanned && fileScan(path, null) ) {
            mi = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();
            if (mi != null) {
                listener.mediaScannerDidCompleteMediaItemForPathRequest(this, path, mi);
                return;
            }
        }

        // Create a new one?
        if (requireResult) {
            // resolveMediaItem returns null when no registered root owns the path, and the
            // listener then gets null.
            mi = resolveMediaItem(path);
            if (mi != null) {
                listener.mediaScannerDidCompleteMediaItemForPathRequest(this, path, mi);
                return;
            }
        }

        listener.mediaScannerDidCompleteMediaItemForPathRequest(this, path, null);
    }

    /**
     * Resolves the URI to a file path through the first row of a content-resolver query, then
     * looks the path up in the library, scanning it once if it is missing; a failed query, an
     * empty cursor or a missing path gives the listener null.
     */
    private void handleMediaItemForUri(Uri uri, UriRequestListener listener) {
        Cursor cursor = null;
        String path;

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if ( cursor != null && cursor.moveToFirst() ) {
                // Reads the "_data" column of the first row as the file path.
                path = cursor.getString(cursor.getColumnIndex("_data"));
            }
            else {
                path = null;
            }
        }
        catch ( Exception e ) {
            logError("requestMediaItemForUri - error", e);
            path = null;
        }
        finally {
            // The cursor is closed in finally, so it is released even when reading the column
            // throws.
            if ( cursor != null ) {
                cursor.close();
            }
        }

        if ( path == null ) {
            listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
            return;
        }

        // From here on the request follows the same lookup-then-fileScan sequence as a path
        // lookup, without the system scanner and without building an item.
        MediaQuery query = MediaQuery.forUrl(URL.fromFilePath(path));
        MediaItem mi = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();
        if ( mi != null ) {
            listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, mi);
            return;
        }

        if ( fileScan(path, null) ) {
            mi = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();
            if ( mi != null ) {
                listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, mi);
                return;
            }
        }

        listener.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
    }

    /**
     * Last resort for path lookups: builds an item through MediaItemFactory only when a registered
     * root owns the path.
     */
    private MediaItem resolveMediaItem(String path) {

        ScanRoot root = findRootForPath(path);
        boolean hasDirectoryOwner = root != null;
        logInfo("Can't resolve path to MI: " + path + " hasDirectoryOwner: " + hasDirectoryOwner);

        MediaItem item = null;
        if (hasDirectoryOwner) {
            item = MediaItemFactory.createMediaItem(path, root);
        }

        return item;
    }

    /**
     * Hands a single file to the system media scanner and blocks the calling thread until
     * onScanCompleted releases the semaphore; it returns whether the system reported a URI for the
     * file. The observers stay resumed during the wait and are paused again in finally.
     */
    boolean scanSingleFile(String path) {

        resumeObservers();

        try {
            // wait for the system media scanner to finish with the file
            scanCompletionSemaphore = new Semaphore(0);

            String[] paths = {path};
            MediaScannerConnection.scanFile(context, paths, null, this);

            try {
                scanCompletionSemaphore.acquire();
            } catch (InterruptedException error) {
            }

            scanCompletionSemaphore = null;
        } finally {
            pauseObservers();
        }

        return lastScanFileFound;
    }

    private boolean fileScan(String path, Object tag) {
        logDebug("fileScan(" + path + ") [BEGIN]");

        VideoScanStep videoStep;
        PhotoScanStep photoStep;
        MusicScanStep musicStep;

        int videos = 0;
        int photos = 0;
        int tracks = 0;

        // Begins a single-item scan: it posts WILL_SCAN and takes the root snapshot that the scan
        // steps use.
        prepareScan(SCAN_TYPE_MEDIA_ITEM);

        try {
            photoStep = new PhotoScanStep(this);
            // The steps are tried photo, then video, then music, and each runs only if the earlier
            // ones did not claim the file, so at most one count becomes 1.
            photos = photoStep.scanPath(path) ? 1 : 0;
            if ( photos == 0 ) {
                videoStep = new VideoScanStep(this);
                videos = videoStep.scanPath(path) ? 1 : 0;
            }
            if ( photos == 0 && videos == 0 ) {
                musicStep = new MusicScanStep(this);
                tracks = musicStep.scanPath(path) ? 1 : 0;
            }

            // The roots are told that an incremental scan completed only when a step recorded the
            // file.
            if ( tracks > 0 || photos > 0 || videos > 0 ) {
                logDebug("fileScan [REC] (v:" + videos + "|p:" + photos + "|m:" + tracks + ")");

                for ( ScanRoot root : activeRoots ) {
                    root.incrementalScanCompleted();
                }
            }
        }
        catch ( Exception e ) {
            logError("fileScan - error", e);
        }

        // finishScan runs even after an exception, so every prepareScan is matched and DID_SCAN is
        // always posted.
        finishScan(SCAN_TYPE_MEDIA_ITEM, photos, videos, tracks, false, tag);

        logDebug("fileScan [END]");

        // Returns true when one of the steps claimed the file; callers use this to decide whether
        // to look the file up again.
        return videos + photos + tracks > 0;
    }

    /**
     * Full scan for an empty library: each type is scanned in pages of 900 records with no overall
     * limit, starting from date 0. After each page the listener commits the page to the roots and
     * advances the stored date, so a scan that is aborted partway keeps the pages already done.
     */
    private void incrementalFullScan(Object tag) {
        int photoCount, videoCount, musicCount;
        ScanStep videoStep, photoStep, musicStep;
        boolean canceled;

        logDebug("incrementalFullScan [BEGIN]");

        photoCount = videoCount = musicCount = 0;

        prepareScan(SCAN_TYPE_INCREMENTAL_FULL);
        for ( ScanRoot root : activeRoots ) {
            root.beginFullScan();
        }
        // Runs the one-time system scan of the downloads folders before the steps read the media
        // store.
        fixDownloadsFolder();

        videoStep = new VideoScanStep(this);
        photoStep = new PhotoScanStep(this);
        musicStep = new MusicScanStep(this);

        ScanStep.ScanStepListener scanListener = new ScanStep.ScanStepListener() {
            // Called after each page: it ends each root's scan and begins a new one, so the items
            // of that page are committed before the next page starts.
            @Override
            public void onRecordsScanned(ScanStep step, int count) throws AbortedException {
                int videoCount = 0;
                int photoCount = 0;
                int musicCount = 0;

                int scanType = step.getMediaType();
                if (scanType == MEDIA_TYPE_VIDEO) {
                    videoCount = count;
                } else if (scanType == MEDIA_TYPE_PHOTO) {
                    photoCount = count;
                } else if (scanType == MEDIA_TYPE_MUSIC) {
                    musicCount = count;
                }

                logDebug("incrementalFullScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

                for (ScanRoot root : activeRoots) {
                    root.incrementalScanCompleted();
                    root.endScan();
                    root.beginScan();
                }

                // Math.max keeps the stored date from going backwards when a page carries older
                // records than an earlier page: a stored 500 and a page maximum of 420 leave 500.
                if (count > 0) {
                    synchronized (lock) {
                        long mostRecentDate = getMostRecentDate(scanType);
                        setMostRecentDate(scanType, Math.max(step.getMostRecentDateAdded(), mostRecentDate));
                    }
                }
            }
        };

        try {
            // The shadowed counts in the listener cover one page only; these totals are what the
            // steps return over all pages.
            videoCount = videoStep.scanInPages(900,
                    Integer.MAX_VALUE, 0L, scanListener);

            photoCount = photoStep.scanInPages(900,
                    Integer.MAX_VALUE, 0L, scanListener);

            musicCount = musicStep.scanInPages(900,
                    Integer.MAX_VALUE, 0L, scanListener);

            // the last page's end reconciles the device with every page's items
            for ( ScanRoot root : activeRoots ) {
                root.fullScanCompleted();
            }

            canceled = false;
        }
        catch ( Exception e ) {
            logError("incrementalFullScan - error", e);
            // needsFullScan stays set only when the scan was aborted, so the paged scan runs again
            // when the re-queued message is served; any other error clears it below.
            canceled = e instanceof AbortedException;
        }

        if ( ! canceled ) {
            needsFullScan = false;
        }

        if ( canceled ) {
            logDebug("incrementalFullScan [CANCELED]");
        }
        else {
            logDebug("incrementalFullScan [SUM] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");
        }

        // Uses the full-scan type even when canceled, so finishScan still marks the first full
        // scan as done.
        finishScan(SCAN_TYPE_INCREMENTAL_FULL, photoCount, videoCount, musicCount, false, tag);

        logDebug("incrementalFullScan [END]");
    }

    /**
     * Full scan when the library is not empty: it scans all three types with no limit from date 0
     * in one pass, reconciles each root through fullScanCompleted, and only then stores new
     * most-recent dates.
     */
    private void fullScan(Object tag) {
        int photoCount, videoCount, musicCount;
        ScanStep videoStep, photoStep, musicStep;
        boolean canceled;

        logDebug("fullScan [BEGIN]");

        photoCount = videoCount = musicCount = 0;

        prepareScan(SCAN_TYPE_INCREMENTAL_FULL);
        for ( ScanRoot root : activeRoots ) {
            root.beginFullScan();
        }
        fixDownloadsFolder();

        videoStep = new VideoScanStep(this);
        photoStep = new PhotoScanStep(this);
        musicStep = new MusicScanStep(this);

        try {
            videoCount = videoStep.scan(Integer.MAX_VALUE, 0L, false);

            photoCount = photoStep.scan(Integer.MAX_VALUE, 0L, false);

            musicCount = musicStep.scan(Integer.MAX_VALUE, 0L, false);

            logDebug("fullScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            for ( ScanRoot root : activeRoots ) {
                root.fullScanCompleted();
            }

            // The event counts are reported only after a scan that completed.
            EventTracker.getInstance().trackLocalMediaCounts(videoCount, photoCount);

            canceled = false;
        }
        catch ( Exception e ) {
            logError("fullScan - error", e);
            canceled = e instanceof AbortedException;
            // Counts are zeroed on any error so that no date is stored from a partial scan.
            videoCount = photoCount = musicCount = 0;
        }

        if ( ! canceled ) {
            needsFullScan = false;
        }

        // A date is stored only for types that found records, so an empty result never overwrites
        // the date with a step's default.
        if ( videoCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_VIDEO, videoStep.getMostRecentDateAdded());
        }
        if ( photoCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_PHOTO, photoStep.getMostRecentDateAdded());
        }
        if ( musicCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_MUSIC, musicStep.getMostRecentDateAdded());
        }

        finishScan(SCAN_TYPE_INCREMENTAL_FULL, photoCount, videoCount, musicCount, false, tag);

        logDebug("fullScan [END]");
    }

    /**
     * Quick first pass for types the library lacks: a type that already has enough items gets a
     * limit of 0, and photo slots left unused are passed on to videos.
     */
    private void flashScan(Object tag, int foundVideos, int foundPhotos, int foundTracks) {
        int photoCount, videoCount, musicCount;
        ScanStep videoStep, photoStep, musicStep;

        // Example: with 0 photos, 10 videos and 30 tracks found, the limits are 200, 75 and 0; if
        // the photo step returns 120, the video limit becomes 75 + (200 - 120) = 155.
        int photoLimit = foundPhotos >= 200 ? 0 : 200;
        int videoLimit = foundVideos >= 75 ? 0 : 75;
        int musicLimit = foundTracks >= 25 ? 0 : 25;

        logDebug("flashScan [BEGIN]");

        photoCount = videoCount = musicCount = 0;

        prepareScan(SCAN_TYPE_INCREMENTAL);

        videoStep = new VideoScanStep(this);
        photoStep = new PhotoScanStep(this);
        musicStep = new MusicScanStep(this);

        try {
            photoCount = photoStep.scan(photoLimit, 0L, true);

            // unused photo slots go to videos
            videoCount = videoStep.scan(videoLimit + (photoLimit - photoCount), 0L, true);

            // Music gets false as the third argument, where photos and videos get true.
            musicCount = musicStep.scan(musicLimit, 0L, false);

            logDebug("flashScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            // The roots record a flash scan only when all three steps finished without an
            // exception.
            for ( ScanRoot root : activeRoots ) {
                root.flashScanCompleted();
            }
        }
        catch ( Exception e ) {
            logError("flashScan - error", e);
            videoCount = photoCount = musicCount = 0;
        }

        if ( videoCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_VIDEO, videoStep.getMostRecentDateAdded());
        }
        if ( photoCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_PHOTO, photoStep.getMostRecentDateAdded());
        }
        if ( musicCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_MUSIC, musicStep.getMostRecentDateAdded());
        }

        finishScan(SCAN_TYPE_INCREMENTAL, photoCount, videoCount, musicCount, false, tag);

        logDebug("flashScan [END]");
    }

    /**
     * Scans only the types in the mask, each starting from its stored most-recent date, and
     * advances the stored date of every type that returned records.
     */
    private void incrementalScan(int scanType, boolean principal, Object tag) {
        logDebug("incrementalScan("+ scanType + ", " + principal + ") [BEGIN]");

        int videoCount = 0;
        int photoCount = 0;
        int musicCount = 0;

        VideoScanStep videoStep = null;
        PhotoScanStep photoStep = null;
        MusicScanStep musicStep = null;

        prepareScan(SCAN_TYPE_INCREMENTAL);

        videoStep = new VideoScanStep(this);
        photoStep = new PhotoScanStep(this);
        musicStep = new MusicScanStep(this);

        try {
            if ( ( scanType & MEDIA_TYPE_VIDEO ) != 0 ) {
                // The starting date comes from getMostRecentDate, which is 0 until a scan has
                // stored one.
                videoCount = videoStep.scan(Integer.MAX_VALUE, this.getMostRecentDate(MEDIA_TYPE_VIDEO), false);
            }

            if ( ( scanType & MEDIA_TYPE_PHOTO ) != 0 ) {
                photoCount = photoStep.scan(Integer.MAX_VALUE, this.getMostRecentDate(MEDIA_TYPE_PHOTO), false);
            }

            if ( ( scanType & MEDIA_TYPE_MUSIC ) != 0 ) {
                musicCount = musicStep.scan(Integer.MAX_VALUE, this.getMostRecentDate(MEDIA_TYPE_MUSIC), false);
            }

            logDebug("incrementalScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            for ( ScanRoot root : activeRoots ) {
                root.incrementalScanCompleted();
            }
        }
        catch ( Exception e ) {
            logError("incrementalScan - error", e);
            videoCount = photoCount = musicCount = 0;
        }

        // On error the counts are zeroed above, so no date is moved from a failed scan.
        if ( videoCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_VIDEO, videoStep.getMostRecentDateAdded());
        }
        if ( photoCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_PHOTO, photoStep.getMostRecentDateAdded());
        }
        if ( musicCount > 0 ) {
            setMostRecentDate(MEDIA_TYPE_MUSIC, musicStep.getMostRecentDateAdded());
        }

        finishScan(SCAN_TYPE_INCREMENTAL, photoCount, videoCount, musicCount, principal, tag);

        logDebug("incrementalScan [END]");
    }

    /**
     * Scans a requested type only when its stored most-recent date is not past lastDate in
     * seconds, then reports the types that returned records through the callback on the scanner
     * thread.
     */
    private void handleMediaItemsForScanTypes(int scanTypes, long lastDate, int count, ScanCallback callback) {
        int photoCount = 0;
        int videoCount = 0;
        int musicCount = 0;

        ArrayList<ScanStep> scanSteps = new ArrayList<ScanStep>();

        boolean scanVideo = true;
        boolean scanImage = true;
        boolean scanAudio = true;

        // Example: lastDate 5500 ms gives 5; a type whose stored date is 4 is scanned, and one
        // whose stored date is 6 is skipped.
        long lastDateSeconds = lastDate / 1000;

        scanVideo = getMostRecentDate(MEDIA_TYPE_VIDEO) <= lastDateSeconds;
        scanImage = getMostRecentDate(MEDIA_TYPE_PHOTO) <= lastDateSeconds;
        scanAudio = getMostRecentDate(MEDIA_TYPE_MUSIC) <= lastDateSeconds;

        logDebug("handleMediaItemsForScanTypesScan("+ lastDate + ") [BEGIN]");

        prepareScan(SCAN_TYPE_MEDIA_ITEMS);

        VideoScanStep videoStep = new VideoScanStep(this);
        PhotoScanStep photoStep = new PhotoScanStep(this);
        MusicScanStep musicStep = new MusicScanStep(this);

        try {
            if ( ( scanTypes & MEDIA_TYPE_VIDEO ) != 0 && scanVideo ) {
                videoCount = videoStep.scan(Integer.MAX_VALUE, lastDateSeconds, false);
            }

            if ( ( scanTypes & MEDIA_TYPE_PHOTO ) != 0 && scanImage ) {
                photoCount = photoStep.scan(Integer.MAX_VALUE, lastDateSeconds, false);
            }

            if ( ( scanTypes & MEDIA_TYPE_MUSIC ) != 0 && scanAudio ) {
                musicCount = musicStep.scan(Integer.MAX_VALUE, lastDateSeconds, false);
            }

            logDebug("handleMediaItemsForScanTypes [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")");

            for ( ScanRoot root : activeRoots ) {
                root.incrementalScanCompleted();
            }
        }
        catch ( Exception e ) {
            logError("handleMediaItemsForScanTypes - error", e);
            photoCount = videoCount = musicCount = 0;
        }

        // Each type that returned records adds its own fixed bit pattern to the mask handed to the
        // callback; the patterns for the three types do not overlap.
        int receivedScanTypes = 0;

        if ( photoCount > 0 ) {
            receivedScanTypes |= 0x10000;
        }
        if ( videoCount > 0 ) {
            receivedScanTypes |= 0xff00;
        }
        if ( musicCount > 0 ) {
            receivedScanTypes |= 1;
        }

        finishScan(SCAN_TYPE_MEDIA_ITEMS, photoCount, videoCount, musicCount, false, null);

        logDebug("handleMediaItemsForScanTypesScan("+ lastDate + ") [END]");

        // The callback gets the scanTypes, lastDate and count from the request unchanged, along
        // with the mask of types that returned records.
        callback.onScanComplete(scanTypes, lastDate, count, receivedScanTypes);
    }

    /**
     * Scan code calls this to turn an abort raised by enqueue into AbortedException; the flag is
     * reset by run once the message ends.
     */
    void checkAbort() throws AbortedException {
        synchronized (lock) {
            if (abortRequested) {
                throw new AbortedException();
            }
        }
    }

    /**
     * Persisted across restarts, unlike firstFullScanDone; finishScan sets it after either
     * full-scan variant.
     */
    public boolean hasFirstFullScanFlag() {
        return AppSettings.getBoolean("first.full.scan", false);
    }

    /**
     * Must precede every scan: it posts WILL_SCAN, refreshes the sandbox path, and takes a
     * snapshot of the roots so that registrations made during the scan do not affect it;
     * finishScan undoes the snapshot.
     */
    private void prepareScan(int scanType) {
        Map<String, Object> userInfo = new HashMap<String, Object>(1);
        userInfo.put(MediaScanner.SCAN_TYPE, scanType);

        NotificationCenter.getDefaultCenter().postNotification(WILL_SCAN, userInfo, this);

        sandboxPath = StorageHelper.getInstance().getSandboxPath();

        synchronized (lock) {
            // A copy is taken under the lock, so callers can register or unregister roots while
            // the scan walks its own list.
            activeRoots = new ArrayList<ScanRoot>(registeredRoots);
        }

        for ( ScanRoot root : activeRoots ) {
            root.beginScan();
        }
    }

    /**
     * Ends the scan on every root in the snapshot, drops the snapshot, records the first full scan
     * for the full-scan type, and posts DID_SCAN with the counts and the tag, if there is one.
     */
    private void finishScan(int scanType, int photoCount, int videoCount, int musicCount,
                            boolean principal, Object tag) {
        Map<String, Object> scanInfo = new HashMap<String, Object>(4);

        scanInfo.put(MediaScanner.SCAN_TYPE, scanType);

        scanInfo.put(MediaScanner.END_SCAN_PHOTO_COUNT, photoCount);
        scanInfo.put(MediaScanner.END_SCAN_VIDEO_COUNT, videoCount);
        scanInfo.put(MediaScanner.END_SCAN_MUSIC_COUNT, musicCount);

        if ( tag != null ) {
            scanInfo.put(MediaScanner.SCAN_TAG, tag);
        }

        for ( ScanRoot root : activeRoots ) {
            root.endScan();
        }

        // After this, findRootIgnoringExcluded and any other walk of activeRoots must wait for the
        // next prepareScan.
        activeRoots = null;

        // Both full-scan variants pass this type, whether they completed or not.
        if ( scanType == SCAN_TYPE_INCREMENTAL_FULL ) {
            firstFullScanDone = true;
            AppSettings.putBoolean("first.full.scan", true);
        }

        NotificationCenter.getDefaultCenter().postNotification(DID_SCAN, scanInfo, this);
    }

    /**
     * Builds an album for the directory of part, reusing and filling the root's group cache only
     * when shouldCache is set; the album takes the root's name as its source and the root's device
     * id.
     */
    MediaItemGroup getOrCreateMediaItemGroup(String part, boolean shouldCache, ScanRoot root) {
        String partKey = FileUtils.getDirectoryPath(part);
        MediaItemGroup group = null;

        if ( shouldCache ) {
            group = root.groupCache.get(partKey);
        }

        if ( group == null ) {
            group = new Album();
            String albumPersistentId = "local://" + root.name + "/" + partKey;
            String albumTitle = FileUtils.getFileName(partKey);
            Date earliestDate = getFileDate(partKey);

            group.setPersistentId(albumPersistentId);
            group.setTitle(albumTitle);
            group.setSourceId(root.name);
            // the album is the root's device's, as its items are
            group.setDeviceId(root.deviceId);
            group.setDateCreated(earliestDate);
            group.setDateModified(earliestDate);

            if ( shouldCache ) {
                root.groupCache.put(partKey, group);
            }
        }

        return group;
    }

    /**
     * Uses the last-modified time of part; File.lastModified gives 0 for a missing file, and then
     * a date is derived instead.
     */
    Date getFileDate(String part) {
        File metadataFile = new File(part);
        long timestamp = metadataFile.lastModified();

        if ( timestamp > 0 ) {
            return new Date(timestamp);
        }

        // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, so the fallback date is one week before now.
        return new Date(System.currentTimeMillis() - (DateUtils.SECOND_IN_MILLIS * 60 * 60 * 24 * 7));
    }

    /**
     * Hands every direct entry of the folder to the system media scanner and blocks until
     * completion callbacks for as many distinct paths as there are entries have arrived; an empty
     * folder returns at once.
     */
    void scanDirectory(final String path) {
        File dir = new File(path);
        File files[] = dir.listFiles();
        final String paths[] = new String[files.length];

        final HashSet<String> scanned = new HashSet<String>();
        final Semaphore done = new Semaphore(0);

        if (files.length > 0) {
            int i = 0;
            for (File file : files) {
                paths[i++] = file.getAbsolutePath();
            }

            MediaScannerConnection.scanFile(context, paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            scanned.add(path);
                            // Only one callback can see the size reach the number of paths, so the
                            // permit is released once.
                            if (scanned.size() >= paths.length) {
                                // Finished scanning all paths - can release the semaphore
                                done.release();
                            }

                        }
                    });

            // An interrupt ends the wait early, and the method returns without knowing whether
            // every file was scanned.
            try {
                done.acquire();
            }
            catch (InterruptedException e) {
                // Interrupted.  We will stop waiting and return
            }
        }
    }

    void logInfo(String msg) {
        Logger.info(TAG, msg);
    }

    void logDebug(String msg) {
        Logger.debug(TAG, msg);
    }

    void logError(String msg, Throwable error) {
        Logger.error(TAG, msg, error);
    }

    /**
     * Runs once per install: with the observers resumed, it system-scans each active root's
     * downloads folder, ignores failures for each folder, then pauses the observers and stores the
     * flag. It needs the scan snapshot, so it is called only from within a full scan.
     */
    private void fixDownloadsFolder() {
        boolean fixedAlready = AppSettings.getBoolean("didSystemScanDownloadFolder", false);
        if ( !fixedAlready ) {
            logDebug("fixing downloads");
            resumeObservers();
            for ( ScanRoot root : activeRoots ) {
                File downloadsFolder = root.getDownloadsFolder();
                if ( downloadsFolder != null ) {
                    try {
                        scanDirectory(downloadsFolder.getAbsolutePath());
                    } catch (Exception ignore) {
                    }
                }
            }
            pauseObservers();
            AppSettings.putBoolean("didSystemScanDownloadFolder", true);
        }
    }

    /**
     * Gives the scan steps the resolver of the application context held here.
     */
    ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    /*
     * Calls under the names the services and screens use.
     */

    public static void init(Context context) {
        // Same as acquire; each call must be matched by shutdown.
        acquire(context);
    }

    /**
     * Same as release; the last matching call stops the scanner thread.
     */
    public static void shutdown() {
        release();
    }

    /** Asks for a full scan (dropped while one is queued). */
    public void requestScan(Object tag) {
        requestFullScan(tag);
    }

    /** The first full scan has run and no full scan is running. */
    public boolean isScanComplete() {
        return hasCompletedFirstFullScan() && !isFullScanInProgress();
    }

    /**
     * Same as requestMediaItemForUri2; a null listener drops the request.
     */
    public void requestMediaItemForUri(Uri uri, UriRequestListener listener) {
        requestMediaItemForUri2(uri, listener);
    }

    /**
     * Same as requestMediaItemForPath2, which canonicalizes the path before queuing it.
     */
    public void requestMediaItemForPath(String path, boolean requireResult, PathRequestListener listener) {
        requestMediaItemForPath2(path, requireResult, listener);
    }
}
