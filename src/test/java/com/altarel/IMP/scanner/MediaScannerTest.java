package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.device.local.LocalDeviceDiscoveryService;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.ui.application.ActivityStateManager;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scan job: the app's scanner reads the system media store, lands the photos and videos of its
 * storage root in the library, and a later scan picks up an added file and drops a removed one;
 * while a full-screen experience keeps background work suspended, a requested scan waits.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    /** The system media store, which this host lacks: it lists the media files under the test folder, by kind. */
    public static class SystemMediaStore extends ContentProvider {
        /**
         * Static and shared: every query lists whatever this folder holds at that moment, so files
         * written or deleted between scans show up at the next scan.
         */
        public static File folder;
        /** The places (latitude, longitude) of the geotagged photos, by path. */
        public static final java.util.Map<String, double[]> places = new java.util.HashMap<String, double[]>();

        /**
         * Returning true marks the provider as ready; it keeps no state of its own to set up.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The table comes from the URI path alone, such as a path containing "images" giving
            // "image"; any path with neither images nor video falls through to audio.
            String table = uri.getPath().contains("images") ? "image" : uri.getPath().contains("video") ? "video" : "audio";
            // The columns are the file path, the date added, the size and the two coordinates, in
            // the order each row below fills them.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE });
            // Recurses from the root folder, so files in nested folders land in the same flat
            // cursor.
            list(folder, table, cursor);
            return cursor;
        }

        /**
         * Walks the tree depth first and appends a row for each file whose extension matches the
         * table; files of other kinds are skipped.
         */
        private static void list(File dir, String table, MatrixCursor cursor) {
            File[] files = dir.listFiles();
            // listFiles gives null for a missing or unreadable folder, so the loop does not run
            // and that branch adds no rows.
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                // The extension decides first, so only names without a known media extension are
                // checked for being a folder; a file like notes.txt gets the empty kind and never
                // matches a table.
                String kind = name.endsWith(".jpg") || name.endsWith(".png") ? "image" : name.endsWith(".mp4") ? "video"
                        : name.endsWith(".mp3") ? "audio" : files[i].isDirectory() ? "folder" : "";
                if (kind.equals("folder")) {
                    list(files[i], table, cursor);
                } else if (kind.equals(table)) {
                    // Places are keyed by the same getPath string that goes in the DATA column, so
                    // a test must store them under the file's path.
                    double[] place = places.get(files[i].getPath());
                    // DATE_ADDED is in seconds, so lastModified milliseconds are divided by 1000
                    // (for example 1,700,000,123,456 ms becomes 1,700,000,123); with no stored
                    // place both coordinates are null.
                    cursor.addRow(new Object[] { files[i].getPath(), files[i].lastModified() / 1000, files[i].length(),
                            place != null ? place[0] : null, place != null ? place[1] : null });
                }
            }
        }

        /**
         * The scanner only reads, so the write operations change nothing and report no rows or
         * URI.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Holds one entry per scan-end notification; tests poll it with a timeout to wait for a scan
     * to finish.
     */
    private final LinkedBlockingQueue<Object> scans = new LinkedBlockingQueue<Object>();
    private final NotificationObserver observer = (name, data, sender) -> scans.add(data);
    private File root;
    private LocalDeviceDiscoveryService phones;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
        SystemMediaStore.folder = new File(root, "DCIM/Camera");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(SystemMediaStore.folder.mkdirs() || SystemMediaStore.folder.isDirectory());
        Robolectric.setupContentProvider(SystemMediaStore.class, MediaStore.AUTHORITY);
        DeviceManager.initialize(app);
        MediaLibrary.initialize(app);
        // The observer is added before the scanner is acquired and storage mounted, so a scan that
        // ends right away is still queued.
        NotificationCenter.getDefaultCenter().addObserver(observer, MediaScanner.DID_SCAN);
        MediaScanner.acquire(app);
        PhoneStorage.mountPrimary();
        phones = new LocalDeviceDiscoveryService(app);
    }

    @After
    public void tearDown() {
        phones.close();
        // Removing the observer stops scans started after this test from filling a queue nobody
        // reads.
        NotificationCenter.getDefaultCenter().removeObserver(observer, MediaScanner.DID_SCAN);
    }

    private void file(String name) throws Exception {
        // The content is just the name's bytes; the scanner and store tell photos from videos by
        // extension, not by content.
        try (FileOutputStream out = new FileOutputStream(new File(SystemMediaStore.folder, name))) {
            out.write(name.getBytes("UTF-8"));
        }
    }

    private List<String> rescanAndList() throws Exception {
        // Each call waits for one scan end, up to 20 seconds, before the library is read.
        MediaScanner.getInstance().requestScan(null);
        assertTrue("no scan ended", scans.poll(20, TimeUnit.SECONDS) != null);
        return list();
    }

    private List<String> list() {
        // Titles carry a kind suffix so a test catches an item landing with the wrong type, not
        // just the wrong name.
        MediaQuery query = new MediaQuery(0);
        // the items are the phone's: found by its local device's id
        String phone = DeviceManager.getInstance().getDevice(1).getDeviceId();
        query.addPredicate(new MediaPropertyPredicate(phone, MediaEntity.DEVICE_ID, 0));
        // Sorting by title makes the list order stable, so it can be compared with a fixed list.
        query.addSortKey(new MediaSortOrder(MediaEntity.TITLE, true));
        List<String> found = new ArrayList<String>();
        List<MediaItem> items = MediaQueryResult.toList(MediaLibrary.getInstance().queryAll(query));
        for (MediaItem item : items) {
            found.add(item.getTitle() + (item.isVideo() ? ":video" : item.isPhoto() ? ":photo" : ":other"));
        }
        return found;
    }

    @Test
    public void scanLandsTheFolderAndFollowsItsChanges() throws Exception {
        file("beach.jpg");
        file("dog.jpg");
        file("party.mp4");
        // the volume is listed: a quick scan of it starts
        phones.scanDevices();
        // Mounting plus scanDevices leads to two scan ends here: the quick scan first, then the
        // full scan polled below.
        assertTrue("no scan ended", scans.poll(20, TimeUnit.SECONDS) != null);
        assertEquals(java.util.Arrays.asList("beach:photo", "dog:photo", "party:video"), list());
        // the first full scan follows the quick one (paged, as the library was empty)
        assertTrue("no full scan ended", scans.poll(20, TimeUnit.SECONDS) != null);
        assertTrue(MediaScanner.getInstance().hasCompletedFirstFullScan());
        assertEquals(java.util.Arrays.asList("beach:photo", "dog:photo", "party:video"), list());

        // After dog.jpg is deleted and cake.jpg written, one rescan should both drop dog and add
        // cake, giving beach, cake, party.
        assertTrue(new File(SystemMediaStore.folder, "dog.jpg").delete());
        file("cake.jpg");
        assertEquals(java.util.Arrays.asList("beach:photo", "cake:photo", "party:video"), rescanAndList());
    }

    @Test
    public void scanWaitsWhileAFullScreenExperienceIsInFront() throws Exception {
        ActivityStateManager.getInstance().suspendBackgroundActivities();
        file("beach.jpg");
        phones.scanDevices();
        // A one-second poll returning null shows no scan ended while background work was
        // suspended.
        assertNull(scans.poll(1, TimeUnit.SECONDS));

        ActivityStateManager.getInstance().resumeBackgroundActivities();
        assertTrue("no scan ended", scans.poll(20, TimeUnit.SECONDS) != null);
        assertEquals(java.util.Arrays.asList("beach:photo"), list());
    }

    /** The app's last release of the scanner (Home going away) ends its thread. */
    @Test
    public void theLastReleaseEndsTheScannerThread() throws Exception {
        // setUp acquired the scanner, so it is released until no instance remains; the acquire
        // below then starts a fresh thread.
        while (MediaScanner.getInstance() != null) {
            MediaScanner.release();
        }
        // The thread set from before the acquire lets the loop pick out the newly started thread
        // named "scanner".
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        MediaScanner.acquire(RuntimeEnvironment.getApplication());
        Thread scanner = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("scanner") && !before.contains(thread)) {
                scanner = thread;
            }
        }
        MediaScanner.release();
        // Waits at most ten seconds for the thread to end after the last release.
        scanner.join(10000);
        assertTrue("the scanner thread still runs", !scanner.isAlive());
    }
}
