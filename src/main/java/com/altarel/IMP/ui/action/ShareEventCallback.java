/*
 * Follows a cloud removal. A device error is forwarded to the wrapped callback unchanged. On
 * success, bit 1 is set in the entity's share event flags within an edit, and the event is saved
 * asynchronously. ShareEventSaveCallback then ends the edit and reports.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.ShareEvent;

import java.util.ArrayList;

class ShareEventCallback implements Device.OperationCallback
{
	// Member variables

	final Device.OperationCallback callback;
	final MediaEntity entity;

	// Construction

	ShareEventCallback(ActionManager manager, Device.OperationCallback callback, MediaEntity entity)
	{
		this.callback = callback;
		this.entity = entity;
	}

	// OperationCallback implementation

	@Override
	public void onCompleted(final Device device, Exception ex)
	{
		if (ex != null)
		{
			callback.onCompleted(device, ex);
		}
		else
		{
			ShareEvent event = entity.getShareEvent();
			int flags = event.getEventFlags() | 1;

			event.beginEdit();
			event.setEventFlags(flags);

			MediaLibrary library = MediaLibrary.getInstance();
			ArrayList array = new ArrayList(1);
			array.add(event);

			library.saveEntitiesAsync(array, new ShareEventSaveCallback(this, event, device));
		}
	}
}
