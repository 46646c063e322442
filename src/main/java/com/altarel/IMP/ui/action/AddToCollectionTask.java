/*
 * Holds what addToCollection prepared and runs the album add. run starts a tracked operation whose
 * name joins the operation name, the time in milliseconds and a fixed suffix, with a limit of 20.
 * With no entities, the listener gets 11 at once and the device is not called. Otherwise the
 * entities go to the single album id, and AddToCollectionCallback reports the result. The lists
 * are shared with that callback, which fills them.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.eventtracker.EventTracker;

import java.util.ArrayList;
import java.util.List;

class AddToCollectionTask implements Runnable
{
	// Member variables

	final ActionManager manager;
	final String operationName;
	final String albumId;
	final ArrayList entities;
	final ActionManager.ActionResultListener listener;
	final List remaining;
	final List skipped;
	final List failed;
	final List errors;
	final CloudDevice device;
	/**
	 * Set from addToCollection's shouldUpload. It is passed to the device and makes the callback
	 * report 14 instead of 11.
	 */
	final boolean allowDuplicates;

	// Construction

	AddToCollectionTask(ActionManager manager, String operationName, String albumId, ArrayList entities, ActionManager.ActionResultListener listener, List remaining, List skipped, List failed, List errors, CloudDevice device, boolean allowDuplicates)
	{
		this.manager = manager;
		this.operationName = operationName;
		this.albumId = albumId;
		this.entities = entities;
		this.listener = listener;
		this.remaining = remaining;
		this.skipped = skipped;
		this.failed = failed;
		this.errors = errors;
		this.device = device;
		this.allowDuplicates = allowDuplicates;
	}

	// Runnable implementation

	@Override
	public void run()
	{
		String tag = operationName + System.currentTimeMillis() + "Add_To_Collection";

		EventTracker.getInstance().beginOperation(tag);
		EventTracker.getInstance().setLimit(20);

		ArrayList<String> albumIds = new ArrayList<>();
		albumIds.add(albumId);

		if (entities.size() == 0)
		{
			if (listener != null)
				listener.onActionResult(manager, 11, operationName, remaining, skipped, failed, errors);

			return;
		}

		device.addMediaEntitiesToAlbums(entities, albumIds, allowDuplicates, new AddToCollectionCallback(this, tag));
	}
}
