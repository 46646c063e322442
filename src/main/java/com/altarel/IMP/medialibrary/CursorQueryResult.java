package com.altarel.IMP.medialibrary;

import android.database.Cursor;

import java.util.List;

/**
 * The records of a query's cursor, read in the cursor's order when the result is made (the cursor
 * can be closed afterwards).
 */
public class CursorQueryResult<T extends MediaRecord> extends MediaQueryResultImpl<T>
{
    protected final MediaQuery query;
    protected final MediaQueryOptions columns;

    public CursorQueryResult(Cursor cursor, MediaQuery query, List<?> activeDevices, MediaQueryOptions columns,
            MediaLibrary library)
    {
        super(CursorQueryResult.<T>read(library, query, cursor));
        this.query = query;
        this.columns = columns;
    }

    /** Without an operation token the read cannot be aborted. */
    private static <T extends MediaRecord> List<T> read(MediaLibrary library, MediaQuery query, Cursor cursor)
    {
        try {
            return library.<T>readItems(query, cursor, null, null);
        } catch (AbortedException e) {
            throw new IllegalStateException(e);
        }
    }
}
