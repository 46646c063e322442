package unnamed;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

/**
 * Called by SharedMediaLoader once all three of its fetches have finished.
 */
public interface MediaListener {
	public void onMediaLoaded(List<MediaItem> list);
}
