package com.altarel.IMP.suggestedstories;

import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;

/**
 * Picks the story the preview story promotion tells of: the newest story no notification has
 * told of yet.
 */
public class PreviewStoryPicker {

    /** Stories whose notified bit (0x100000) is clear. */
    public static MediaQueryResult query() {
        MediaQuery query = new MediaQuery(1);
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(8), MediaItemGroup.TYPE_MASK, 0));
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(0x100000), MediaEntity.FLAGS, 10));
        return MediaLibrary.getInstance().queryAll(query);
    }

    /** The candidate with the latest sort date, or null when there is none. */
    public MediaContainer pick(MediaQueryResult candidates) {
        MediaContainer newest = null;
        if (candidates == null) {
            return null;
        }
        for (Object entity : candidates) {
            if (entity instanceof MediaContainer) {
                MediaContainer container = (MediaContainer) entity;
                if (container.getSortDate() != null && (newest == null
                        || container.getSortDate().after(newest.getSortDate()))) {
                    newest = container;
                }
            }
        }
        return newest;
    }
}
