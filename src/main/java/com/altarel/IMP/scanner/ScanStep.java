package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.io.File;

/**
 * One kind of media the scanner reads from the system media store (photos, videos or music):
 * each record whose file is under an active scan root becomes a library item in its folder album.
 */
abstract class ScanStep
{
    /**
     * Told after each page of records, so a long scan commits as it goes.
     */
    interface ScanStepListener
    {
        void onRecordsScanned(ScanStep step, int count) throws AbortedException;
    }

    protected final MediaScanner scanner;
    /** The latest date added (seconds) of the records scanned. */
    private long mostRecentDateAdded;

    ScanStep(MediaScanner scanner)
    {
        this.scanner = scanner;
    }

    /** The scanner's type bit of this step (MEDIA_TYPE_*). */
    abstract int getMediaType();

    /** The library media type bits of this step's items. */
    abstract int getItemMediaType();

    abstract Uri getContentUri();

    long getMostRecentDateAdded()
    {
        return mostRecentDateAdded;
    }

    /**
     * Scans up to limit records added after the date (seconds), newest first or oldest first,
     * and returns how many became items.
     */
    int scan(int limit, long sinceSeconds, boolean newestFirst) throws AbortedException
    {
        return scanRange(limit, sinceSeconds, newestFirst, 0);
    }

    /**
     * Scans in pages of pageSize records (oldest first), telling the listener after each page.
     */
    int scanInPages(int pageSize, int limit, long sinceSeconds, ScanStepListener listener) throws AbortedException
    {
        int total = 0;
        int offset = 0;
        while (total < limit)
        {
            int before = offset;
            int count = scanPage(Math.min(pageSize, limit - total), sinceSeconds, offset);
            offset += pageRecords;
            total += count;
            if (listener != null)
            {
                listener.onRecordsScanned(this, count);
            }
            if (offset == before || pageRecords < pageSize)
            {
                break;
            }
        }
        return total;
    }

    private int pageRecords;

    private int scanPage(int pageSize, long sinceSeconds, int offset) throws AbortedException
    {
        return scanRange(pageSize, sinceSeconds, false, offset);
    }

    private int scanRange(int limit, long sinceSeconds, boolean newestFirst, int offset) throws AbortedException
    {
        pageRecords = 0;
        int count = 0;
        Cursor cursor = null;
        try
        {
            cursor = scanner.getContentResolver().query(getContentUri(), null,
                    MediaStore.MediaColumns.DATE_ADDED + " > ?", new String[] { String.valueOf(sinceSeconds) },
                    MediaStore.MediaColumns.DATE_ADDED + (newestFirst ? " DESC" : " ASC"));
            if (cursor == null)
            {
                return 0;
            }
            if (offset > 0 && !cursor.moveToPosition(offset - 1))
            {
                return 0;
            }
            while (count < limit && cursor.moveToNext())
            {
                scanner.checkAbort();
                pageRecords++;
                if (scanRecord(cursor))
                {
                    count++;
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Scans the media store record of one file; true when it became an item.
     */
    boolean scanPath(String path) throws AbortedException
    {
        Cursor cursor = null;
        try
        {
            cursor = scanner.getContentResolver().query(getContentUri(), null, MediaStore.MediaColumns.DATA + " = ?",
                    new String[] { path }, null);
            return cursor != null && cursor.moveToFirst() && scanRecord(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    private boolean scanRecord(Cursor cursor)
    {
        String path = string(cursor, MediaStore.MediaColumns.DATA);
        if (path == null || !new File(path).exists())
        {
            return false;
        }
        ScanRoot root = scanner.findRootIgnoringExcluded(path);
        if (root == null)
        {
            return false;
        }
        long dateAdded = number(cursor, MediaStore.MediaColumns.DATE_ADDED);
        long modified = number(cursor, MediaStore.MediaColumns.DATE_MODIFIED) * 1000L;
        MediaItem item = MediaItemFactory.createMediaItem(path, root, getItemMediaType(),
                number(cursor, MediaStore.MediaColumns.SIZE), modified != 0 ? modified : new File(path).lastModified(),
                (int) number(cursor, MediaStore.MediaColumns.WIDTH), (int) number(cursor, MediaStore.MediaColumns.HEIGHT),
                number(cursor, MediaStore.MediaColumns.DURATION));
        String title = string(cursor, MediaStore.MediaColumns.TITLE);
        if (title != null && !title.isEmpty())
        {
            item.setTitle(title);
        }
        // where the photo or video was taken, as the media store read it from the file
        int latitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        int longitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);
        if (latitude >= 0 && longitude >= 0 && !cursor.isNull(latitude) && !cursor.isNull(longitude))
        {
            item.setGeoLocation(cursor.getDouble(latitude), cursor.getDouble(longitude));
        }
        MediaItemGroup album = scanner.getOrCreateMediaItemGroup(path, true, root);
        root.addItem(item, album);
        if (dateAdded > mostRecentDateAdded)
        {
            mostRecentDateAdded = dateAdded;
        }
        return true;
    }

    private static String string(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    private static long number(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : 0L;
    }
}
