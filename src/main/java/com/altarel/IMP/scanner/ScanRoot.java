package com.altarel.IMP.scanner;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A storage folder the scanner owns (a device root) and what a scan found under it. A scan
 * collects items and their folder albums; endScan stores them in the library. After a full scan
 * the library is reconciled with exactly what was found, so items of removed files leave it;
 * other scans only add and update.
 */
final class ScanRoot
{
    /** The root's path, as registered. */
    final String name;
    /** Canonical path, for prefix matching. */
    final String path;
    /** The id of the device of the root's storage volume (its volume name): the root's items carry it. */
    final String deviceId;
    /** Where the root keeps its repository files. */
    final File repositoryPath;
    /** Folder albums made during the scan, by folder path. */
    final HashMap<String, MediaItemGroup> groupCache = new HashMap<String, MediaItemGroup>();

    private final LinkedHashMap<String, MediaItem> found = new LinkedHashMap<String, MediaItem>();
    private final LinkedHashMap<String, MediaItem> seenInFullScan = new LinkedHashMap<String, MediaItem>();
    private boolean fullScanDone;
    /** Between beginFullScan and the full scan's end: its pages keep what they saw and their albums. */
    private boolean inFullScan;
    private volatile boolean aborted;

    ScanRoot(String name, File repositoryPath) throws IOException
    {
        this.name = name;
        this.path = new File(name).getCanonicalPath();
        String volumeName = StorageHelper.getInstance().getVolumeName(path);
        this.deviceId = volumeName != null ? volumeName : name;
        this.repositoryPath = repositoryPath;
    }

    void beginScan()
    {
        found.clear();
        aborted = false;
    }

    /** A full scan starts: it reconciles with what it sees itself, over all its pages. */
    void beginFullScan()
    {
        seenInFullScan.clear();
        groupCache.clear();
        inFullScan = true;
    }

    /**
     * Notes an item found in the scan, in its folder album.
     */
    void addItem(MediaItem item, MediaItemGroup album)
    {
        if (item == null)
        {
            return;
        }
        found.put(item.getPersistentId(), item);
        seenInFullScan.put(item.getPersistentId(), item);
        if (album != null)
        {
            // the library links an item to its groups through their persistent ids
            item.setGroupIds(Collections.singletonList(album.getPersistentId()));
            if (!album.getItems().contains(item))
            {
                album.addItem(item);
            }
        }
    }

    void abortScan()
    {
        aborted = true;
    }

    void incrementalScanCompleted()
    {
    }

    void flashScanCompleted()
    {
    }

    void fullScanCompleted()
    {
        fullScanDone = true;
    }

    /**
     * Stores what the scan found: a completed full scan replaces the root's items and albums in
     * the library; any other scan adds and updates only.
     */
    void endScan()
    {
        MediaLibrary library = MediaLibrary.getInstance();
        if (library == null || aborted)
        {
            found.clear();
            seenInFullScan.clear();
            groupCache.clear();
            inFullScan = false;
            return;
        }
        List<MediaItemGroup> albums = new ArrayList<MediaItemGroup>(groupCache.values());
        if (fullScanDone)
        {
            library.reconcileDevice(deviceId, new ArrayList<MediaItem>(seenInFullScan.values()), albums);
            fullScanDone = false;
            inFullScan = false;
            seenInFullScan.clear();
        }
        else if (!found.isEmpty())
        {
            library.reconcileChanges(deviceId, null, new ArrayList<MediaItem>(found.values()), null, albums);
        }
        found.clear();
        if (!inFullScan)
        {
            groupCache.clear();
        }
    }

    /**
     * How many library items are under the path (only directly in it with directOnly).
     */
    int countItems(String folder, boolean directOnly)
    {
        MediaLibrary library = MediaLibrary.getInstance();
        if (library == null)
        {
            return 0;
        }
        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(name, MediaEntity.PATH, 0));
        int count = 0;
        String prefix = folder.endsWith(File.separator) ? folder : folder + File.separator;
        for (Object record : library.queryAll(query))
        {
            MediaItem item = (MediaItem) record;
            String itemPath = item.getAssetUrl() != null ? item.getAssetUrl().getPath() : null;
            if (itemPath != null && itemPath.startsWith(prefix)
                    && (!directOnly || itemPath.indexOf(File.separatorChar, prefix.length()) < 0))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * The root's Download folder, or null when it has none.
     */
    File getDownloadsFolder()
    {
        File folder = new File(path, "Download");
        return folder.isDirectory() ? folder : null;
    }

    @Override
    public String toString()
    {
        return "ScanRoot(" + name + ")";
    }
}
