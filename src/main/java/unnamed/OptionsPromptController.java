/*
 * Template for one-shot popup prompts. show builds a menu from the subclass's title and options,
 * adds a cancel entry when createCancelOption returns one, and presents it with this object as
 * callback. The subclass's state must be ready before show, because the title and options are read
 * while the menu is built.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.Iterator;
import java.util.List;

/**
 * Base for popup-menu prompts. Each MenuItem's id is its option id, and -1 marks cancel.
 * Subclasses supply the title, options and reset.
 */
public abstract class OptionsPromptController implements MenuCallback
{
    private Menu buildDialog() {
        Menu menu = Menu.createDefaultMenu();
        menu.setMaxWidth(ThumbnailOverlays.getPopupMenuMaxWidth(App.getInstance().getResources()));
        menu.setTitle(getTitle());
        Iterator it = getOptions().iterator();
        while (it.hasNext()) {
            menu.addItem((MenuItem) it.next());
        }
        MenuItem cancelOption = createCancelOption();
        if (cancelOption != null) {
            menu.addItem(cancelOption);
        }
        return menu;
    }

    protected void show() {
        new MenuPresenter(buildDialog()).show(null, this);
    }

    protected abstract void onOptionSelected(int i, boolean z);

    @Override
    public void onItemSelected(MenuPresenter dialog, MenuItem item, int position) {
        // A null item is reported the same way as the cancel entry: option -1 with cancel set to
        // true.
        if (item == null || item.getId() == -1) {
            onOptionSelected(-1, true);
        } else {
            onOptionSelected(item.getId(), false);
        }
        // reset runs after every selection, cancel included.
        reset();
    }

    protected abstract String getTitle();

    protected abstract List<MenuItem> getOptions();

    /**
     * Subclasses can return null here to get a menu with no cancel entry.
     */
    protected MenuItem createCancelOption() {
        MenuItem cancelOption = MenuItem.createItem(App.getInstance().getResources().getString(R.string.cancel));
        cancelOption.setId(-1);
        return cancelOption;
    }

    protected abstract void reset();
}
