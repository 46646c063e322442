package com.altarel.IMP.medialibrary.sql;

import android.database.Cursor;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "url" column of a cursor into URLs.
 */
public final class UrlCursorReader
{
    private UrlCursorReader()
    {
    }

    /**
     * Up to limit URLs, from the cursor's first row on; empty values are skipped.
     */
    public static List<URL> readUrls(Cursor cursor, int limit)
    {
        List<URL> urls = new ArrayList<URL>();
        if (limit > 0 && cursor != null && cursor.moveToFirst())
        {
            int column = cursor.getColumnIndex("url");
            do
            {
                String value = cursor.getString(column);
                if (value != null && !value.isEmpty())
                {
                    urls.add(new URL(value));
                }
            } while (urls.size() < limit && cursor.moveToNext());
        }
        return urls;
    }
}
