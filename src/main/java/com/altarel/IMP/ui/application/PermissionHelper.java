package com.altarel.IMP.ui.application;

/**
 * Name under which some callers know {@link PermissionRequester}.
 */
public final class PermissionHelper {

	private PermissionHelper() {
	}

	public interface PermissionRequestListener extends PermissionRequester.Listener {
	}
}
