/*
 * Builds a single-choice dialog from the actions of the selected entities: their action sets are
 * merged, each action with an entry in LABELS becomes a choice whose value is the action code, and
 * OK hands that code to a MediaActionViewController bound to the selection and its devices.
 */
package com.altarel.IMP.ui.action;

import android.content.Context;
import android.util.SparseIntArray;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of actions for a selection: every action the selected entities offer that has a
 * label, in action order. The chosen one runs through a MediaActionViewController on the devices
 * that hold the selection.
 */
public final class ActionMenu
{
	/**
	 * Actions without an entry here are left out of the menu, since SparseIntArray.get returns 0
	 * for a missing key.
	 */
	private static final SparseIntArray LABELS = new SparseIntArray();

	static
	{
		LABELS.put(1, R.string.action_share);
		LABELS.put(3, R.string.action_play);
		LABELS.put(6, R.string.action_download);
		LABELS.put(9, R.string.action_upload_cloud);
		LABELS.put(13, R.string.action_remove);
		LABELS.put(14, R.string.action_add_to);
		LABELS.put(15, R.string.action_delete);
		LABELS.put(18, R.string.action_add_to_collection);
		LABELS.put(28, R.string.action_upload);
		LABELS.put(30, R.string.dovc_action_print);
	}

	private final Selection selection;
	private final Context context;

	public ActionMenu(Selection selection, Context context)
	{
		// A copy, so later changes to the caller's selection do not change the menu.
		this.selection = new Selection(selection);
		this.context = context;
	}

	public void show()
	{
		ActionSet actions = new ActionSet();
		List<Device> devices = new ArrayList<Device>();
		for (MediaEntity entity : selection.getItems())
		{
			actions.addAll(ActionSet.forEntity(entity));
			Device device = entity.getDevice();
			// Each device is collected once, in the order its entities come, and null devices are
			// skipped.
			if ((device != null) && !devices.contains(device))
				devices.add(device);
		}

		List<AlertPresenter.DurationChoice> choices = new ArrayList<AlertPresenter.DurationChoice>();
		for (int action : actions)
		{
			int label = LABELS.get(action);
			if (label != 0)
				choices.add(new AlertPresenter.DurationChoice(context.getString(label), action, false));
		}
		// With no labelled action, nothing is shown at all.
		if (choices.isEmpty())
			return;

		final MediaActionViewController controller = new MediaActionViewController(selection, devices);
		final AlertPresenter menu = new AlertPresenter();
		menu.setTitle(R.string.dovc_header_action);
		menu.setChoices(choices);
		menu.setExclusive(true);
		menu.addButton(R.string.ok, ViewController.RESULT_OK);
		menu.addButton(R.string.cancel, ViewController.RESULT_CANCEL);
		menu.showModal(new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int result)
			{
				// Cancel, or OK with no choice made, runs nothing; the choice value is the boxed
				// action code given to its DurationChoice.
				AlertPresenter.DurationChoice choice = menu.getSelectedChoice();
				if ((result == ViewController.RESULT_OK) && (choice != null))
					controller.performAction((Integer)choice.getValue());
			}
		});
	}
}
