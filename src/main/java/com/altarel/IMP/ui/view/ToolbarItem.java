package com.altarel.IMP.ui.view;

import android.view.View;

import com.altarel.IMP.ui.menu.MenuItem;

/**
 * One action of a ToolbarLayout: an id that the toolbar's delegate switches on, a title (resource
 * or text), a priority that orders the items, and a placement: 0 lets the toolbar decide, 1 pins
 * the item to the bar, 2 keeps it in the overflow menu. While the item is set on a toolbar, that
 * toolbar holds it, with its button view and its overflow menu item.
 */
public class ToolbarItem {
    private final int id;
    private int titleResId;
    private CharSequence title;
    private int placement;
    private int priority;
    private boolean enabled = true;

    private ToolbarLayout toolbar;
    private View view;
    private MenuItem menuItem;

    public ToolbarItem(int id, int titleResId) {
        this(id, titleResId, 0);
    }

    public ToolbarItem(int id, int titleResId, int placement) {
        this.id = id;
        this.titleResId = titleResId;
        this.placement = placement;
    }

    public ToolbarItem(int id, CharSequence title, int placement) {
        this.id = id;
        this.title = title;
        this.placement = placement;
    }

    public int getId() {
        return id;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getPlacement() {
        return placement;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ToolbarLayout getToolbar() {
        return toolbar;
    }

    void setToolbar(ToolbarLayout toolbar) {
        this.toolbar = toolbar;
    }

    public View getView() {
        return view;
    }

    void setView(View view) {
        this.view = view;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables the item's button and overflow entry.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (view != null) {
            view.setEnabled(enabled);
        }
        if (menuItem != null) {
            menuItem.setEnabled(enabled);
        }
    }
}
