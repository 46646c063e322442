package com.altarel.IMP.suggestedstories;

import android.content.Context;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Makes suggested stories from the photos and videos this device gained since the last run: the
 * new items form one story candidate, which ProtoStoriesIncubator presents as a video story (or a
 * collage). The video stories and collages are added to the library, where RTGrouper sees them arrive and
 * notifies the newest. One run at a time, on a low-priority thread.
 */
public final class StoryGenerator implements Runnable {

    private static final String TAG = "RP-StoryGenerator";

    /** When the last run started: the next run takes the items released since then. */
    private static final String LAST_RUN_KEY = "story_generator_last_run";

    /** A first run looks back one week. */
    private static final long FIRST_RUN_WINDOW = 7L * 24 * 60 * 60 * 1000;

    private static StoryGenerator instance;

    private final Context context;
    private Thread thread;

    private StoryGenerator(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new StoryGenerator(context);
        }
    }

    public static synchronized StoryGenerator getInstance() {
        return instance;
    }

    /** Ends the running pass (if any) and forgets the generator. */
    public static synchronized void shutdown() {
        if (instance != null) {
            Thread running = instance.thread;
            if (running != null) {
                running.interrupt();
            }
            instance = null;
        }
    }

    /** Starts a pass unless one is running. */
    public synchronized void start() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(this, "StoryGenerator");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long since = AppSettings.getLong(LAST_RUN_KEY, now - FIRST_RUN_WINDOW);
        AppSettings.setLong(LAST_RUN_KEY, now);

        try {
            List<MediaItem> items = queryNewItems(since);
            if (items.isEmpty() || Thread.currentThread().isInterrupted()) {
                return;
            }

            StoryCandidate candidate = new StoryCandidate(items, null, new Theme());
            ProtoStoriesIncubator incubator = new ProtoStoriesIncubator(context, null, Collections.singletonList(candidate));
            incubator.buildStories();

            List<RealTimesGroup> stories = incubator.getVideoStories();
            List<PhotoCollage> collages = incubator.getCollages();
            if (!stories.isEmpty() && !Thread.currentThread().isInterrupted()) {
                // A new story sorts as of when it was made until it is played.
                for (RealTimesGroup story : stories) {
                    story.setPropertyValue(MediaEntity.PLAY_DATE, new Date(now));
                }
                // stored as the library stores stories: with links to their items
                MediaLibrary.getInstance().reconcileChangesForStories(stories, null, 4, 0, 0, null);
                Logger.d(TAG, "added " + stories.size() + " stories from " + items.size() + " items");
            }
            if (!collages.isEmpty() && !Thread.currentThread().isInterrupted()) {
                for (PhotoCollage collage : collages) {
                    collage.setPropertyValue(MediaEntity.PLAY_DATE, new Date(now));
                }
                MediaLibrary.getInstance().reconcileChangesForStories(collages, null, 0, 0, 0, null);
                Logger.d(TAG, "added " + collages.size() + " collages from " + items.size() + " items");
            }
        } catch (Exception e) {
            Logger.logException(TAG, "story generation failed", e);
        }
    }

    /** The local photos and videos released since the time, oldest first. */
    private static List<MediaItem> queryNewItems(long since) {
        MediaQuery query = new MediaQuery(0);
        query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(130816), MediaItem.MEDIA_TYPE, 8));
        query.addPredicate(new MediaPropertyPredicate(Long.valueOf(since), MediaEntity.RELEASE_DATE, 12));
        query.addSortKey(new MediaSortOrder(MediaEntity.RELEASE_DATE, true));

        List<MediaItem> items = new ArrayList<MediaItem>();
        for (Object entity : MediaLibrary.getInstance().queryAll(query)) {
            MediaItem item = (MediaItem) entity;
            if (!item.isRemote() && (item.isPurchased() || item.isSelectable())) {
                items.add(item);
            }
        }
        return items;
    }
}
