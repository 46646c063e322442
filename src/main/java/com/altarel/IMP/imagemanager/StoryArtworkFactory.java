package com.altarel.IMP.imagemanager;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.URL;

/**
 * Picks the artwork of a story made from items (a collage): the artwork of its first item that has
 * one, else the first item's own URL (photos are their own artwork).
 */
public final class StoryArtworkFactory {
    private StoryArtworkFactory() {
    }

    /** time is when the story was made; the artwork does not depend on it. */
    public static URL createArtwork(MediaItemGroup story, long time) {
        for (MediaItem item : story.getItems()) {
            URL artwork = item.getArtworkURL();
            if (artwork != null) {
                return artwork;
            }
        }
        return story.getItems().isEmpty() ? null : story.getItems().get(0).getUrl();
    }
}
