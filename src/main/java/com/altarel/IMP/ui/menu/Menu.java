package com.altarel.IMP.ui.menu;

import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;

/**
 * Defines the model for an ordered collection of menu items.
 * The menu instance itself is not a view; it stores the menu items and
 * reports changes to the menu's controller.
 * <p>
 * A menu is created by invoking {@link Menu#create()} or
 * {@link Menu#createDark()}, which select the light or the dark style.
 * Items are added with the {@code addItem} overloads, and the menu takes
 * ownership of the items.
 * <p>
 * A series of related changes can be performed between invoking
 * {@code beginBatch} and {@code endBatch}; the changes made in between are
 * collected and reported to the controller in a single notification.
 */
public final class Menu implements MenuBuilder {
    /**
     * Light or dark style, fixed when the menu is created; it selects the layout and background
     * resources below.
     */
    private boolean dark;
    /**
     * While an item is in this list, its getMenu() returns this menu, and it returns null again
     * once clear() removes it.
     */
    private ArrayList<MenuItem> items;

    private boolean batching;
    /**
     * Change flags gathered during a batch and combined with bitwise OR. Inserts and clears report
     * 1 and item changes report 2, so a batch with both reports 3.
     */
    private int pendingChanges;
    private MenuController controller;

    /**
     * Creates a menu using the light style.
     *
     * @return A new menu.
     */
    public static Menu create() {
        return new Menu(false);
    }

    /**
     * Creates a menu using the dark style.
     *
     * @return A new menu.
     */
    public static Menu createDark() {
        return new Menu(true);
    }

    private Menu(boolean dark) {
        this.dark = dark;
        items = new ArrayList<MenuItem>();
    }

    /**
     * Creates a menu item of a normal type containing only text and adds
     * it to the end of the menu.
     *
     * @param title Text title of the menu item.
     *
     * @return A menu item with the specified title.
     */
    public MenuItem addItem(CharSequence title) {
        return addItem(title, 0);
    }

    /**
     * Creates a menu item of a normal type containing text and an item
     * identifier, and adds it to the end of the menu.
     *
     * @param title Text title of the menu item.
     * @param itemId Identifier of the menu item being added.
     *
     * @return A menu item with specified characteristics.
     */
    public MenuItem addItem(CharSequence title, int itemId) {
        MenuItem item = MenuItem.withTitle(title);
        item.setLevel(itemId);
        addItem(item);
        return item;
    }

    /**
     * Creates a menu item of a normal type containing text, an item
     * identifier, and arbitrary data, and adds it to the end of the menu.
     *
     * @param title Text title of the menu item.
     * @param itemId Identifier of the menu item being added.
     * @param data Arbitrary data of the menu item.
     *
     * @return A menu item with specified characteristics.
     */
    public MenuItem addItem(CharSequence title, int itemId, Object data) {
        MenuItem item = MenuItem.withTitle(title);
        item.setLevel(itemId);
        item.setTag(data);
        addItem(item);
        return item;
    }

    /**
     * Creates a menu item of a normal type containing text, an item
     * identifier, and arbitrary data, and adds it to the end of the menu.
     *
     * @param titleId Resource identifier of the menu item text title.
     * @param itemId Identifier of the menu item being added.
     * @param data Arbitrary data of the menu item.
     *
     * @return A menu item with specified characteristics.
     */
    public MenuItem addItem(int titleId, int itemId, Object data) {
        MenuItem item = MenuItem.withTitleResId(titleId);
        item.setLevel(itemId);
        item.setTag(data);
        addItem(item);
        return item;
    }

    /**
     * Creates a menu item of a normal type containing text and an item
     * identifier, and adds it to the end of the menu.
     *
     * @param titleId Resource identifier of the menu item text title.
     * @param itemId Identifier of the menu item being added.
     *
     * @return A menu item with specified characteristics.
     */
    public MenuItem addItem(int titleId, int itemId) {
        MenuItem item = MenuItem.withTitleResId(titleId);
        item.setLevel(itemId);
        addItem(item);
        return item;
    }

    /**
     * Creates a menu item from a resource identifier and adds it to the end
     * of the menu.
     *
     * @param titleId Resource identifier of the menu item.
     *
     * @return The created menu item.
     */
    public MenuItem addItem(int titleId) {
        MenuItem item = MenuItem.withTitleResId(titleId);
        addItem(item);
        return item;
    }

    /**
     * Adds a menu item to the end of the menu.
     *
     * @param item Menu item to be added to the end of the menu.
     */
    public void addItem(MenuItem item) {
        // Appending at index size() is always a valid index for ArrayList.add.
        insertItem(item, items.size());
    }

    /**
     * Adds a separator to the end of the menu.
     */
    public void addSeparator() {
        insertItem(MenuItem.createSeparator(), items.size());
    }

