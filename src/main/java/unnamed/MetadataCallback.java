/*
 * Delivers an item's metadata map, a completeness flag and any error.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;
import java.util.HashMap;

public interface MetadataCallback {
    void onComplete(MediaDevice mediaDevice, HashMap<PropertyKey, Object> hashMap, boolean complete, Exception exception);
}
