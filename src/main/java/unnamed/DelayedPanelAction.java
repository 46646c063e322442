/*
 * Posted by scheduleDelayedAction to run a sign-in flow later: action 2 calls startFacebookAuth, 4
 * calls startTwitterAuth, and any other value does nothing.
 */
package unnamed;

class DelayedPanelAction implements Runnable
{
	final ShareDialog dialog;
	final int action;

	DelayedPanelAction(ShareDialog sd, int actionArg)
	{
		this.dialog = sd;
		this.action = actionArg;
	}

	@Override
	public void run()
	{
		if (action == 2)
		{
			dialog.startFacebookAuth();
		}
		else if (action == 4)
		{
			dialog.startTwitterAuth();
		}
	}
}
