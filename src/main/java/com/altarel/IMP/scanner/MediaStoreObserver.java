package com.altarel.IMP.scanner;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Forwards changes in one of the media store's tables to the scanner as an incremental scan of
 * all media types, unless paused (while the scanner itself has the system scanner add files).
 */
class MediaStoreObserver extends ContentObserver
{
    private final MediaScanner scanner;
    private volatile boolean paused;

    public MediaStoreObserver(MediaScanner scanner)
    {
        super(new Handler(Looper.getMainLooper()));
        this.scanner = scanner;
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        if (!paused)
        {
            scanner.requestIncrementalScan(MediaScanner.MEDIA_TYPE_VIDEO | MediaScanner.MEDIA_TYPE_PHOTO
                    | MediaScanner.MEDIA_TYPE_MUSIC, null);
        }
    }
}
