/*
 * Ends the share event's edit before reporting, whatever the save outcome, and then forwards the
 * save error, or null on success, to the original callback if one exists. The device passed on is
 * the one that did the removal.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.ShareEvent;

class ShareEventSaveCallback implements MediaLibrarySaveListener
{
	// Member variables

	final ShareEventCallback shareCallback;
	final ShareEvent event;
	final Device device;

	// Construction

	ShareEventSaveCallback(ShareEventCallback shareCallback, ShareEvent event, Device device)
	{
		this.shareCallback = shareCallback;
		this.event = event;
		this.device = device;
	}

	// MediaLibrarySaveListener implementation

	@Override
	public void mediaLibraryDidSave(final MediaLibrary library, Exception ex)
	{
		event.endEdit();

		if (ex != null)
		{
			if (shareCallback.callback != null)
				shareCallback.callback.onCompleted(device, ex);
		}
		else
		{
			if (shareCallback.callback != null)
				shareCallback.callback.onCompleted(device, null);
		}
	}
}
