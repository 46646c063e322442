/*
 * Checkbox listener that passes each new checked state to MediaDevice.setMultiRate, always with 8
 * as the first argument.
 */
package unnamed;

import android.widget.CompoundButton;

class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final SettingsFragment	owner;

	VisibilityToggleListener(SettingsFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		MediaDevice.setMultiRate(8, isChecked);
	}
}
