/*
 * View-mode entry: checked when the controller's mode equals its own, and selecting it sets that
 * mode; ActionMenu builds grid with 0 and list with 1.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

public class ViewModeItem extends MenuItem2 {
    int mode;

    public ViewModeItem(int titleId, int mode) {
        this(App.getInstance().getResources().getString(titleId), mode);
    }

    public ViewModeItem(String name, int mode) {
        super(name);
        this.mode = mode;
    }

    @Override
    public boolean isVisible(ActionMenu controller) {
        return controller.getViewMode() == mode;
    }

    @Override
    public void apply(ActionMenu controller) {
        controller.setViewMode(mode);
    }
}
