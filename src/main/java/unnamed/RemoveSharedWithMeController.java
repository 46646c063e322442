/*
 * Shows a popup with one option for a non-empty selection. It reports onRemove for the id-0
 * option, or onCancel, to a RemoveSharedWithMeListener. start stores the selection and listener
 * before show, because the title reads the selection size.
 */
package unnamed;

import android.content.res.Resources;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class RemoveSharedWithMeController extends OptionsPromptController
{
    private Set<MediaLibraryItem> items;
    private RemoveSharedWithMeListener listener;

    /**
     * The only option; onOptionSelected maps its id 0 to onRemove.
     */
    private MenuItem buildDialog() {
        MenuItem removeOption = MenuItem.createItem(App.getInstance().getResources().getString(R.string.remove_from_sharing));
        removeOption.setId(0);
        return removeOption;
    }

    @Override
    protected void onOptionSelected(int option, boolean cancel) {
        if (cancel) {
            listener.onCancel();
        } else if (option == 0) {
            listener.onRemove();
        }
    }

    /**
     * Throws IllegalArgumentException on a null or empty selection; the set is kept by reference,
     * and reset only drops it.
     */
    public void start(Set<MediaLibraryItem> selection, RemoveSharedWithMeListener callback) {
        if (selection == null || selection.size() == 0) {
            throw new IllegalArgumentException("RemoveSharedWithMeController: itemsToRemove - null or empty");
        }
        items = selection;
        listener = callback;
        show();
    }

    @Override
    protected String getTitle() {
        Resources res = App.getInstance().getResources();
        // One item gives a fixed title; more items format the count, e.g. 4 into remove_n_videos.
        return items.size() == 1 ? res.getString(R.string.remove_video) : String.format(res.getString(R.string.remove_n_videos), new Object[]{Integer.valueOf(items.size())});
    }

    @Override
    protected List<MenuItem> getOptions() {
        return Arrays.asList(new MenuItem[]{buildDialog()});
    }

    @Override
    protected void reset() {
        listener = null;
        items = null;
    }

    /** The choice made in the remove dialog. */
    public interface RemoveSharedWithMeListener {
        void onCancel();
        void onRemove();
    }
}
