/*
 * Builds and shows a popup menu of command, sort and view-mode entries, choosing which appear from
 * bits in flags, and records the chosen entry's effect in its own fields. show fills a Menu
 * through addActions, addSortItems and addViewItems, and addItem stores each MenuItem2 as its menu
 * item's tag. On selection the tag's apply writes into this object (count and expanded for
 * commands, the filter's sort, or viewMode) before the MenuChangeListener is called. Sort entries
 * call getFilter().getSort() while the menu is built, so a filter must be set before show whenever
 * they are included.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public class ActionMenu implements MenuCallback {
    /**
     * Presenter on screen, or null; onItemSelected and dismiss clear it, which makes isShowing
     * return false.
     */
    private MenuPresenter menu;
    private MenuChangeListener listener;
    private PropertyKey sortField;
    private FilterCriteria filter;
    /**
     * Bit set tested by the three add methods; setFlags replaces it whole.
     */
    private int flags = -93;
    /**
     * 0 equals the grid entry's mode, so grid starts checked.
     */
    private int viewMode = 0;
    private boolean expanded;
    /**
     * Holds the action id written by the last chosen CommandItem.
     */
    private int count;
    /**
     * Given to the presenter's setFlags on show, and again on each later change while shown.
     */
    private int offset;

    private void addActions(Menu menu) {
        // Actions are added only when bit 0x20 is set and either 0x10 is clear or 0x40 is set.
        // Example: 0x60 enters, builds the collection command and adds it after the share check
        // inside the next block; 0x70 skips that block and adds the command alone after it.
        if ((flags & 0x20) != 0 &&
                ((flags & 0x10) == 0 || (flags & 0x40) != 0)) {
            CommandItem collectionCommand = null;
            MenuItem headerItem = menu.findItem(R.string.dovc_header_action);
            if ((flags & 0x40) != 0) {
                collectionCommand = new CommandItem(R.string.dovc_action_create_collection, 8388608, false);
            }
            if ((flags & 0x10) == 0) {
                if ((flags & 0x80) != 0) {
                    addItem(menu, new CommandItem(R.string.dovc_action_upload_download, 285216264, true));
                }
                if ((flags & 0x100) != 0) {
                    addItem(menu, new CommandItem(R.string.dovc_action_share, 1, true));
                }
                if (collectionCommand != null) {
                    addItem(menu, collectionCommand);
                    // Nulling it stops the check after the block from adding it a second time.
                    collectionCommand = null;
                }
                if ((flags & 0x200) != 0) {
                    addItem(menu, new CommandItem(R.string.dovc_action_add_to_collection, 2097152, true));
                }
                if ((flags & 0x800) != 0) {
                    addItem(menu, new CommandItem(R.string.dovc_action_remove, 131072, true));
                }
                if ((flags & 0x400) != 0) {
                    addItem(menu, new CommandItem(R.string.dovc_action_delete, 128, true));
                }
                if ((flags & 0x2000) != 0) {
                    addItem(menu, new CommandItem(R.string.dovc_action_remove_bookmark, 16384, true));
                }
            }
            if (collectionCommand != null) {
                addItem(menu, collectionCommand);
            }
            // drop the header when no action followed it
            if (menu.size() - 1 == menu.indexOf(headerItem)) {
                menu.removeItem(headerItem);
            }
        }
    }

    /**
     * Copies all four icon slots when the entry has icons, checks the item when the entry's
     * isVisible holds for this controller, and tags it with the entry so onItemSelected can call
     * apply on it.
     */
    private void addItem(Menu menu, MenuItem2 item) {
        MenuItem mi = menu.addItem(item.getTitle());
        if (item.hasIcons()) {
            for (int i = 0; i < 4; i++) {
                mi.setIconBitmap(item.getIcon(i), i);
            }
        }
        mi.setSelectable(true);
        mi.setChecked(item.isVisible(this));
        mi.setTag(item);
    }

    private void addSortItems(Menu menu) {
        if ((flags & 1) != 0 || (flags & 0x1000) != 0) {
            if ((flags & 1) != 0) {
                menu.findItem(R.string.dovc_header_sort);
            }
            // The date entry sorts on sortField when one was set, else on the date key; only the
            // name entry passes true.
            addItem(menu, new SortItem(R.string.dovc_action_sort_date, new SortDescriptor(sortField != null ? sortField : MediaItem.dateKey, false)));
            addItem(menu, new SortItem(R.string.dovc_action_sort_name, new SortDescriptor(MediaItem.titleKey, true)));
            // The size entry is left out when bit 4 is set.
            if ((flags & 4) == 0) {
                addItem(menu, new SortItem(R.string.dovc_action_sort_size, new SortDescriptor(MediaItem.fileSizeKey, false)));
            }
        }
    }

    private void addViewItems(Menu menu) {
        if ((flags & 2) != 0) {
            Resources r = App.getInstance().getResources();
            menu.findItem(R.string.dovc_header_view);
            ViewModeItem viewMode = new ViewModeItem(R.string.dovc_action_view_grid, 0);
            // Slots 0, 2 and 3 get bitmaps; slot 1 stays null and addItem passes that null on.
            viewMode.setIcon(BitmapFactory.decodeResource(r, R.drawable.icon_grid_normal), 0);
            viewMode.setIcon(BitmapFactory.decodeResource(r, R.drawable.icon_grid_highlight), 2);
            viewMode.setIcon(BitmapFactory.decodeResource(r, R.drawable.icon_grid_select), 3);
            addItem(menu, viewMode);
            viewMode = new ViewModeItem(R.string.dovc_action_view_list, 1);
            viewMode.setIcon(BitmapFactory.decodeResource(r, R.drawable.icon_list_normal), 0);
            viewMode.setIcon(BitmapFactory.decodeResource(r, R.drawable.icon_list_highlight), 2);
            viewMode.setIcon(BitmapFactory.decodeResource(r, R.drawable.icon_list_select), 3);
            addItem(menu, viewMode);
        }
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value) {
        flags = value;
    }

    @Override
    public void onItemSelected(MenuPresenter controller, MenuItem item, int position) {
        // A null item means the menu closed with no choice, which is reported to the listener as
        // true.
        MenuItem2 slot = item != null ? (MenuItem2) item.getTag() : null;
        boolean dismiss = slot == null;
        if (slot != null) {
            // apply runs first so the listener reads the new state through the getters.
            slot.apply(this);
        }
        if (listener != null) {
            listener.onMenuChanged(this, dismiss, position);
        }
        if (item != null) {
            MediaAnalytics.getInstance().reportView(item.getText());
        }
        // Dropped after any outcome, so a later dismiss has nothing to close.
        menu = null;
    }

    public void setListener(MenuChangeListener listener) {
        this.listener = listener;
    }

    public void show(View window) {
        // Entries are appended in the order actions, sort, view.
        Menu m = Menu.createDefaultMenu();
        addActions(m);
        addSortItems(m);
        addViewItems(m);
        menu = new MenuPresenter(m);
        menu.setFlags(offset);
        menu.show(window, this);
    }

    public void setFilter(FilterCriteria filter) {
        this.filter = filter;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public FilterCriteria getFilter() {
        return filter;
    }

    public void setViewMode(int value) {
        viewMode = value;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setCount(int value) {
        count = value;
    }

    public int getCount() {
        return count;
    }

    public void setOffset(int value) {
        offset = value;
        // Pushes the value to a menu already on screen; otherwise show applies it.
        if (menu != null) {
            menu.setFlags(offset);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isShowing() {
        return menu != null && menu.isShowing();
    }


    public void dismiss() {
        if (menu != null) {
            menu.dismiss();
        }
        menu = null;
    }

    public void setSortField(PropertyKey key) {
        sortField = key;
    }
}
