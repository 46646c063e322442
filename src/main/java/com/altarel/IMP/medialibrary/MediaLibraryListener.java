package com.altarel.IMP.medialibrary;

/**
 * The query listener under the name the gallery and theme code use.
 */
public interface MediaLibraryListener<T extends MediaRecord> extends MediaQueryListener<T>
{
}
