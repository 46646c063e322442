package com.altarel.IMP.exception;

/**
 * A transfer was refused because its target lacks space: getMissingBytes() tells how much more is
 * needed.
 */
public class NotEnoughStorageException extends Exception {

	private final long missingBytes;

	public NotEnoughStorageException(long missingBytes) {
		super("not enough storage: " + missingBytes + " more bytes needed");
		this.missingBytes = missingBytes;
	}

	public long getMissingBytes() {
		return missingBytes;
	}
}
