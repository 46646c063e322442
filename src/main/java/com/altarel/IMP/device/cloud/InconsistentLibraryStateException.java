/*
 * Checked exception that carries a detail message about an inconsistent library state.
 */
package com.altarel.IMP.device.cloud;

public class InconsistentLibraryStateException extends Exception {

	public InconsistentLibraryStateException(String detailMessage) {
		super(detailMessage);
	}

}
