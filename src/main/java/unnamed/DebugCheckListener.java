/*
 * Checkbox listener that copies each new checked state into ChromeController's multirate setting,
 * whichever button fired.
 */
package unnamed;

import android.widget.CompoundButton;

class DebugCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final SettingsFragment	owner;

	DebugCheckListener(SettingsFragment owner)
	{
		this.owner = owner;
	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		ChromeController.setMultirateEnabled(isChecked);
	}
}
