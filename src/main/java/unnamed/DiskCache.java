/*
 * Stores bitmaps and raw streams as files under the app's files/images directory, with an
 * in-memory key-to-entry map mirrored in the SQLite table ZCACHE. open must run before any other
 * call: it opens the database, sets the directory and map, then fills the map from the table. put
 * and putStream write the file, update the map and upsert the row, then evict the least recently
 * accessed entries once the recorded sizes exceed maxSize. get, put, putStream, remove and size
 * synchronize on lock; open and close do not.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.ui.application.App;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public final class DiskCache implements Closeable
{	
	public DiskCache()
	{
		lock = new Object();
		// 805306368 bytes is 768 MiB (768 × 1024 × 1024).
		maxSize = 805306368L;
		// Only builds the helper; the database itself is opened later by open.
		dbHelper = new CacheDatabaseHelper(this, App.getInstance());
	}
	
	/**
	 * The key is not used: names are random UUIDs, so two keys do not share a file. A content type
	 * of "png" gives a name of the form <uuid>.png; null or empty gives no extension.
	 */
	private String generateFileName(String key, String contentType)
	{
		String extension = (contentType == null || contentType.length() <= 0) ? "" : ("." + contentType);
		String filename = UUID.randomUUID().toString();
		return filename + extension;
	}
	
	// removes least recently used entries until at least the given amount is freed
	private void evict(long bytesToEvict)
	{
		// Iterating a copy lets remove change the map during the loop without a
		// ConcurrentModificationException.
		ArrayList<CacheEntry2> cachedImages = new ArrayList<CacheEntry2>(entries.values());
		// Oldest lastAccess first; entries loaded from the table keep lastAccess 0, so they go
		// before anything written or read since open.
		Collections.sort(cachedImages, new LastAccessComparator(this));
		long evictingBytesCount = 0L;
		int size = cachedImages.size();
		for(int i = 0; i < size; i++)
		{
			CacheEntry2 item = cachedImages.get(i);
			remove(item.key);
			// remove keeps an entry whose database delete failed, so only entries actually dropped
			// count toward the freed total. Example: asking for 100 bytes with the oldest sizes 60
			// then 50 removes both and stops at 110.
			if(!entries.containsKey(item.key))
			{
				evictingBytesCount += item.size;
				if(evictingBytesCount >= bytesToEvict)
					break;
			}
		}
	}
	
	/**
	 * Fills entries from every ZCACHE row; lastAccess is not stored in the table, so it stays 0.
	 * Any exception ends loading quietly, keeping the rows read before it.
	 */
	private void loadIndex()
	{
		Cursor cur = null;
		try
		{
			cur = database.rawQuery("SELECT * FROM ZCACHE", null);
			if(cur.moveToFirst())
			{
				int keyIndex = cur.getColumnIndex("KEY");
				int fileNameIndex = cur.getColumnIndex("FILENAME");
				int sizeIndex = cur.getColumnIndex("FILESIZE");
				do
				{
					CacheEntry2 item = new CacheEntry2();
					item.key = cur.getString(keyIndex);
					item.fileName = cur.getString(fileNameIndex);
					item.size = cur.getLong(sizeIndex);
					entries.put(item.key, item);
				} while(cur.moveToNext());
			}
		} catch(Exception e) {
		} finally {
			if(cur != null)
				cur.close();
		}
	}
	
	/**
	 * Sums the sizes recorded in the map, not the sizes of the files on disk.
	 */
	public long size()
	{
		long size = 0L;
		synchronized(lock)
		{
			for(CacheEntry2 item : entries.values())
				size += item.size;

			return size;
		}
	}
	
	/**
	 * Returns null when the key is unknown, the file is gone or decoding fails; a missing file
	 * does not remove the entry. lastAccess is refreshed on every path that did not throw,
	 * including a null decode.
	 */
	public Bitmap get(String key, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		synchronized(lock)
		{
			CacheEntry2 item = entries.get(key);
			if(item != null)
			{
				try
				{
					File file = new File(directory, item.fileName);
					String filePath = file.getAbsolutePath();
					if(!file.exists()) {
						bitmap = null;
					} else {
						bitmap = BitmapFactory.decodeFile(filePath, options);
					}
				} catch(Throwable t)
				{
					return bitmap;
				}
				item.lastAccess = System.currentTimeMillis();
			}
			return bitmap;
		}
	}
	
	/**
	 * File deletion errors are ignored; the map entry is dropped only after the table row is
	 * deleted, so a database failure leaves the key indexed.
	 */
	public void remove(String key)
	{
		synchronized(lock)
		{
			CacheEntry2 item = entries.get(key);
			if(item != null)
			{
				try
				{
					File file = new File(directory, item.fileName);
					if(file.exists())
						file.delete();
				}
				catch(Exception e) { }
				try
				{
					database.execSQL("DELETE FROM ZCACHE WHERE KEY = ?", new String[] {
						key
					});
					entries.remove(key);
				} catch(Exception e) { }
			}
		}
	}
	
	/**
	 * Writes the bitmap as PNG, reusing the existing file name for a known key so the old file is
	 * overwritten. The map changes only after the file is fully written; if writing throws after
	 * the stream opened, the file is deleted and the key dropped, even for a key that was already
	 * cached.
	 */
	public void put(String key, Bitmap bitmap)
	{
		if(bitmap == null)
            return;
        synchronized(lock)
        {
            String fileName;
            CacheEntry2 item;
            File file = null;
            OutputStream output = null;
            try
            {
                // The mkdir result is not checked here; isDirectory below decides whether to go
                // on.
                if(!directory.exists())
                    directory.mkdir();
                if(!directory.isDirectory())
                    return;
                item = entries.get(key);
                if(item != null)
                    fileName = item.fileName;
                else
                    fileName = generateFileName(key, "png");
                if(fileName == null)
                    return;
                file = new File(directory, fileName);
                if(file.exists())
                    file.delete();
                output = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
                output.flush();
                output.close();
                if(item == null)
                {
                    item = new CacheEntry2();
                    item.key = key;
                    entries.put(key, item);
                }
                item.fileName = fileName;
                // The size comes from the written file, so eviction counts the bytes actually
                // stored.
                item.size = file.length();
                item.lastAccess = System.currentTimeMillis();
            }
            catch(Exception e)
            {
                if(output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch(Exception e2) { }
                    file.delete();
                    entries.remove(key);
                }
                return;
            }
            try
            {
                // Key and file name are bound as parameters; the size, a long, is written into the
                // SQL text.
                database.execSQL((new StringBuilder()).append("INSERT OR REPLACE INTO ZCACHE (KEY, FILENAME, FILESIZE) VALUES ").append("(?, ?, ").append(item.size).append(")").toString(), new String[] {
                    key, fileName
                });
            }
            catch(Exception e)
            {
                // If the row cannot be written, the file and map entry are dropped so the map and
                // table stay in step.
                if(file != null)
                    file.delete();
                entries.remove(key);
                return;
            }
            // Eviction frees at least the overshoot: with 900 MiB recorded, evict is asked for 132
            // MiB.
            long size = size();
            if(size > maxSize)
                evict(size - maxSize);
        }
	}
	
	/**
	 * Copies a stream to a file, using contentType as the extension for new keys. The stream is
	 * read to its end but not closed here, so the caller keeps ownership of it.
	 */
	public void putStream(String key, InputStream in, String contentType)
	{
		if(in == null)
            return;
        synchronized(lock)
        {
            String fileName;
            CacheEntry2 item;
            File file = null;
            OutputStream output = null;
            int read;
            byte buffer[];
            try
            {
                if(!directory.exists())
                {
                    // Unlike put, a failed mkdir stops here.
                    if(!directory.mkdir())
                        return;
                } else
                if(!directory.isDirectory())
                    return;
                item = entries.get(key);
                if(item != null)
                    fileName = item.fileName;
                else
                    fileName = generateFileName(key, contentType);
                if(fileName == null)
                    return;
                file = new File(directory, fileName);
                if(file.exists())
                    file.delete();
                output = new BufferedOutputStream(new FileOutputStream(file));
                buffer = new byte[4096];
                while((read = in.read(buffer)) != -1) 
                    output.write(buffer, 0, read);
                output.close();
                if(item == null)
                {
                    item = new CacheEntry2();
                    item.key = key;
                    entries.put(key, item);
                }
                item.fileName = fileName;
                item.size = file.length();
                item.lastAccess = System.currentTimeMillis();
            } catch(Exception e)
            {
                if(output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch(Exception e2) { }
                    file.delete();
                    entries.remove(key);
                }
                return;
            }
            try
            {
                database.execSQL((new StringBuilder()).append("INSERT OR REPLACE INTO ZCACHE (KEY, FILENAME, FILESIZE) VALUES ").append("(?, ?, ").append(item.size).append(")").toString(), new String[] {
                        key, fileName
                    });
            }
            catch(Exception e)
            {
                if(file != null)
                    file.delete();
                entries.remove(key);
                return;
            }
            long size = size();
            if(size > maxSize)
                evict(size - maxSize);
        }
	}
	
	/**
	 * Does nothing while a database is open; after close, the next open rebuilds the map from the
	 * table, so lastAccess values set in this session are lost.
	 */
	public void open()
	{
		if(database == null)
		{
			database = dbHelper.getWritableDatabase();
			File cacheDir = App.getInstance().getFilesDir();
			directory = new File(cacheDir, "images");
			entries = new HashMap<String, CacheEntry2>();
			loadIndex();
		}
	}
	
	/**
	 * Public so callers can hold it across several calls; Java monitors are reentrant, which lets
	 * evict call remove while put already holds it.
	 */
	public final Object lock;
	private long maxSize;
	private File directory;
	/**
	 * Null until open; keyed by the caller's cache key.
	 */
	private HashMap<String, CacheEntry2> entries;
	private CacheDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	
	@Override
	public void close() {
		dbHelper.close();
		database = null;
		
	}
}
