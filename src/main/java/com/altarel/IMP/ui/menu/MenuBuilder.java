package com.altarel.IMP.ui.menu;

/**
 * The content of a popover menu as MenuController and MenuItem see it: its items, its style and
 * the controller showing it. Menu is the implementation; create() makes a light-style one.
 */
public interface MenuBuilder {
    static MenuBuilder create() {
        return Menu.create();
    }

    MenuItem addItem(int titleId, int itemId);

    MenuItem addItem(int titleId, int itemId, Object data);

    void addItem(MenuItem item);

    int getCount();

    MenuItem getItem(int index);

    void setController(MenuController controller);

    int getLayoutResId();

    int getBackgroundRes();

    boolean usesHostChecks();

    void notifyItemChanged(MenuItem item);

    void release();
}
