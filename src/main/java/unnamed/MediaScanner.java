/*
 * Builds the media items for one local storage root on a dedicated HandlerThread and hands them to
 * MediaLibrary.reconcileDeviceItems. start() creates the thread and queues MSG_INIT, and its
 * handler queues the first MSG_SCAN. Every later scan is a MSG_SCAN queued by requestScan2, which
 * is called by file watchers, the media-store observer, delayed ScanRequest retries and
 * enableScanning2. A pass refreshes the sorted list of device roots, reads the video MediaStore,
 * then walks the public directories and the root, keying items by canonical path in maps that live
 * only for that pass. disableScanning2 and enableScanning2 count nested disables under stateLock
 * and hold back a scan that arrives in the meantime; stop() queues MSG_QUIT, joins the thread and
 * clears the handler.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class asynchronously scans a given local path for media. The scan
 * includes searching MediaStore and recursively scanning the path down to a
 * predetermined depth. The scan only looks at files found inside the root path
 * that it was constructed with.
 */
public class MediaScanner implements Handler.Callback {

	/**
	 * Message codes for the scan thread's handler; requestScan2 and requestScanDelayed check
	 * hasMessages(MSG_QUIT) so that no scan is queued behind a pending quit.
	 */
	private static final int MSG_QUIT = -1;
	private static final int MSG_INIT = 0;
	private static final int MSG_SCAN = 1;

	/**
	 * Grace period after markResumed during which camera-roll items still count as inside the
	 * window; if resumed at t, an item checked at t+5999 ms gets 1 and one checked at t+6000 gets
	 * 0.
	 */
	private static final int RECENT_TOLERANCE_MS = 6000;

	/**
	 * Handler is used for receiving timed messages.
	 */
	private Handler handler;

	/**
	 * Access to this object is synchronized by handlerLock
	 */
	private HandlerThread scanThread;

	/**
	 * Used for synchronizing access to {@code scanThread} and {@code handler}.
	 */
	private Object handlerLock = new Object();

	/**
	 * Context for the various android system stuff
	 */
	private Context context;

	/**
	 * Our identifier for the device that we scan on
	 */
	private String sourceId;

	/**
	 * Set up on initialization
	 */
	private MediaFormatDetector mimeResolver;


	/**
	 * Set by the first pass that finds storage present, after which the media-store and file
	 * watchers are registered; it is only touched on the scan thread, and handleQuit uses it to
	 * tear them down.
	 */
	private boolean observing;

	/**
	 * True while handleScan runs a pass; it is written under stateLock so disableScanning2 can
	 * wait for it to clear.
	 */
	private boolean scanning;


	/**
	 * Our scan path. path to the FS tree
	 */
	private File rootDir;

	/**
	 * Canonical paths of the local device roots, sorted by {@link RootPathComparator}.
	 */
	private ArrayList<String> rootPaths;

	/**
	 * Canonical path of the above root directory
	 */
	private String rootPath;

	/**
	 * Current recursion level of scanDirectory; callers reset it to 0 before each walk, and each
	 * call that lists its directory raises it on entry and lowers it on exit.
	 */
	private int dirDepth;
	/**
	 * Canonical directories whose paths get location flag 8; their items get a generated title,
	 * the camera asset source and a play count from isInCameraWindow.
	 */
	private ArrayList<File> cameraRollDirs;
	/**
	 * Canonical public directories keyed by the code passed to StorageLocator.findDirectories (0,
	 * 1, 2 or 4); a key is present only when that lookup found at least one directory.
	 */
	private HashMap<Integer, ArrayList<File>> dirsByType;
	/**
	 * Media-store observers by content URI; each holds the cursor it was registered on, and
	 * unregisterUriObserver closes that cursor.
	 */
	private HashMap<Uri, MediaStoreObserver> uriObservers;
	/**
	 * File watchers keyed by the path they watch, so a directory listed twice gets one watcher.
	 */
	private HashMap<String,FileSystemWatcher> fileObservers;
	/**
	 * Property keys passed to reconcileDeviceItems as the set to skip; it is filled once in the
	 * constructor.
	 */
	private HashSet<PropertyKey> skippedTypes;
	/**
	 * Counts rescans scheduled because the media-store pass found nothing; it is never reset in
	 * this class, so at most 10 such retries happen over the scanner's life.
	 */
	private int retryCount;
	/**
	 * When false, an empty media-store pass schedules a retry a second later instead of
	 * reconciling.
	 */
	private boolean allowEmptyScan; 
	
	/**
	 * As long as greater than 0 then no scanning will occur. Synchronized by {@code stateLock}
	 */
	private int disableCount;
	
	/**
	 * pending scan when the scanner is disabled
	 */
	private boolean pendingScan;
	
	/**
	 * Epoch milliseconds recorded by markSuspended and markResumed, -1 when unset;
	 * isInCameraWindow reads them under stateLock.
	 */
	private long pausedSince = -1;
	private long resumedAt = -1;

