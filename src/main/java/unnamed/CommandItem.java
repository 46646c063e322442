/*
 * Menu entry for a command: selecting it stores its action id as the controller's count and its
 * close flag as expanded, for the change listener to read.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

public class CommandItem extends MenuItem2 {

    private boolean closeOnSelect;
    private int actionId;

    public CommandItem(int titleId, int actionId, boolean closeOnSelect) {
        this(App.getInstance().getResources().getString(titleId), actionId, closeOnSelect);
    }

    public CommandItem(String name, int actionId, boolean closeOnSelect) {
        super(name);
        this.actionId = actionId;
        this.closeOnSelect = closeOnSelect;
    }

    @Override
    public boolean isVisible(ActionMenu controller) {
        // Command entries are always added unchecked.
        return false;
    }

    @Override
    public void apply(ActionMenu controller) {
        controller.setCount(actionId);
        controller.setExpanded(closeOnSelect);
    }
}
