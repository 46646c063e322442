/*
 * Runnable that enables the owner's send-feedback button only while NetworkMonitor2 reports a
 * network, and disables it otherwise.
 */
package unnamed;

class EnableStateRunnable implements Runnable
{
	final SettingsFragment	owner;

	EnableStateRunnable(SettingsFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.sendFeedbackButton.setEnabled(NetworkMonitor2.getInstance().isNetworkAvailable());
	}
}
