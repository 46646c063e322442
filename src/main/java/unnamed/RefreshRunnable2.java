/*
 * Runnable that asks its owning SettingsFragment to refresh its storage text each time it runs.
 */
package unnamed;

class RefreshRunnable2 implements Runnable
{
	final SettingsFragment	owner;

	RefreshRunnable2(SettingsFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		this.owner.updateStorageText();
	}
}
