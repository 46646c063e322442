package unnamed;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

/**
 * Forwards changes in the media store content provider to the scanner.
 */
class MediaStoreObserver extends ContentObserver {
	private Cursor cursor;
	private MediaScanner scanner;
	
	public MediaStoreObserver(Cursor cursor, MediaScanner scanner) {
  	// This Handler binds to the constructing thread's looper. Here that is the scan thread, where
  	// onChange then runs.
  	super(new Handler());
	  this.cursor = cursor;
    this.scanner = scanner;
	}

	public Cursor getCursor() {
		return cursor;
	}
	
	@Override
	public void onChange(boolean selfChange) {
    scanner.onMediaStoreChanged();
	}
}
