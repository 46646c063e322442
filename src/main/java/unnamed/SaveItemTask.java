/*
 * Saves one item through the library on a task, then marks the library changed and tells the
 * callback, passing any exception from the save.
 */
package unnamed;

class SaveItemTask extends LibraryTask
{

    final CompletionCallback2 callback;
    final PropertyBag item;
    final MediaLibrary library;
    final LibraryQuery query;

    SaveItemTask(MediaLibrary library, LibraryQuery query, PropertyBag item, CompletionCallback2 callback)
    {
        this.library = library;
        this.query = query;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        Exception exception = null;
        try
        {
            library.saveEntity(query, item);
        }
        catch (Exception e)
        {
            exception = e;
        }
        try
        {
            // Runs whether or not the save failed; errors from the callback are only printed.
            library.markChanged();
            callback.onComplete(library, exception);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
