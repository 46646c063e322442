package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The one-tap actions on a selection: its primary action (present the first entity, with the
 * whole selection to page through), removing it from where it is shown, and deleting it from the
 * devices that hold it.
 */
public final class SelectionAction
{
	private final Selection selection;

	public SelectionAction(Selection selection)
	{
		// A copy, so a later change of the caller's selection does not change the action.
		this.selection = new Selection(selection);
	}

	/**
	 * Presents the first entity; originPage is the page it is started from, -1 for none.
	 */
	public void performPrimary(int originPage)
	{
		MediaEntity first = selection.first();
		if (first == null)
			return;

		List<MediaEntity> dataSource = new ArrayList<MediaEntity>(selection.getItems());
		ActionManager.getInstance().presentEntityWithContext(first, dataSource, null, null, false, originPage);
	}

	/**
	 * Removes the entities from the device they are shown from; the files stay on other devices.
	 */
	public void performRemove()
	{
		ActionManager.getInstance().removeFromDevices(selection, null);
	}

	/**
	 * Deletes the entities from every device that holds one of them. deleteOption is passed on as
	 * the "delete_option" (1 the entity only, 2 also its items); -1 gives none.
	 */
	public void performDelete(int deleteOption)
	{
		List<Device> devices = new ArrayList<Device>();
		for (MediaEntity entity : selection.getItems())
		{
			Device device = entity.getDevice();
			if ((device != null) && !devices.contains(device))
				devices.add(device);
		}

		HashMap<String, Object> options = new HashMap<String, Object>();
		if (deleteOption != -1)
			options.put("delete_option", deleteOption);

		ActionManager.getInstance().deleteFromDevices(selection, devices, options, null);
	}
}
