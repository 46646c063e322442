package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;

/**
 * Runs on the activity thread and wakes the handler thread waiting on this object.
 */
public class ThumbnailRequest implements Runnable, ImageCallback {
	final ThumbnailHandler owner;
	
	private URL source;
	private int width;
	private int height;
	
	public ThumbnailRequest(ThumbnailHandler owner, URL source) {
		this.owner = owner;
		this.source = source;
		this.width = -1;
		this.height = -1;
	}
	
	public ThumbnailRequest(ThumbnailHandler owner, URL source, int width, int height) {
		this.owner = owner;
		this.source = source;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Method that will be called from the loader.
	 */
	@Override
	public void onImageLoaded(URL url, Bitmap bitmap, Exception error) {
		// Initialize bitmap first to null so in case we are not successful
		// the sender will see that loading failed
		owner.thumbnail = null;
		
		if (error == null && bitmap != null) {
			owner.thumbnail = bitmap;
		}
		
		// Notifies whether or not loading worked; on failure thumbnail stays null.
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void run() {
		// A synchronous hit notifies at once; otherwise onImageLoaded does so later.
		owner.thumbnail = ImageLoader.getInstance().load(source, width, height, 3, true, this);
		if (owner.thumbnail != null) {
			synchronized (this) {
				notify();
			}
		}
	}
}