	/**
	 * Guards disableCount, pendingScan, scanning, the pause timestamps and the listener accessors.
	 */
	private Object stateLock = new Object();

	private ScanListener listener;
	
	/**
	 * Bitmask of accepted media types: an item is kept only if it shares a bit with the type from
	 * mediaTypeFlag. Its high byte (0xFF00) and low byte (0xFF) also decide which directory
	 * lookups setupScanDirs makes.
	 */
	private int scanFlags;

	/**
	 * Per-pass caches keyed by canonical file path (items) and parent path (groups); scanAllMedia
	 * creates them at its start and sets them to null after reconciling.
	 */
	private Map<String, MediaItemGroup> mediaGroups;
	private Map<String, MediaItem> mediaItems;

	/**
	 * @throws IOException if the root path cannot be made canonical
	 */
	public MediaScanner(final Context context, final String sourceId, final File rootDir, final int scanFlags, final boolean allowEmptyScan ) throws IOException {
		
		this.context = context;
		this.sourceId = sourceId;
		this.allowEmptyScan = allowEmptyScan;
		this.mimeResolver = new MediaFormatDetector();
		this.scanFlags = scanFlags;
		this.rootDir = rootDir;
		// getCanonicalPath may throw IOException, which the constructor passes on; isInScanRoot
		// compares against this canonical form.
		this.rootPath = this.rootDir.getCanonicalPath();
		this.pausedSince = -1;
		this.resumedAt = -1;
		uriObservers = new HashMap<Uri, MediaStoreObserver>();
		fileObservers = new HashMap<String, FileSystemWatcher>();
		// setupScanDirs reads scanFlags and rootDir, so it must run after both are assigned.
		setupScanDirs();

		skippedTypes = new HashSet<PropertyKey>();
		skippedTypes.add(MediaLibraryItem.lastModificationDate);
		skippedTypes.add(MediaLibraryItem.libraryInsertionDate);
		skippedTypes.add(MediaItem.playCountKey);
		skippedTypes.add(MediaLibraryItem.globalPersistentId);
		skippedTypes.add(MediaLibraryItem.title);
		skippedTypes.add(MediaLibraryItem.normalizedTitle);
		skippedTypes.add(MediaItem.assetSourceKey);

		log("FS Root: " + rootPath);
	}

	/**
	 * Runs on the scan thread for MSG_INIT and queues the first scan; requestScan2 does nothing if
	 * a quit is already queued.
	 */
	private void init(Message msg) {
		// Scan on startup.
		requestScan2();	
	}

	/**
	 * Runs for MSG_QUIT: if observing started, it unregisters the video media-store observer and
	 * stops every file watcher, then it drops the directory lists and quits this thread's looper,
	 * which lets the join in stop() return.
	 */
	private void handleQuit(Message msg) {
		if (this.observing) {
			log("stop observing");
			this.observing = false;
			try {
				unregisterUriObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				stopObserving();
			}
			catch (Exception e) {
			}
		}

		this.dirsByType = null;
		this.cameraRollDirs = null;
		Looper.myLooper().quit();
	}

	/**
	 * Returns 1 when now is at or after pausedSince and either no resume is recorded or now is
	 * less than RECENT_TOLERANCE_MS past resumedAt, and 0 otherwise. Example: paused at 1000 and
	 * resumed at 5000 gives 1 when checked at 10999 and 0 at 11000.
	 */
	private int isInCameraWindow(MediaItem item) {
    synchronized (stateLock) {
			long last = System.currentTimeMillis();
			return ( (pausedSince != -1) && (last >= pausedSince) && ( (resumedAt == -1) || (last < resumedAt + RECENT_TOLERANCE_MS) ) ) ? 1 : 0;
		}
	}

	/**
	 * Returns 16384 when the location flags contain the camera bit 8 and 32768 otherwise; callers
	 * match the result against scanFlags.
	 */
	private int mediaTypeFlag(String ext, int flags) {
		if (((flags & 8) != 0)) {
			return 16384;
		} else {
			return 32768;
		}
	}

