package com.altarel.IMP.ui.application;

/**
 * Runtime permission requests made through {@link App#requestPermission}.
 */
public final class PermissionRequester {

	private PermissionRequester() {
	}

	/**
	 * Hears how a request ended: granted[i] tells whether permissions[i] was granted.
	 */
	public interface Listener {
		void onRequestCompleted(String[] permissions, boolean[] granted);
	}
}
