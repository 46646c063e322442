package com.altarel.IMP.device;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.App;

import java.util.Random;

/**
 * The stories in the library as the SDK hand-off sees them: a story picked at random, and the
 * result the invoking app gets when the player is dismissed.
 */
public final class RealTimesManager {

    private static RealTimesManager instance;

    private final Random random = new Random();

    private RealTimesManager() {
    }

    public static synchronized RealTimesManager getInstance() {
        if (instance == null) {
            instance = new RealTimesManager();
        }
        return instance;
    }

    /** One of the library's stories (group type 8), or null when there is none. */
    public RealTimesGroup getRandomRealTime() {
        MediaQueryResult<RealTimesGroup> stories = MediaLibrary.getInstance().executeQuery(MediaQuery.queryByTypeIds(8, null), null);
        if (stories.isEmpty()) {
            return null;
        }
        return stories.get(random.nextInt(stories.size()));
    }

    /**
     * Ends the SDK hand-off (SpringBoard) with RESULT_OK. A story, if given, goes with it as
     * "videoPersistentId" for the invoking app to play next.
     */
    public void broadcastPlayerDismissed(RealTimesGroup story) {
        App app = App.getInstance();
        Intent intent = new Intent(app.getPackageName() + ".EXT_INVOCATION_END");
        intent.putExtra("resultCode", Activity.RESULT_OK);
        if (story != null) {
            intent.putExtra("videoPersistentId", story.getPersistentId());
        }
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }
}
