package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.RealTimesGroup;

/**
 * Lookback stories: stories marked with the lookback flag (0x1000000, RealTimesGroup.setLookbackFlag).
 */
public final class LookbackStories {

    private LookbackStories() {
    }

    /** The lookback stories that no notification has told of yet (notified bit 0x100000 clear). */
    public static MediaQueryResult<RealTimesGroup> queryLookbackGroups() {
        MediaQuery query = new MediaQuery(1);
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(8), MediaItemGroup.TYPE_MASK, 0));
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0x1000000), MediaEntity.FLAGS, 8));
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0x100000), MediaEntity.FLAGS, 10));
        return MediaLibrary.getInstance().queryAll(query);
    }
}
