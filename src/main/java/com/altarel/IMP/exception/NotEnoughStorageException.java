package com.altarel.IMP.exception;

/**
 * A transfer does not fit in the storage left on its target; tells how many bytes are missing.
 */
public final class NotEnoughStorageException extends Exception {
    private static final long serialVersionUID = 1L;
    private final long mBytesNeeded;

    public NotEnoughStorageException(long bytesNeeded) {
        super("Not enough storage: " + bytesNeeded + " more bytes needed");
        mBytesNeeded = bytesNeeded;
    }

    public long getBytesNeeded() {
        return mBytesNeeded;
    }
}
