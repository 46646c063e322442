/*
 * Writes a list of items to the library inside one nested database transaction on a task. It then
 * marks the library changed and reports to a completion callback, passing the exception that
 * stopped the write, or null.
 */
package unnamed;

import java.util.List;

class BatchWriteTask extends LibraryTask
{

    final CompletionCallback2 callback;
    final List items;
    final MediaLibrary library;

    BatchWriteTask(MediaLibrary library, List items, CompletionCallback2 callback)
    {
        this.library = library;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        Exception exception = null;
        DbTransaction database = null;
        try
        {
            database = library.getDatabase();
            // checkOpen runs after the transaction begins, so a closed library still ends the
            // transaction in finally; any throw skips markTransactionSuccessful.
            database.beginNestedTransaction();
            library.checkOpen();
            library.updateEntities(items);
            database.markTransactionSuccessful();
        }
        catch (Exception e)
        {
            exception = e;
        }
        finally
        {
            // The database is null here only when getDatabase itself threw, so there is no
            // transaction to end.
            if (database != null)
            {
                database.endNestedTransaction();
            }
        }
        try
        {
            // Runs after success and failure alike; errors thrown here or by the callback are
            // printed, not rethrown.
            library.markChanged();
            callback.onComplete(library, exception);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
