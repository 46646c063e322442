package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

import java.util.HashMap;

/**
 * Receives the properties a device fetched for an item: the values, whether they came from the
 * cache, the playback URL type and the error, if any.
 */
public interface PropertiesCallback extends ItemCallback {
    void onProperties(MediaDevice device, HashMap<PropertyKey, Object> properties, boolean fromCache, int urlType, Exception error);
}
