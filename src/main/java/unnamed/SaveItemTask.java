package unnamed;

/**
 * Saves a single entity and always reports completion, passing any save failure to the callback.
 */
class SaveItemTask extends LibraryTask
{

    final CompletionCallback2 callback;
    final PropertyBag item;
    final MediaLibrary library;
    final LibraryQuery query3;

    SaveItemTask(MediaLibrary medialibrary, LibraryQuery mediaquery, PropertyBag propertybag, CompletionCallback2 completioncallback2)
    {
        library = medialibrary;
        query3 = mediaquery;
        item = propertybag;
        callback = completioncallback2;
    }

    @Override
    public void run()
    {
        MediaLibrary medialibrary = library;
        Exception exception = null;
        try
        {
            library.saveEntity(query3, item);
        }
        catch (Exception exception1)
        {
            exception = exception1;
        }
        try
        {
            // Runs whether or not the save succeeded; callback errors are printed and swallowed.
            library.markChanged();
            callback.onComplete(medialibrary, exception);
        }
        catch (Exception exception2)
        {
            exception2.printStackTrace();
        }
    }
}
