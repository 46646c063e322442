package com.altarel.IMP.ui.action;

import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Goes on with sharing the selection to the cloud once the step before it ends with result 1;
 * any other result ends the flow without calling the listener.
 */
class ShareSelectionHandler implements ViewController.PresentationCompletionHandler
{
	// Member variables

	final ActionManager manager;
	final Selection selection;
	final ActionManager.ActionResultListener listener;

	// Construction

	ShareSelectionHandler(ActionManager manager, Selection selection, ActionManager.ActionResultListener listener)
	{
		this.manager = manager;
		this.selection = selection;
		this.listener = listener;
	}

	// PresentationCompletionHandler implementation

	@Override
	public void viewControllerDidFinishPresentation(ViewController controller, int returnCode)
	{
		if (returnCode == 1)
			manager.processSelectionForCloud(selection, listener);
	}
}
