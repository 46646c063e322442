/*
 * Looks up a media item by name, limited to the ids of devices that DeviceManager reports for type
 * 3, by running one MediaLibrary query with two conditions; the first match or null is returned.
 * getInstance creates the shared instance on first use without locking.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds a media item by name on the local devices.
 */
public class MediaItemFinder {
    public static MediaItemFinder instance = null;
    public static MediaItemFinder getInstance() {
        if(instance == null){
            instance = new MediaItemFinder();
        }
        return instance;
    }

    public MediaItem findMediaItem(String name){
        MediaItem media;

        // matches the name on one of the local devices
        LibraryQuery mediaQuery = new LibraryQuery(0);
        PropertyPredicate namePredicate = new PropertyPredicate(name,  MediaItem.PROPERTY_NAME, 0);
        // The id set from getDeviceIds is passed whole as one predicate value, and it is added
        // even when empty.
        PropertyPredicate pp2 = new PropertyPredicate(getDeviceIds(), MediaItem.PROPERTY_DEVICE_ID, 4);
        mediaQuery.addCondition(namePredicate);
        mediaQuery.addCondition(pp2);
        List items = MediaLibrary.getInstance().queryEntities(mediaQuery);
        // Only the first of several matches is used, in whatever order queryEntities returns them.
        if(items != null && items.size()>0) {
            media = (MediaItem)items.get(0);
        }else{
            media = null;
        }

        return media;
    }

    private Set<String> getDeviceIds()
    {
        // collects the ids of the local devices
        List <MediaDevice> allDevices = DeviceManager.getInstance().getDevicesByType(3);
        // A set drops duplicate ids.
        Set <String> deviceIDList = new HashSet<String>();
        for(MediaDevice device : allDevices)
        {
            deviceIDList.add(device.getId());
        }
        return deviceIDList;
    }



}
