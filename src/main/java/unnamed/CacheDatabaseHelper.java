/*
 * Opens the image cache's SQLite database at version 2 and creates its ZCACHE table, which maps a
 * key to a file name and size.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CacheDatabaseHelper extends SQLiteOpenHelper
{

    final DiskCache cache;

    public CacheDatabaseHelper(DiskCache diskcache, Context context)
    {
        super(context, "imagecache.db", null, 2);
        cache = diskcache;
    }

    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase)
    {
        try
        {
            // The CREATE runs inside a transaction, and finally ends it even after the early
            // return.
            sqlitedatabase.beginTransaction();
            sqlitedatabase.execSQL("CREATE TABLE ZCACHE ( KEY VARCHAR PRIMARY KEY, FILENAME VARCHAR(255) NOT NULL,FILESIZE long NOT NULL)");
            sqlitedatabase.setTransactionSuccessful();
            return;
        }
        finally
        {
            sqlitedatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j)
    {
        // Upgrades rerun the same creation step whatever the old and new versions are.
        onCreate(sqlitedatabase);
    }
}
