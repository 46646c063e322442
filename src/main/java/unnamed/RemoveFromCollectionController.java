/*
 * Shows a popup with two options for a non-empty selection and forwards the pick to a
 * RemoveFromCollectionListener. Id 0 calls onRemove, id 1 calls onRemoveAndDelete, and cancel
 * calls onCancel. start stores the selection and listener before show, since the title and the
 * second label depend on the selection size.
 */
package unnamed;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class RemoveFromCollectionController extends OptionsPromptController implements MenuCallback
{
    private Set<MediaLibraryItem> items;
    private RemoveFromCollectionListener listener;

    /**
     * The id-0 option; its label does not change with selection size.
     */
    private MenuItem buildDialog() {
        MenuItem removeOption = MenuItem.createItem(App.getInstance().getResources().getString(R.string.remove_from_collection));
        removeOption.setId(0);
        return removeOption;
    }

    /**
     * The id-1 option, labelled in the singular for one item and in the plural otherwise.
     */
    private MenuItem createRemoveAndDeleteOption() {
        MenuItem item;
        Resources res = App.getInstance().getResources();
        if (items.size() == 1) {
            item = MenuItem.createItem(res.getString(R.string.remove_and_delete_video));
        } else {
            item = MenuItem.createItem(res.getString(R.string.remove_and_delete_videos));
        }
        item.setId(1);
        return  item;
    }

    @Override
    protected void onOptionSelected(int option, boolean cancel) {
        if (cancel) {
            listener.onCancel();
        } else if (option == 0) {
            listener.onRemove();
        } else if (option == 1) {
            listener.onRemoveAndDelete();
        }
    }

    public void start(Set<MediaLibraryItem> selection, RemoveFromCollectionListener callback) {
        if (selection == null || selection.size() == 0) {
            throw new IllegalArgumentException("RemoveVideoFromCollectionController: itemsToRemove - null or empty");
        }
        // The caller's set is kept by reference, not copied, and reset only drops the reference,
        // so the set is never cleared here.
        items = selection;
        listener = callback;
        show();
    }

    @Override
    protected String getTitle() {
        Resources res = App.getInstance().getResources();
        // One item gives a fixed string; more items format the count into the plural string, e.g.
        // 3.
        return items.size() == 1 ? res.getString(R.string.delete_collection) : String.format(res.getString(R.string.delete_n_collections), new Object[]{Integer.valueOf(items.size())});
    }

    @Override
    protected List<MenuItem> getOptions() {
        return Arrays.asList(new MenuItem[]{buildDialog(), createRemoveAndDeleteOption()});
    }

    @Override
    protected void reset() {
        listener = null;
        items = null;
    }

    /** The choice made in the remove dialog. */
    public interface RemoveFromCollectionListener {
        void onCancel();
        void onRemove();
        void onRemoveAndDelete();
    }
}
