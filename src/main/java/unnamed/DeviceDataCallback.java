/*
 * Delivers a device's result map together with any exception raised.
 */
package unnamed;

import java.util.HashMap;

public interface DeviceDataCallback {
    void onComplete(MediaDevice mediaDevice, HashMap<String, Object> hashMap, Exception exception);
}
