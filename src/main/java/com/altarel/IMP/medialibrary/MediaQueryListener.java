package com.altarel.IMP.medialibrary;

/**
 * Receives the result of an asynchronous library query.
 */
public interface MediaQueryListener<T extends MediaRecord>
{
    void mediaLibraryDidFinishQuery(MediaLibrary library, MediaQuery query, MediaQueryResult<T> result, Exception error);
}