	/**
	 * Builds the MediaItem for one file found by the directory walk. It returns null when the
	 * extension is unsupported, the file lies outside this scanner's root, or its type is not in
	 * scanFlags. An item already in mediaItems under the same canonical path is returned
	 * unchanged, so files from the media-store pass are not rebuilt.
	 */
	private MediaItem scanMediaFile2(File file) throws Exception {
		String ext = mimeResolver.getSupportedExtension(file);
		if (ext.compareToIgnoreCase("") == 0)
			return null;

		String path = file.getCanonicalPath();
		if (!isInScanRoot(path)) {
			return null;
		}

		MediaItem found = mediaItems.get(path);
		if (found != null) {
			return found;
		}

		// Bit 1 marks the directory walk as the origin, where the media-store pass uses 4.
		// Example: a camera-roll file gets 8 | 1 = 9, mediaTypeFlag returns 16384, and the file is
		// kept only if scanFlags has that bit.
		int flags = getScanFlagsForPath(path) | 1;
		int guessedType = mediaTypeFlag(ext, flags);
		if ( (this.scanFlags & guessedType) == 0 ) {	
			return null;
		}
	
		log("scanMediaFile(" + path + ")");
		MediaItem item = new MediaItem();
		String parentPath = PathUtils.getFileName(path);

		long size = file.length();
		Date date = getFileDate(path);

		item.setDeviceId(sourceId);
		item.setLocalFileLocation(flags);
		item.setLocalFileOrigin(1);
		item.setPropertyValue(MediaItem.attributesKey, Integer.valueOf(1)); // a file on the phone: it can be shared
		item.setFileName(file.getName());
	
		// Camera-roll files get a title built from their date; all other files keep their file
		// name.
		if ( (flags & 8) != 0) {
			item.setTitle(getFileTitle(date, file));
		}
		else {
			item.setTitle(file.getName());
		}
	  
		item.setFileSize(size);
		item.setPersistentId(toSbxPath(path));

		// The global id is made by GpidHelper from PathUtils.getFileName of the path and the byte
		// size. A null id throws, and scanDirectory prints the error and skips the file.
		String gpid = GpidHelper.createGpidFromParts(parentPath, size);
		if (gpid == null) {
			throw new Exception("Could not generated gpid");
		}
		item.setGlobalPersistentId(gpid);

		item.setAssetUrl(new URL(file));

		item.setArtworkUrl(new URL(file));

		item.setLibraryInsertionDate(date);
		item.setLastModificationDate(date);
		item.setReleaseDate(date);

		item.setContainerFileType(MediaFormats.getContainerTypeFromExtension(ext));
		

		// With the metadata helper enabled and a video extension, codecs are read from the file,
		// except for camera-roll items, which get 1 for both. Duration comes back in milliseconds
		// and is stored in seconds, so 90500 becomes 90.5.
		if (HelixMetadata.isEnabled() && MediaFormats.isVideoExtension(ext)) {
			if ((flags & 8) == 0) {

				CodecInfo codecInfo = HelixMetadata.getCodecInfo(path);
				item.setVideoCodecs(codecInfo.getVideoCodec());
				item.setAudioCodecs(codecInfo.getAudioCodec());
			}
			else {
				item.setVideoCodecs(1);
				item.setAudioCodecs(1);
			}
			long durInMs = HelixMetadata.getDuration(path); 
			double durationInSecs = ((double)durInMs) / 1000.00;
			item.setPlaybackDuration(durationInSecs);

		}
		else {

			// Otherwise the platform retriever supplies the duration string; if the value is
			// missing, Long.valueOf throws and the item is dropped, and release runs in either
			// case.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);

				String durationStr =
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

				long durationInMs = Long.valueOf(durationStr);
				double durationInSecs = ((double) durationInMs)/1000.00;

				item.setPlaybackDuration(durationInSecs);
				log(path + " duration set to " + durationInSecs);
			}
			finally {
				retriever.release();
			}
		}

		item.setMediaType(guessedType);
		// Camera-roll items get a play count of 1 or 0 from the suspension window.
		if ((flags & 8) != 0) {
			item.setPlayCount(isInCameraWindow(item));
			item.setAssetSource("android_camera");
		}

		// The cached lookup shares one group per parent directory, so every item in a folder lists
		// the same group id.
		MediaItemGroup group = getMediaGroup(path, true);
		if (group != null) {
			ArrayList<String> groupIDs = new ArrayList<String>();
			groupIDs.add(group.getPersistentId());
			item.setGroupNameList(groupIDs);
		}

