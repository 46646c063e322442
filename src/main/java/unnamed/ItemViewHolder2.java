/*
 * Plain holder pairing a title TextView and a detail TextView with their texts, tied to the owning
 * SettingsFragment.
 */
package unnamed;

import android.widget.TextView;

class ItemViewHolder2
{
	TextView	titleView;

	TextView	detailView;

	String		titleText;

	String		detailText;

	final SettingsFragment	owner;

	ItemViewHolder2(SettingsFragment owner)
	{
		this.owner = owner;
	}
}
