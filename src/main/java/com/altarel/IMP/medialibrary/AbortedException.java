package com.altarel.IMP.medialibrary;

/**
 * Thrown when a library operation runs with an operation token that was aborted.
 */
public class AbortedException extends RuntimeException
{
    public AbortedException()
    {
        super();
    }

    public AbortedException(String message)
    {
        super(message);
    }
}
