package unnamed;

import java.util.List;

/**
 * Applies a batch of updates inside one nested transaction, then notifies the callback.
 */
class BatchWriteTask extends LibraryTask
{

    final CompletionCallback2 callback;
    final List items;
    final MediaLibrary library;

    BatchWriteTask(MediaLibrary medialibrary, List list, CompletionCallback2 completioncallback2)
    {
        library = medialibrary;
        items = list;
        callback = completioncallback2;
    }

    @Override
    public void run()
    {
        Exception exception = null;
        MediaLibrary medialibrary = library;
        DbTransaction medialibrarydatabase = null;
        try
        {
            medialibrarydatabase = library.getDatabase();
            medialibrarydatabase.beginNestedTransaction();
            // Checked after the transaction begins so that a closed library still ends that
            // transaction in finally.
            library.checkOpen();
            library.updateEntities(items);
            // Reached only if updateEntities returns normally; otherwise the nested transaction
            // ends unmarked.
            medialibrarydatabase.markTransactionSuccessful();
        }
        catch (Exception exception1)
        {
            exception = exception1;
        }
        finally
        {
            if (medialibrarydatabase != null)
            {
                medialibrarydatabase.endNestedTransaction();
            }
        }
        try
        {
            // The library is marked changed and the callback runs even when the write failed.
            library.markChanged();
            callback.onComplete(medialibrary, exception);
        }
        catch (Exception exception2)
        {
            exception2.printStackTrace();
        }
    }
}
