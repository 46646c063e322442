/*
 * Checks that events tracked through EventTracker reach the Mixpanel client's local SQLite store
 * named "mixpanel". Each test resets the tracker with freshTracker and tracks one event. It then
 * calls queued, which polls the store's events table for a row whose JSON "event" name matches.
 * Finally the test checks a property of that row.
 */
package com.altarel.IMP.eventtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.eventtracker.realtimes.RealTimesEventBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Event tracking job: an event the app tracks reaches the Mixpanel client, which queues it in its
 * own store for sending (its servers are pointed at this machine by the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), and returns the first row whose
     * "event" equals name, or null. The database is opened read-only afresh each round, so rows
     * the client wrote since the last look are seen.
     */
    private static JSONObject queued(File db, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (db.exists()) {
                SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try (Cursor cursor = database.rawQuery("SELECT data FROM events", null)) {
                    while (cursor.moveToNext()) {
                        JSONObject event = new JSONObject(cursor.getString(0));
                        if (name.equals(event.getString("event"))) {
                            return event;
                        }
                    }
                } catch (android.database.sqlite.SQLiteException notYetMade) {
                    // the client makes its table on its own thread
                } finally {
                    // Closed on every round, including when the table does not exist yet, so
                    // rounds do not leave connections open.
                    database.close();
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** A tracker another test left open belongs to that test's application: start afresh. */
    private static Context freshTracker() {
        Context context = RuntimeEnvironment.getApplication();
        // Releases until getInstance returns null, so it assumes nothing about how many times an
        // earlier test initialised the tracker.
        while (EventTracker.getInstance() != null) {
            EventTracker.release();
        }
        // Initialised with this test's application, so the database path checked below belongs to
        // the same context.
        EventTracker.init(context);
        return context;
    }

    @Test
    public void trackedLaunchReachesTheMixpanelClient() throws Exception {
        Context context = freshTracker();
        EventTracker.getInstance().trackAppLaunch();

        JSONObject event = queued(context.getDatabasePath("mixpanel"), "App_Launch");
        assertNotNull("the event did not reach the client", event);
        // The queued event carries the tracker's own Mixpanel token in its properties.
        assertEquals(EventTracker.getInstance().getMixpanelToken(), event.getJSONObject("properties").getString("token"));
    }

    @Test
    public void storyCreatorEventCarriesItsMusicType() throws Exception {
        Context context = freshTracker();
        RealTimesEventBuilder builder = new RealTimesEventBuilder();
        builder.setMusicType("Personal_music");
        EventTracker.getInstance().trackRealTimeCreator(builder);

        JSONObject event = queued(context.getDatabasePath("mixpanel"), "RealTime_Creator");
        assertNotNull("the event did not reach the client", event);
        // The music type set on the builder is sent as the "Music" property.
        assertEquals("Personal_music", event.getJSONObject("properties").getString("Music"));
    }
}
