/*
 * Holds a contact row's views after one lookup in getView; stored as the row's tag so recycled
 * rows are rebound without searching again.
 */
package unnamed;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.altarel.IMP.ui.view.ImageView;

class ContactViewHolder
{
	public ToggleButton checkBox;
	public ImageView avatarImage;
	public TextView nameView;
	public TextView emailView;

}
