/*
 * Holds a key, a callback and the list of items waiting for a collection on a device.
 */
package unnamed;

import java.util.ArrayList;

class PendingCollection {
	final CloudDevice device;
	
	String key;
    DeviceCallback callback;
    ArrayList<MediaLibraryItem> items;
    
    PendingCollection( CloudDevice paramCloudDevice )
    {
        device = paramCloudDevice; 
    }
}
