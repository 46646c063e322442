/*
 * Receives a device's fetched children as a map, or an exception.
 */
package unnamed;

import java.util.HashMap;

public interface CloudResponseCallback {
    void onChildren(MediaDevice mediaDevice, HashMap<String, Object> hashMap, Exception exception);
}
