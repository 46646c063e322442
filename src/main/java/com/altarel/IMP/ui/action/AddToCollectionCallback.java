/*
 * Finishes an album add started by AddToCollectionTask. On error, every task entity goes into
 * failed and the action is logged as 6. On success, the entities are appended to remaining, after
 * any items addToCollection left out, and the action is logged as 4. The listener gets 14 when
 * allowDuplicates is set and 11 otherwise.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.eventtracker.EventTracker;

class AddToCollectionCallback implements Device.OperationCallback
{
	// Member variables

	final AddToCollectionTask task;
	final String operationName;

	// Construction

	AddToCollectionCallback(AddToCollectionTask task, String operationName)
	{
		this.task = task;
		this.operationName = operationName;
	}

	// OperationCallback implementation

	@Override
	public void onCompleted(Device device, Exception e)
	{
		int action;

		if (e != null)
		{
			task.failed.addAll(task.entities);
			task.errors.add(e);
			action = 6;
		}
		else
		{
			task.remaining.addAll(task.entities);
			action = 4;
		}

		if (task.listener != null)
		{
			int resultcode = task.allowDuplicates ? 14 : 11;

			task.listener.onActionResult(task.manager, resultcode, task.operationName, task.remaining, task.skipped, task.failed, task.errors);
		}

		EventTracker.getInstance().logShare(operationName, task.remaining, action);
	}
}
