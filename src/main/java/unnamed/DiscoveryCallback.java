/*
 * Receives DeviceBase discovery events; DeviceBase calls both under its lock.
 */
package unnamed;

import java.util.HashMap;

public interface DiscoveryCallback {
    void onDeviceFound(DeviceBase deviceBase, MediaDevice mediaDevice);

    int onDiscoveryData(DeviceBase deviceBase, HashMap<String, String> hashMap);
}
