package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;

/**
 * Looks a cloud record up in the library by its persistent id: how many items (or, with
 * groups set, albums) hold it.
 */
public class ItemLookup {

    public int find(String persistentId, boolean groups) {
        if (persistentId == null) {
            return 0;
        }
        MediaQuery query = new MediaQuery(groups ? 1 : 0);
        query.addPredicate(new MediaPropertyPredicate(persistentId, MediaEntity.PERSISTENT_ID, 0));
        return MediaLibrary.getInstance().countEntities(query);
    }
}