		mediaItems.put(path, item);
		return item;
	}

	private MediaItemGroup getMediaGroup(String path, boolean cache) {
		String parentPath = PathUtils.getParentPath(path);
		MediaItemGroup group = null;
		

		if (cache) {
			group = mediaGroups.get(parentPath);
		}
		
		if (group == null) {
			group = new MediaItemGroup();

			String persistentId = "local://" + this.sourceId + "/" + parentPath;
			String title = PathUtils.getFileName(parentPath);
			group.setPersistentId(persistentId);
			group.setTitle(title);

			group.setDeviceId(sourceId);
			group.setLibraryInsertionDate(getFileDate(parentPath));
			if (cache) {
				mediaGroups.put(parentPath, group);
			}
		}

		return group;
	}
	
	/**
	 * Uncached, so it does not read mediaGroups, which is null outside a scan pass.
	 */
	public MediaItemGroup getMediaGroup(String path) {
		return getMediaGroup(path, false);
	}

	/**
	 * Names starting with VID_ become "VID " plus the date, formatted according to the device's
	 * 12- or 24-hour setting; all other names are passed through PathUtils.getBaseName.
	 */
	private String getFileTitle(Date date, File file) {
		String title = file.getName();

		if ( title.startsWith("VID_") ) {
			boolean is24HrClock =
				android.text.format.DateFormat.is24HourFormat(this.context);
			String timestamp =
				android.text.format.DateFormat.format(is24HrClock ? "yyyy-MM-dd kk:mm" : "yyyy-MM-dd hh:mma", date).toString();
			title = "VID " + timestamp;
		}
		else {
			title = PathUtils.getBaseName(title);
		}
		return title;
	}

	/**
	 * Files whose canonical form cannot be resolved are left out, so the result can be shorter
	 * than the input.
	 */
	private ArrayList<File> toCanonicalFiles(Collection<File> files) {
		ArrayList<File> canonical = new ArrayList<File>(files.size());
		for (File file : files) {
			try {
				canonical.add(file.getCanonicalFile());
			}
			catch (Exception e) {
			}
		}
		return canonical;
	}

	/**
	 * Turns each media-store row inside this root into a MediaItem. Rows already in mediaItems,
	 * rows whose file no longer exists and rows whose type is not in scanFlags are skipped. An
	 * exception on one row is printed and the loop moves on to the next row.
	 */
	private void scanMediaStoreCursor(Cursor cursor) {
		if (! cursor.moveToFirst()) {
			return;
		}

		int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
		int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
		int titleColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
		int descriptionColumn = cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION);
		int sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
		int resolutionColumn = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
		int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
		int artistColumn = cursor.getColumnIndex(MediaStore.Video.Media.ARTIST);
		int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
		int dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

		// A continue inside this do-while still evaluates moveToNext, so a skipped row does not
		// end the loop.
		do {
			String path = null;
			try {
				int id = cursor.getInt(idColumn);

				// Made canonical so the key matches the keys produced by the directory walk.
				path = new File(cursor.getString(dataColumn)).getCanonicalPath();

				if (!isInScanRoot(path)) {
					continue;
				}

				if (mediaItems.containsKey(path)) {
					continue;
				}

				File file = new File(path);
				if (!file.exists()) {
					continue;
				}

				// Bit 4 marks items that came from the media store.
				int flags = getScanFlagsForPath(path) | 4;
				int guessedType = mediaTypeFlag(null, flags);
				if ((this.scanFlags & guessedType) == 0) {	
					continue;
				}

				log("scanMediaStore(" + path + ")");
				URL url = URL.fromPath(path);

				String fileName = url.getFileName();
				long size = cursor.getLong(sizeColumn);

				MediaItem item = new MediaItem();		
  
				// Prefer the date taken, fall back to the file date.
				Date date;
				if (! cursor.isNull(dateTakenColumn)) {
					date = new Date(cursor.getLong(dateTakenColumn));
				}
				else {
					date = getFileDate(path);
				}

				item.setDeviceId(sourceId);

				item.setLocalFileLocation(flags);
				item.setLocalFileOrigin(1);
				item.setPropertyValue(MediaItem.attributesKey, Integer.valueOf(1)); // a file on the phone: it can be shared

				item.setArtist(cursor.getString(artistColumn));
				
				if ( (flags & 8) != 0) {
					item.setTitle(getFileTitle(date, file));
				}
				else {
					item.setTitle(cursor.getString(titleColumn));
				}
				item.setDescription(cursor.getString(descriptionColumn));
				item.setFileName(fileName);

				item.setFileSize(size);
				item.setPersistentId(toSbxPath(path));
	
				String gpid = GpidHelper.createGpidFromParts(fileName, size);
				if (gpid == null) {
					throw new Exception("Could not generated gpid");
				}
				item.setGlobalPersistentId(gpid);

				item.setAssetUrl(URL.fromPath(path));

				// Artwork points at the media store's thumbnail for this row id rather than at the
				// file itself.
				item.setArtworkUrl(new URL("media-store://thumbnail/video?id=" + id));

				item.setMediaType(guessedType);

				if ( (flags & 8) != 0) {
					item.setPlayCount(isInCameraWindow(item));
					item.setAssetSource("android_camera");
					item.setVideoCodecs(1);
					item.setAudioCodecs(1);
				}

				// The duration column is in milliseconds
				item.setPlaybackDuration((double) cursor.getLong(durationColumn)/1000.0);

				// Resolution is formatted as "WIDTHxHEIGHT"
				String resdata = cursor.getString(resolutionColumn);
				// Example: 1920x1080 splits at the x into width 1920 and height 1080. A value
				// without an x leaves the size unset, and a non-numeric part throws and drops the
				// row.
				if (resdata != null) {
					int startIdx = 0;
					int stopIdx = resdata.indexOf('x');

					if (stopIdx != -1) {
						String wstr = resdata.substring(startIdx, stopIdx);
						String hstr = resdata.substring(stopIdx + 1);

						int w = Integer.parseInt(wstr);
						int h = Integer.parseInt(hstr);

						item.setVideoWidth(w);
						item.setVideoHeight(h);
					}
				}

				String mimeType = cursor.getString(mimeTypeColumn);
				item.setContainerFileType(MediaFormats.getContainerTypeFromMime(mimeType));

				item.setLibraryInsertionDate(date);
				item.setLastModificationDate(date);
				item.setReleaseDate(date);

				MediaItemGroup group = getMediaGroup(path, true);
				if (group != null) {
					ArrayList<String> groupIDs = new ArrayList<String>();
					groupIDs.add(group.getPersistentId());
					item.setGroupNameList(groupIDs);
				}

				mediaItems.put(path, item);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} while (cursor.moveToNext());
	}

	/**
	 * Queries all columns and keeps the cursor open to carry the content observer; when the query
	 * returns no rows, the cursor is closed and nothing is observed.
	 */
	private void registerUriObserver(Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"*"}, null, null, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}

		MediaStoreObserver observer = new MediaStoreObserver(cursor, this);
		cursor.registerContentObserver(observer);
		uriObservers.put(uri, observer);
	}

	/**
	 * Detaches the observer and closes its cursor; for a URI that was never registered it does
	 * nothing.
	 */
	private void unregisterUriObserver(Uri uri) {
		MediaStoreObserver observer = uriObservers.get(uri);
		if (observer != null) {
			Cursor cursor = observer.getCursor();
			cursor.unregisterContentObserver(observer);
			cursor.close();

			uriObservers.remove(uri);
		}
	}

	/**
	 * Scans the non-hidden entries of a directory: subdirectories inside this root and not in skip
	 * are descended into, and files go to scanMediaFile2. With maxdepth 2, the start directory is
	 * level 1 and its subdirectories are level 2; a level-3 call returns before scanning anything.
	 */
	private void scanDirectory(File curpath, HashSet<String> skip, int maxdepth) {		
		File[] files = curpath.listFiles();
		// A null listing returns before dirDepth is touched, so the counter stays balanced.
		if (files == null) {
			return;
		}
		
		++dirDepth;
		if (dirDepth > maxdepth) {
			--dirDepth;
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isHidden()) {
				continue;
			}

			if (files[i].isDirectory()) {
				try {
					String spath = files[i].getCanonicalPath();
					if (isInScanRoot(spath) && ((skip == null) || !skip.contains(spath))) {
						scanDirectory(files[i], skip, maxdepth);
					}
				}
				catch (Exception e) {
				}
			}
			else if (files[i].isFile()) {
				try {
					scanMediaFile2(files[i]);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		--dirDepth;
	}

	/**
	 * @return the location flags for the given path
	 */
	public int getScanFlagsForPath(String path) {
		for (File file: cameraRollDirs) {
			if (path.startsWith(file.getAbsolutePath())) {
				return 8;
			}
		}
		
		ArrayList<File> downloadDirs = dirsByType.get(0);
		if (downloadDirs != null) {
			for (File file: downloadDirs) {
				
				if (path.startsWith(file.getAbsolutePath())) {
					return 2;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Adds every typed public directory to skip, since scanPublicDirs has just walked them, then
	 * walks the root to depth 2.
	 */
	private void scanRootDirs(HashSet<String> skip) {
	  for (ArrayList<File> dirs: dirsByType.values()) {
		  for (File dir: dirs) {
			skip.add(dir.getAbsolutePath());
		  }
	  }
		
		try {
			log("scanning root dir: " + this.rootPath);
			dirDepth = 0;
			scanDirectory(rootDir, skip, 2);
		}
		catch (Exception e) {	
		}
	}

	/**
	 * Walks each typed public directory to depth 5, resetting dirDepth before each one;
	 * camera-roll directories in skip are not descended into.
	 */
	private void scanPublicDirs(HashSet<String> skip) {
		for (ArrayList<File> dirs: dirsByType.values()) {
			for (File dir: dirs) {
				try {
					log("scanning pub dir: " + dir.getAbsolutePath());
					dirDepth = 0;
					scanDirectory(dir, skip, 5);
				}
				catch (Exception e) {	
				}
			}
		}
	}

	/**
	 * The cursor is closed even when the scan throws.
	 */
	private void scanMediaStoreWithUri(Uri uri) {
		log("scanMediaStoreWithURI(" + uri + ") [BEGIN]");
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		try {
			scanMediaStoreCursor(cursor);
		}
		finally {
			cursor.close();
		}
		log("scanMediaStoreWithURI(" + uri + ") [END]");
	}

	/**
	 * True when the detector supports the file's extension; onFileSystemEvent uses it to filter
	 * watcher events.
	 */
	private boolean isRelevantFile(File file) {
		String ext = mimeResolver.getSupportedExtension(file);		
		return ext.compareToIgnoreCase("") != 0;
	}

	/**
	 * Requires refreshRootPaths to have run first. The first root in sorted order that holds
	 * the path (the root itself or a path below it) owns it, so a path also claimed by another
	 * device root sorted earlier is not counted as this scanner's.
	 */
	private boolean isInScanRoot(String canonicalPath) {
		String found = null;
		for (String root: this.rootPaths) {
			// Example: with roots [/mnt/sdcard/ext, /mnt/sdcard] and rootPath /mnt/sdcard,
			// /mnt/sdcard/ext/a.mp4 matches the first root and so is not this scanner's.
			// /mnt/sdcard/extra/a.mp4 fails the first root because the separator is appended, then
			// matches the second.
			if (canonicalPath.equals(root) || canonicalPath.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) {
				found = root;
				break;
			}
		}
	
		return  found != null && found.equals(this.rootPath);
	}

	/**
	 * Uses the last-modified time when it is positive; otherwise, for a missing file or an unknown
	 * time, it returns the current time minus seven days.
	 */
	private Date getFileDate(String path) {
		File file = new File(path);

		// 604800000 = 7 * 24 * 60 * 60 * 1000
		int slopMsecs = 604800000;
		
		long date = file.lastModified();
		if (date > 0) {
			return new Date(date);
		}
		
		date = System.currentTimeMillis() -  slopMsecs;
		return new Date(date);
	}

	/**
	 * Looks up directories under rootDir through StorageLocator: camera roll (5) and video (2)
	 * only when scanFlags has a bit in 0xFF00, music (1) and ringtone (4) only with a bit in 0xFF,
	 * and downloads (0) always.
	 */
	private void setupScanDirs() {
		StorageLocator locator = StorageLocator.getInstance();

		dirsByType = new HashMap<Integer, ArrayList<File>>();
		cameraRollDirs = new ArrayList<File>();

		if ( (this.scanFlags & 0xFF00) != 0) {
			Collection<File> cdirs = locator.findDirectories(rootDir, 5);			
			cameraRollDirs = toCanonicalFiles(cdirs);
			log("Camera Roll Dirs: " + cameraRollDirs);
		}

		Collection<File> ddirs = locator.findDirectories(rootDir, 0);
		if (!ddirs.isEmpty()) {
			dirsByType.put(0, toCanonicalFiles(ddirs));
			log("Download Dirs: " + dirsByType.get(0));
		}

		if ( (this.scanFlags & 0xFF00) != 0) {
			Collection<File> vdirs = locator.findDirectories(rootDir, 2);
			if (!vdirs.isEmpty()) {
			  dirsByType.put(2, toCanonicalFiles(vdirs));
			  log("Video Dirs: " + dirsByType.get(2));
			}
		}

		if ( (this.scanFlags & 0xFF) != 0) {
			Collection<File> mdirs = locator.findDirectories(rootDir, 1);
			if (!mdirs.isEmpty()) {
			  dirsByType.put(1, toCanonicalFiles(mdirs));
			  log("Music Dirs: " + dirsByType.get(1));
			}

			Collection<File> tdirs = locator.findDirectories(rootDir, 4);
			if (!tdirs.isEmpty()) {
			  dirsByType.put(4, toCanonicalFiles(tdirs));
			  log("Ringtone Dirs: " + dirsByType.get(4));
			}
		}
	}

	/**
	 * Posts a ScanRequest that calls requestScan2 after delayMs. The request is ignored when there
	 * is no handler or a quit is queued, and requestScan2 checks both again when it runs.
	 */
	public void requestScanDelayed(final long delayMs) {
		synchronized (this.handlerLock) {
			if (this.handler != null && !this.handler.hasMessages(MSG_QUIT)) {
				log("requestScan(" + delayMs + ")");
				this.handler.postDelayed(new ScanRequest(this), delayMs);
			}
		}
	}

	/**
	 * Asks StorageLocator whether the root is still available. If it is not, the listener is told
	 * through onFileSystemLost and false is returned, so callers skip reconciling and observing.
	 */
	private boolean checkFileSystem() {
    log("checking FS existance: " + rootPath);
    StorageLocator locator = StorageLocator.getInstance();
    if (!locator.isAvailable(rootDir)) {
      log("lost FS: " + rootDir.getAbsolutePath());

      if (this.listener != null) {
        this.listener.onFileSystemLost(this);
      }
      return false;
    }
    log("FS still fine: " + rootPath);
    return true;
  }

	/**
	 * Runs one pass: it makes fresh maps, reads the media-store video rows, walks the public
	 * directories and then the root, and reconciles with MediaLibrary if the storage is still
	 * present. It returns false when it schedules a retry or the storage is gone.
	 */
	private boolean scanAllMedia() {
		HashSet<String> skip = null;

		log("scanForAllMedias [BEGIN]");

		mediaItems = new HashMap<String, MediaItem>();
		mediaGroups = new HashMap<String, MediaItemGroup>();
		scanMediaStoreWithUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

		// Example: with allowEmptyScan false and no rows, passes with retryCount 0 through 9 each
		// schedule a rescan one second later. On the eleventh empty pass retryCount is 10, so the
		// scan continues with nothing from the media store.
		if (mediaItems.size() == 0 && !allowEmptyScan && retryCount < 10) {
			// empty scan not allowed, retry later
			log("restarting scan. Try: " + retryCount);
			retryCount++;
			requestScanDelayed(1000);
			return false;
		}
		

		// Camera-roll directories are put in skip so that neither walk descends into them.
		skip = new HashSet<String>();
		for (File dir: cameraRollDirs) {
			skip.add(dir.getAbsolutePath());
		}

		scanPublicDirs(skip);
		scanRootDirs(skip);

		if (!checkFileSystem()) {
			return false;	
		}

		MediaLibrary.getInstance().reconcileDeviceItems(sourceId, mediaItems.values(), mediaGroups.values(), skippedTypes);

		// Released after reconciling; they are only read while a pass is running.
		mediaItems = null;
		mediaGroups = null;

		this.log("scanForAllMedias [END]");
		return true;
	}

	/**
	 * Runs for MSG_SCAN. If scanning is disabled, it only sets pendingScan so that enableScanning2
	 * can request the scan later. Otherwise it notifies the listener and refreshes root paths,
	 * which isInScanRoot needs. It then scans when storage is present, starts observing on the
	 * first pass that finds storage, and clears scanning under stateLock before the end
	 * notification.
	 */
	private void handleScan(Message msg) {
		synchronized (this.stateLock) {
			this.scanning = this.disableCount == 0;
			this.pendingScan = !this.scanning;
		}
		if (this.scanning) {	
			notifyScanWillBegin();
			refreshRootPaths();

			final boolean sysok = checkFileSystem();
			if (sysok) {
				try {
					scanAllMedia();
				} catch (Exception ex) {}
			}

			if ((!this.observing) && sysok) {
				try {
					registerUriObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
					startObserving();
					log("start observing");
				}
				catch (Exception e) {
				}
				this.observing = true;
			}

			synchronized (this.stateLock) {
				this.scanning = false;
			}

			notifyScanDidEnd();
		}
	}

	/**
	 * Creates one watcher for the root and one for each typed public directory. They are keyed by
	 * path, so a duplicate path replaces the earlier watcher before any of them starts; then all
	 * are started.
	 */
	private void startObserving() {
		FileSystemWatcher rootWatcher = new FileSystemWatcher(this.rootPath, this);
		fileObservers.put(this.rootPath, rootWatcher);
		
	  for (ArrayList<File> dirs: dirsByType.values()) {
		  for (File dir: dirs) {
			  String path = dir.getAbsolutePath();
			  	
			  FileSystemWatcher watcher = new FileSystemWatcher(path, this);
			  fileObservers.put(path, watcher);
		  }
	  }
		
		for (FileSystemWatcher watcher: fileObservers.values()) {
			watcher.startWatching();
			log("observing: " + watcher.getPath());
		}
	}

	/**
	 * Stops every watcher; they stay in fileObservers.
	 */
	private void stopObserving() {
		for (FileSystemWatcher watcher: fileObservers.values()) {
			watcher.stopWatching();
		}
	}

	/**
	 * Collects the canonical root of each local device (code 3) from DeviceManager, using the
	 * absolute path when canonicalisation fails. The roots are sorted with RootPathComparator so
	 * that isInScanRoot can take the first match.
	 */
	private void refreshRootPaths() {
		DeviceManager dm = DeviceManager.getInstance();
		// local devices
		List<MediaDevice> devices = dm.getDevicesByType(3);
		ArrayList<String> roots = new ArrayList<String>();

		for (MediaDevice device : devices) {
			String path;
			File dir = ((LocalDevice) device).getRootDir();
			try {
				path = dir.getCanonicalPath();
			}
			catch (Exception e) {
				path = dir.getAbsolutePath();
			}
			roots.add(path);
		}

		Collections.sort(roots, new RootPathComparator(this));
		log("root paths: " + roots);
		this.rootPaths = roots;
	}
	/**
	 * Exceptions thrown by the listener are caught so the scan goes on.
	 */
	private void notifyScanWillBegin() {
		ScanListener listener = getListener();

		log("willBeginScanSession");
		if (listener != null) {
			try {
				listener.onScanWillBegin(this);
			}
			catch (Exception e) {
			}
		}
	}

	private void notifyScanDidEnd() {
		ScanListener listener = getListener();

		log("didEndScanSession");
		if (listener != null) {
			try {
				listener.onScanDidEnd(this);
			}
			catch (Exception e) {
			}
		}
	}

	public String toSbxPath(String path) {
		return "sbx:/" + path;
	}

	public ScanListener getListener() {
		synchronized (this.stateLock) {
			return this.listener;
		}
	}

	public void setListener(ScanListener listener) {
		synchronized (this.stateLock) {
			this.listener = listener;
		}
	}

	/**
	 * Called on FileObserver's thread. The event is kept when the watched directory itself was
	 * deleted (1024 is FileObserver.DELETE_SELF) or when the named file has a supported extension;
	 * a kept event requests a scan.
	 */
	protected void onFileSystemEvent(int event, String path) {
		this.log("fileSystemDidChange(" + event + ", " + path + ")");

		int DELETE_SELF = 1024;

		boolean accepted = (event == DELETE_SELF) || isRelevantFile(new File(path));
		
		if (!accepted) {
			this.log("FS event DROPPED");
			return;
		}

		requestScan2();
	}

	/**
	 * Called by MediaStoreObserver; any change requests a rescan.
	 */
	protected void onMediaStoreChanged() {
		this.log("mediaStoreDidChange()");
		requestScan2();
	}
	
	private void log(String message) {
		AppLog.debug("RP-MediaScanner", message + "    [" + this.sourceId + "]");
	}
	
	/**
	 * Called only from start() while handlerLock is held; Java monitors are reentrant, so the
	 * nested lock does not block.
	 */
	private void requestInit2() {
		synchronized (this.handlerLock) {
			if (this.handler != null) {
				log("requestInit()");
				this.handler.sendEmptyMessage(MSG_INIT);
			}
		}
	}

	/**
	 * Removes every queued scan and delayed ScanRequest before queueing MSG_QUIT, so the quit is
	 * the next message handled after the current one.
	 */
	private void requestQuit2() {
		synchronized (this.handlerLock) {
			if (this.handler != null) {
				log("requestQuit()");
				this.handler.removeCallbacksAndMessages(null);
				this.handler.sendEmptyMessage(MSG_QUIT);
			}
		}
	}

	/**
	 * Queues MSG_SCAN unless there is no handler, a quit is queued, or a scan is already waiting,
	 * so repeated requests collapse into one. A request made while a scan runs is still queued,
	 * because the running message has already left the queue.
	 */
	public void requestScan2() {
		synchronized (this.handlerLock) {
			if (this.handler == null || this.handler.hasMessages(MSG_QUIT) || this.handler.hasMessages(MSG_SCAN)) {
				return;
			}
			
			log("requestScan()");
			this.handler.sendEmptyMessage(MSG_SCAN);
		}
	}
	
	/**
	 * Creates the scan thread and its handler only when none exists, so a second call while
	 * running does nothing. The handler uses this object as its callback, so handleMessage runs on
	 * the new thread.
	 */
	public void start() {
		synchronized (this.handlerLock) {
			if (this.scanThread == null) {
				this.scanThread = new HandlerThread("scanner");
				this.scanThread.start();
		
				this.handler = new Handler(this.scanThread.getLooper(), this);
				requestInit2();
			}
		}
	}

	/**
	 * Queues the quit and waits for the scan thread to end unless called from that thread. It then
	 * clears the handler and thread only if start() has not replaced them in the meantime, so a
	 * later start() makes a new thread.
	 */
	public void stop() {
		HandlerThread thread;
		synchronized (this.handlerLock) {
			thread = this.scanThread;
			if (thread != null) {
				requestQuit2();
			}
		}
		// Joined outside the lock: a scan still running takes it to ask for its next pass (and
		// finds the quit queued). Joining from the scan thread itself would wait forever.
		if (thread != null && Thread.currentThread() != thread) {
			try {
				thread.join();
			}
			catch (InterruptedException e) {
			}
		}
		synchronized (this.handlerLock) {
			if (thread != null && this.scanThread == thread) {
				this.handler = null;
				this.scanThread = null;
			}
		}
	}

	/**
	 * Undoes one disableScanning2; a call made when the count is already 0 does nothing. If a scan
	 * was refused while disabled, it is requested now. That scan rechecks disableCount and marks
	 * itself pending again if other disables remain.
	 */
	public void enableScanning2() {
		log("enableScanning()");
		boolean requestScan = false;
		synchronized (stateLock) {
			if (disableCount > 0) {
				disableCount--;
				if (disableCount < 0) {
					disableCount = 0;
				}
				if (pendingScan) {
					pendingScan = false;
					requestScan = true;
				}
			}
		}
		if (requestScan) {
			requestScan2();
		}
	}

	/**
	 * Polls every 100 ms until no scan is running, then raises disableCount under the same lock.
	 * After it returns, no new pass starts until enableScanning2 has been called as many times. It
	 * must not be called on the scan thread during a scan, because scanning would never clear.
	 */
	public void disableScanning2() {
		log("disableScanning()");
		
		// wait until no scan is running
		while (true) {
			synchronized (stateLock) {
				if (!scanning) {
					disableCount++;
					break;
				}
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	} 

	/** Dispatches scanner messages on the scanner thread. */
	@Override
	public boolean handleMessage(Message msg) {
		// An exception from any handler is printed and caught so the looper keeps running;
		// returning true marks every message as handled.
		try {
			log("handleMessage(" + msg.what + ") [BEGIN]");
			
			switch (msg.what) {
				case MSG_INIT:
					init(msg);
					break;
		
				case MSG_SCAN:
					handleScan(msg);
					break;
		
				case MSG_QUIT:
					handleQuit(msg);
					break;

				default:
					break;
			}
			log("handleMessage(" + msg.what + ") [END]");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Opens a new camera window and clears resumedAt, so camera-roll items scanned from now on
	 * count until markResumed plus the tolerance.
	 */
	public void markSuspended() {
		synchronized(stateLock) {
			this.pausedSince = System.currentTimeMillis();
			this.resumedAt = -1;
		}
	}
	
	/**
	 * The window now closes RECENT_TOLERANCE_MS after this time.
	 */
	public void markResumed() {
		synchronized(stateLock) {
			this.resumedAt = System.currentTimeMillis();
		}
	}
}
