/*
 * Checkbox listener that sets VideoPlayerController's Helix preference to the box's new checked
 * state on each change.
 */
package unnamed;

import android.widget.CompoundButton;

class OptionCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final SettingsFragment	owner;

	OptionCheckListener(SettingsFragment owner)
	{
		this.owner = owner;
	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		VideoPlayerController.setPreferHelix(isChecked);
	}
}
