/*
 * Shows a popup of media actions by id and forwards the chosen entry to an OnMenuActionListener.
 * show builds one entry per id in items, labelled by MediaActionManager, and wraps the menu in a
 * MenuPresenter that calls onItemSelected back.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

public class ActionMenuPresenter implements MenuCallback
{
	private HashSet<Integer> checkedItems;
	private OnMenuActionListener listener;
	private ArrayList<Integer> items;
	private MenuPresenter menu;
	
	public ActionMenuPresenter(ArrayList<Integer> items, HashSet<Integer> checkedItems)
	{
		this.items = items;
		this.checkedItems = checkedItems;
	}

	@Override
	public void onItemSelected(MenuPresenter menu, MenuItem item, int action)
	{
		if (item != null && listener != null)
		{
			listener.onSelected(this, item);
		}
	}

	public void show(View view)
	{
		Menu menu = Menu.createDefaultMenu();
		
		for (Integer action : items)
		{
			int command = action.intValue();
			String menuCaption = MediaActionManager.getActionLabel(command);
			MenuItem selectionMenuEntry = menu.addItem(menuCaption, command);
			
			// Every id gets an entry, but only ids found in checkedItems are visible, so an
			// unchecked action stays in the menu hidden.
			selectionMenuEntry.setVisible(checkedItems.contains(action));
		}
		
		this.menu = new MenuPresenter(menu);
		this.menu.show(view, this);
	}

	public void setListener(OnMenuActionListener listener)
	{
		this.listener = listener;
	}
}
