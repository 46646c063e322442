/*
 * Sort entry for ActionMenu: checked when the controller's filter already holds an equal
 * SortDescriptor, and selecting it puts that descriptor into the filter.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

public class SortItem extends MenuItem2 {

    private SortDescriptor sort;

    public SortItem(int titleId, SortDescriptor sort) {
        this(App.getInstance().getResources().getString(titleId), sort);
    }

    public SortItem(String name, SortDescriptor sort) {
        super(name);
        this.sort = sort;
    }

    @Override
    public boolean isVisible(ActionMenu controller) {
        return controller.getFilter().getSort().equals(sort);
    }

    @Override
    public void apply(ActionMenu controller) {
        controller.getFilter().setSort(sort);
    }
}
