/*
 * Builds one library query for a curation pass: two property predicates, a descending sort on
 * release date and a row limit, then runs it through queryAll.
 */
package com.altarel.IMP.curation;

import com.altarel.IMP.medialibrary.EmptyMediaQueryResult;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaSortOrder;

/**
 * The items a curation pass works on: photos not curated yet, newest first.
 */
final class CurationItemSource
{
    private CurationItemSource()
    {
    }

    static MediaQueryResult<MediaItem> queryItemsForCuration(int maxItems)
    {
        MediaLibrary library = MediaLibrary.getInstance();
        // A missing library or a non-positive limit gives an empty result rather than null, so
        // callers can iterate without checking.
        if (library == null || maxItems <= 0)
        {
            return new EmptyMediaQueryResult<MediaItem>();
        }
        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0x10000), MediaItem.MEDIA_TYPE, 8));
        query.addPredicate(new MediaPropertyPredicate(null, MediaItem.curationScoreKey, 0));
        query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, false));
        // Caps the result at maxItems rows after the sort; for example, 50 gives at most the 50
        // matches with the latest release dates.
        query.setLimit(0, maxItems);
        return library.queryAll(query);
    }
}
