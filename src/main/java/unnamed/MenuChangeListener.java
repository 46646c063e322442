/*
 * Called by ActionMenu after each selection or dismissal; complete is true when no item was
 * picked.
 */
package unnamed;

public interface MenuChangeListener {
    void onMenuChanged(ActionMenu controller, boolean complete, int index);
}
