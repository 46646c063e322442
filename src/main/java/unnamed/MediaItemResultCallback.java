/*
 * Callback receiving a MediaItem result together with an Exception describing any failure.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

public interface MediaItemResultCallback {
	void onResult(MediaItem item, Exception error);
}
