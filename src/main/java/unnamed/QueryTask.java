package unnamed;

import java.util.List;

/**
 * Background query that reports its result through the callback and never throws from run.
 */
class QueryTask extends LibraryTask
{

    final QueryCallback callback;
    final MediaLibrary library;
    final LibraryQuery query2;

    QueryTask(MediaLibrary medialibrary, int i, Object obj, LibraryQuery mediaquery, LibraryQuery mediaquery1, QueryCallback querycallback)
    {
        super(i, obj, mediaquery);
        library = medialibrary;
        query2 = mediaquery1;
        callback = querycallback;
    }

    @Override
    public void run()
    {
        Exception exception = null;
        MediaLibrary medialibrary = library;
        List list = null;
        try
        {
            // Runs query2, not the query passed to the superclass.
            list = library.queryEntities(query2);
        }
        catch (Exception exception1)
        {
            exception = exception1;
        }
        try
        {
            // The list is null when the query failed; callback errors are printed and swallowed.
            callback.onQueryComplete(medialibrary, list, exception);
        }
        catch (Exception exception2)
        {
            exception2.printStackTrace();
        }
    }
}
