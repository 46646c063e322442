/*
 * Navigation fragment that pushes a SettingsFragment built with 0 at construction and supplies a
 * custom sliding-dialog theme.
 */
package unnamed;

import com.altarel.RealPlayerCloud.R;

public class HorizontalSlidingDialog extends NavigationFragment
{
	public HorizontalSlidingDialog()
	{
		pushFragment(new SettingsFragment(0), false);
	}

	@Override
	public int getThemeId()
	{
		return R.style.Theme_Custom_Holo_HorizontalSlidingDialog;
	}
}
