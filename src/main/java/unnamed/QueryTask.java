/*
 * Runs a library query on a task and passes the result list to a callback, or null with the
 * exception when the query fails.
 */
package unnamed;

import java.util.List;

class QueryTask extends LibraryTask
{

    final QueryCallback callback;
    final MediaLibrary library;
    final LibraryQuery queryToRun;

    QueryTask(MediaLibrary library, int priority, Object payload, LibraryQuery taskQuery, LibraryQuery queryToRun, QueryCallback callback)
    {
        // Priority, payload and taskQuery go to LibraryTask, while queryToRun is kept separately.
        super(priority, payload, taskQuery);
        this.library = library;
        this.queryToRun = queryToRun;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        Exception exception = null;
        List list = null;
        try
        {
            // Runs queryToRun, not the query passed to the superclass.
            list = library.queryEntities(queryToRun);
        }
        catch (Exception e)
        {
            exception = e;
        }
        // Errors from the callback are printed and swallowed, so they don't escape run.
        try
        {
            callback.onQueryComplete(library, list, exception);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
