/*
 * Reports a cloud album creation as type 10. On error, every entity goes into failed and the error
 * is added once per entity, or once when there are no entities, so errors is never left empty. On
 * success, a new Album titled like the request is placed before the entities in resultGroups.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.Album;

class CloudCollectionCallback implements Device.OperationCallback
{
	// Member variables

	private final CloudCollectionTask task;

	// Construction

	CloudCollectionCallback(CloudCollectionTask task)
	{
		this.task = task;
	}

	// OperationCallback implementation

	@Override
	public void onCompleted(Device device, Exception ex)
	{
		int action;

		if (ex != null)
		{
			task.failedEntities.addAll(task.entities);

			for (int i = 0; i < task.entities.size(); i++)
				task.errors.add(ex);

			if (task.errors.size() == 0)
				task.errors.add(ex);

			action = 6;
		}
		else
		{
			Album album = new Album();

			album.setTitle(task.title);
			task.resultGroups.add(album);
			task.resultGroups.addAll(task.entities);

			action = 4;
		}

		if (task.listener != null)
			task.listener.onActionResult(task.manager, 10, null, task.resultGroups, task.skippedEntities, task.failedEntities, task.errors);

		EventTracker.getInstance().logCollection(task.operationTag, task.resultGroups, action);
	}
}