    /**
     * Inserts a menu item at a specific index.
     *
     * @param item Menu item to be added at the specified index.
     * @param index Index at which the menu item is to be added.
     */
    public void insertItem(MenuItem item, int index) {
        // An item may belong to only one menu at a time, including this one. Adding the same item
        // twice, or an item still held by another menu, throws instead of sharing it.
        if (item == null) {
            throw new NullPointerException();
        } else if (item.getDataSource() != null) {
            throw new IllegalArgumentException();
        }
        // An index outside 0..size() throws here, before setMenu runs, so the item stays free to
        // add elsewhere.
        items.add(index, item);
        item.setDataSource(this);
        notifyChanged(1, null);
    }

    /**
     * Removes all items from the menu.
     */
    public void clear() {
        // Each item is detached before the list is emptied so it can be inserted again later. A
        // change is reported even when the menu was already empty.
        for (MenuItem item : items) {
            item.setDataSource(null);
        }
        items.clear();
        notifyChanged(1, null);
    }

    /**
     * Returns a menu item at a specified index.
     *
     * @param index Index of the menu item to return.
     *
     * @return The menu item at the specified index.
     */
    public MenuItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Returns the number of menu items in the menu.
     *
     * @return The number of menu items in the menu.
     */
    public int size() {
        return items.size();
    }

    /**
     * Returns the index of a menu item with the specified identifier.
     *
     * @param itemId Identifier of the menu item whose index should be
     *               returned.
     *
     * @return The index of the menu item with the specified identifier,
     *         or {@code -1} if no such menu item is present in the menu.
     */
    public int indexOfId(int itemId) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            // With duplicate ids, the first match wins. Items added without an id all have id 0.
            if (itemId == items.get(i).getLevel()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of a menu item with the specified data.
     *
     * @param data Data of the menu item whose index should be returned.
     *
     * @return The index of the menu item with the specified data, or
     *         {@code -1} if no such menu item is present in the menu.
     */
    public int indexOfData(Object data) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Object itemData = items.get(i).getTag();
            // The first item whose data is identical or equal matches. A null argument matches the
            // first item whose data is null.
            if (data == itemData || (data != null && data.equals(itemData))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a menu item with the specified identifier.
     *
     * @param itemId Identifier of the menu item to return.
     *
     * @return A menu item with the specified identifier, or {@code null}
     *         if no such menu item is present in the menu.
     */
    public MenuItem findItemById(int itemId) {
        int index = indexOfId(itemId);
        return index != -1 ? items.get(index) : null;
    }

    /**
     * Returns a menu item with the specified data.
     *
     * @param data Data of the menu item to return.
     *
     * @return A menu item with the specified data, or {@code null} if no
     *         such menu item is present in the menu.
     */
    public MenuItem findItemByData(Object data) {
        int index = indexOfData(data);
        return index != -1 ? items.get(index) : null;
    }

    /**
     * Signals the beginning of a series of menu transactions.
     */
    public void beginBatch() {
        // Batches do not nest. A second beginBatch restarts the collection with 0, and the first
        // endBatch ends the batch.
        batching = true;
        pendingChanges = 0;
    }

    /**
     * Signals the end of a series of menu transactions. The changes collected
     * since {@code beginBatch} are reported to the controller in one call.
     */
    public void endBatch() {
        // Without a prior beginBatch this does nothing. A batch with no changes still reports 0 to
        // the controller.
        if (batching) {
            batching = false;
            notifyChanged(pendingChanges, null);
            pendingChanges = 0;
        }
    }

    /**
     * Sets the controller for this menu.
     *
     * @param controller Controller to be set for this menu.
     */
    public void setController(MenuController controller) {
        this.controller = controller;
    }

    public int getLayoutResId() {
        return dark ? R.layout.menu_view_on_dark : R.layout.menu_view_on_light;
    }

    public int getBackgroundRes() {
        return dark ? R.drawable.popover_black : R.drawable.popover_white;
    }

    final boolean isDark() {
        return dark;
    }

    public void notifyItemChanged(MenuItem item) {
        notifyChanged(2, item);
    }

    /**
     * While batching, the item argument is dropped, so a batched notification always carries a
     * null item. Outside a batch, with no controller set, the change is not reported at all.
     */
    void notifyChanged(int changes, MenuItem item) {
        if (batching) {
            pendingChanges |= changes;
        } else if (controller != null) {
            controller.refreshItems(this, changes, item);
        }
    }

    public int getCount() {
        return size();
    }

    /**
     * Menus in the dark style bind their items to the items' dark layouts.
     */
    public boolean usesHostChecks() {
        return dark;
    }

    /**
     * Detaches the menu from its controller and its items, so that they can be used again.
     */
    public void release() {
        controller = null;
        for (MenuItem item : items) {
            item.setDataSource(null);
        }
        items.clear();
    }
}
