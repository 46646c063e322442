/*
 * Base for a popup that picks a filter for a shared FilterCriteria. show asks the subclass for
 * items, and buildMenu adds optional extra entries, a me entry, an everyone entry and one tagged
 * entry per item, preselects the entry matching the current filter and hands the menu to a
 * MenuPresenter. MenuPresenter calls back onItemSelected, which updates the filter by entry id and
 * reports to the FilterSelectionListener. Subclasses supply titles, icons, selection tests and
 * binding through the protected hooks. setFilter should precede show, because with hideMe false
 * buildMenu calls isEveryoneItem, which dereferences the filter.
 */
package unnamed;

import com.altarel.util.URL;

import android.graphics.Bitmap;
import android.view.View;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class FilterMenuPresenter implements MenuCallback
{

	private MenuPresenter menu;
	/**
	 * Entry shown checked; onItemSelected compares against it by reference to detect a repeated
	 * choice, and only dismiss clears it.
	 */
	private MenuItem selectedEntry;
	private FilterSelectionListener listener;
	
	private boolean hideEveryone;
	private boolean hideMe;
	
	/**
	 * Flags handed to MenuPresenter.setFlags at show time, and again on change while a menu
	 * exists.
	 */
	private int selectionMode;
	
	private List items;
	private FilterCriteria filter;
	
	protected String getItemTitle(Object item)
	{
		return null;
	}

	protected List getItems()
	{
		return null;
	}

	protected void addExtraItems(Menu menu, int additem)
	{
	}

	public void setSelectionMode(int selectionMode)
	{
		this.selectionMode = selectionMode;
		
		if (this.menu != null)
			menu.setFlags(selectionMode);
	}

	/**
	 * Entry ids: 4 goes to onSpecialItemClick, 1 sets the filter predicates from getMeContacts, 2
	 * from getEveryoneContacts, and 3 binds the entry's tag item. Picking the already selected
	 * entry, a null item or an id-4 entry reports unchanged as true.
	 */
	@Override
	public void onItemSelected(MenuPresenter menuPresenter, MenuItem item, int position)
	{
		// Stays true unless a different filter entry was picked.
		boolean unchanged = true;
		
		if (item != null)
		{
			int id = item.getId();
			
			if (id == 4)
			{
				onSpecialItemClick(item);
			}
			else if (item != selectedEntry)
			{
				switch (id) 
				{
				case 1:
					filter.setPredicates(getMeContacts());
					break;
		
				case 2:
					filter.setPredicates(getEveryoneContacts());
					break;
		
				case 3: // entity
					// reset previous selected click
					if (selectedEntry != null && selectedEntry.getTag() != null)
					{
						onItemBound(selectedEntry.getTag(), filter);
					}
					
					bindItem(item.getTag(), filter);
					
					break;
				}
				
				unchanged = false;
			}
		}

		// The listener hears every selection, including null items and special entries, together
		// with the menu position.
		if (listener != null)
		{
			listener.onFilterSelected(this, unchanged, position);
		}
		
	}

	protected void onSpecialItemClick(MenuItem item)
	{
	}

	public void show(View view)
	{
		// Items are fetched again on every show, so the menu follows the subclass's current list.
		items = getItems();

		Menu menu = buildMenu();
		
		this.menu = new MenuPresenter(menu);
		this.menu.setFlags(selectionMode);
		this.menu.show(view, this);
	}

	public void setListener(FilterSelectionListener listener)
	{
		this.listener = listener;
	}

	public final void setHideMe(boolean hideMe)
	{
		this.hideMe = hideMe;
	}
	
	/**
	 * With the default getMeContacts and getEveryoneContacts returning null, both this test and
	 * isEveryoneItem reduce to the filter having no users.
	 */
	protected boolean isMeItem(FilterCriteria criteria)
	{
		return criteria.getUsers() == null && getMeContacts() == null;
	}

	protected boolean isItemSelected(Object item, FilterCriteria criteria)
	{
		return false;
	}

	protected URL getItemIcon(Object item)
	{
		return null;
	}

	protected String getMeTitle()
	{
		return App.getInstance().getResources().getString(R.string.sh_me_filter_name);
	}
	
	protected void bindItem(Object item, FilterCriteria criteria)
	{
		
	}
	
	protected boolean isEveryoneItem(FilterCriteria criteria)
	{
		return criteria.getUsers() == null && getEveryoneContacts() == null;
	}

	protected Bitmap getItemBitmap(Object item)
	{
		return ParticipantUtils.getDefaultAvatar();
	}

	protected String getEveryoneTitle()
	{
		return App.getInstance().getResources().getString(R.string.sh_everyone_filter_name);
	}

	protected abstract URL getDefaultIcon();

	public void setFilter(FilterCriteria filter)
	{
		this.filter = filter;
	}
	
	protected void onItemBound(Object old, FilterCriteria filter)
	{
		
	}
	
	protected Set<PropertyPredicate> getMeContacts()
	{
		return null;
	}

	protected Set<PropertyPredicate> getEveryoneContacts()
	{
		return null;
	}

	/**
	 * Returns null when no entry was added at all.
	 */
	protected Menu buildMenu()
	{
		Menu menu = null;
		
		Menu targetMenu = Menu.createDefaultMenu();
		int maxwidthForExtra = 0x4;

		// Extra entries come first; the value 4 passed here equals the id that onItemSelected
		// routes to onSpecialItemClick.
		addExtraItems(targetMenu, maxwidthForExtra);
		
		// The me entry gets id 2 and the everyone entry id 1; item entries all share id 3 and are
		// told apart by their tag.
		MenuItem me = !hideMe ? targetMenu.addItem(getMeTitle(), 0x2) : null;
		if (me != null)
		{
			me.setHighlighted(true);
			me.setIconRef(getDefaultIcon());
			me.setCenterIcon(ParticipantUtils.getAvatarForName(LibraryUtils.getCurrentUserDisplayName()));
			me.setSelectable(true);
		}
		
		MenuItem everyone = !hideEveryone ? targetMenu.addItem(getEveryoneTitle(), 0x1) : null;
		if (everyone != null)
		{
			everyone.setHighlighted(true);
			everyone.setIconBitmap(ParticipantUtils.getEveryoneAvatar());
			everyone.setSelectable(true);
		}

		// items comes from getItems, which returns null by default, so a subclass must override it
		// for this loop to run.
		for (Iterator iterator = items.iterator(); iterator.hasNext(); /* */)
		{
			Object item = iterator.next();
			
			String entityname = getItemTitle(item);
			URL url = getItemIcon(item);
			Bitmap bitmap = getItemBitmap(item);

			MenuItem menuEntry = targetMenu.addItem(entityname, 0x3);

			menuEntry.setTag(item);
			menuEntry.setHighlighted(true);
			menuEntry.setIconRef(url);
			menuEntry.setCenterIcon(bitmap);		
			menuEntry.setSelectable(true);
		}

		if (targetMenu.size() != 0)
		{
			menu = targetMenu;
			
			// Preselection order: me when isEveryoneItem(filter) holds, else everyone when
			// isMeItem(filter) holds, else the first item that isItemSelected accepts. A
			// selectedEntry left over from an earlier show without dismiss skips the last two
			// checks.
			if (!hideMe && isEveryoneItem(filter))
			{
				selectedEntry = me;
			}

			if (selectedEntry == null && !hideEveryone && isMeItem(filter))
			{
				selectedEntry = everyone;
			}

			if (selectedEntry == null)
			{
				for (Object item : items)
				{
					if (isItemSelected(item, filter))
					{
						selectedEntry = targetMenu.findItem(item);
						break;
					}
				}
			}
			
			if (selectedEntry != null)
			{
				selectedEntry.setChecked(true);
			}
		}

		return menu;
	}

	public FilterCriteria getFilter()
	{
		return filter;
	}

	
	public FilterSelectionListener getListener()
	{
		return listener;
	}
	
	public boolean isShowing()
	{
		return menu != null && menu.isShowing();
	}
	
	/**
	 * Clearing selectedEntry as well lets the next show preselect from the filter again.
	 */
	protected void dismiss() 
	{
		if (menu != null) 
		{
			menu.dismiss();
			
			menu = null;
			selectedEntry = null;
		}
	}
	
	protected MenuItem getSelectedEntry()
	{
		return selectedEntry;
	}

}
