package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics messages waiting to be sent: tracked events and profile updates, each a table of
 * JSON rows in insertion order.
 */
class Persistence extends SQLiteOpenHelper
{
    static final String EVENTS = "events";
    static final String PEOPLE = "people";

    Persistence(Context context)
    {
        super(context, "analytics", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Queues the message; returns how many messages the table holds.
     */
    synchronized int addJSON(JSONObject message, String table)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", message.toString());
        values.put("created_at", System.currentTimeMillis());
        db.insert(table, null, values);
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The queued messages as a JSON array text, with the id of the last one; null when none.
     */
    synchronized String[] generateDataString(String table)
    {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, data FROM " + table + " ORDER BY _id ASC LIMIT 50", null);
        try
        {
            JSONArray array = new JSONArray();
            String lastId = null;
            while (cursor.moveToNext())
            {
                lastId = cursor.getString(0);
                try
                {
                    array.put(new JSONObject(cursor.getString(1)));
                }
                catch (JSONException e)
                {
                    // A row that is not JSON is dropped with the batch.
                }
            }
            return lastId != null ? new String[] { lastId, array.toString() } : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Removes the messages up to the id (they were sent).
     */
    synchronized void cleanupEvents(String lastId, String table)
    {
        getWritableDatabase().delete(table, "_id <= ?", new String[] { lastId });
    }

    synchronized void deleteAll()
    {
        getWritableDatabase().delete(EVENTS, null, null);
        getWritableDatabase().delete(PEOPLE, null, null);
    }
}
