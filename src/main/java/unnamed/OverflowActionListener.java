/*
 * Callback for a menu action chosen through an OverflowActionController.
 */
package unnamed;

import com.altarel.IMP.ui.viewcontroller.OverflowActionController;

public interface OverflowActionListener
{
	public void onActionSelected(OverflowActionController controller, MenuItem action);
}
