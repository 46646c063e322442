/*
 * Delivers item properties keyed by PropertyKey, a completeness flag, a count and any error.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;
import java.util.HashMap;

public interface ItemCallback {
    void onProperties(MediaDevice mediaDevice, HashMap<PropertyKey, Object> hashMap, boolean complete, int count, Exception exception);
}
