package com.altarel.IMP.realtimes;

import java.io.IOException;

/**
 * An exception that is throw when passed out of storage status
 *
 */
public class OutOfStorageException extends IOException {
    
    /**
     * As an IOException, any handler catching IOException also catches this.
     */
    private static final long serialVersionUID = 1L;
    
}
