package com.altarel.IMP.medialibrary;

/**
 * Told when an asynchronous save, update or delete has finished; error is null on success.
 */
public interface MediaLibrarySaveListener
{
    void mediaLibraryDidSave(MediaLibrary library, Exception error);
}
