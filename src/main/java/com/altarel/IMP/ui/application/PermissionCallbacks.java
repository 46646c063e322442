package com.altarel.IMP.ui.application;

/**
 * Name under which some callers know {@link PermissionRequester}.
 */
public final class PermissionCallbacks {

	private PermissionCallbacks() {
	}

	public interface PermissionRequestListener extends PermissionRequester.Listener {
	}
}
