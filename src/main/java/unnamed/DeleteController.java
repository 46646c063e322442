/*
 * Runs a delete-choice dialog for a selection and reports the pick to a DeleteListener.
 * startCollectionDelete offers two fixed rows with values 1 and 2. startSelectionDelete first
 * finds which candidate devices hold the selected media items, then offers one value-3 row per
 * device, plus a value-4 row when there are two or more devices. Both starts fill items, listener
 * and options before showDialog. onDialogHidden maps the clicked button back to its row, calls the
 * listener and clears the state.
 */
package unnamed;

import android.content.res.Resources;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class DeleteController implements DialogHideListener
{
    /**
     * A copy of the caller's selection, used for the title count.
     */
    private Set<MediaLibraryItem> items;
    /**
     * Devices offered in selection mode; a value-3 row's data is an index into this list.
     */
    private List<Device> collections;
    private DeleteListener listener;
    private boolean isCollectionDelete;

    /**
     * Dialog rows in display order; row k comes back as button 1000 + k.
     */
    private ArrayList<ListEntry> options;

    /**
     * Lists the candidate devices that hold the given items and can handle them, each device added
     * once in first-found order. An item that isDownloadable is checked through each of its
     * resolved children, and any other item through its own device. Example: item A on a
     * non-mask-3 device X that handles it, and item B on a mask-3 device Y that handles it, give
     * [X, Y].
     */
    private List<Device> findContainers(Set<MediaItem> items, Collection<Device> candidates) {
        List<Device> result = new ArrayList();
        Set<String> candidateIds = collectNames(candidates);
        // Devices whose type matches mask 3 are kept aside and appended last
        Device backupContainer = null;
        // Overwritten on every mask-3 match, not just the first, so the last such match's
        // canHandle result decides whether backupContainer is appended.
        boolean backupUploadable = false;
        for (MediaItem item : items) {
            if (item.isDownloadable()) {
                for (MediaItem child : ((VirtualMediaItem) item).resolveOrientationFromFile()) {
                    if (candidateIds.contains(child.getDeviceId())) {
                        Device container = child.getDevice();
                        // The mask-3 device is never in result during the loop, so it can be
                        // matched and re-evaluated any number of times.
                        if (!result.contains(container)) {
                            if ((container.getType() & 3) != 0) {
                                backupUploadable = container.canHandle(child);
                                backupContainer = container;
                            } else if (container.canHandle(child)) {
                                result.add(container);
                            }
                        }
                    }
                }
                continue;
            }
            Device container = item.getDevice();
            if (candidateIds.contains(item.getDeviceId()) && !result.contains(container)) {
                if ((container.getType() & 3) != 0) {
                    backupUploadable = container.canHandle(item);
                    backupContainer = container;
                    continue;
                }
                if (container.canHandle(item)) {
                    result.add(container);
                }
            }
        }
        if (backupContainer != null && backupUploadable) {
            result.add(backupContainer);
        }
        return result;
    }

    private Set<String> collectNames(Collection<Device> collections) {
        Set<String> names = new HashSet(collections.size());
        Iterator it = collections.iterator();
        while (it.hasNext()) {
            names.add(((Device) it.next()).getId());
        }
        return names;
    }

    /**
     * Other MediaLibraryItem kinds are dropped, so they never affect which devices are offered.
     */
    private Set<MediaItem> filterMediaItems(Set<MediaLibraryItem> selection) {
        Set<MediaItem> mediaItems = new HashSet();
        Iterator it = selection.iterator();
        while (it.hasNext()) {
            MediaLibraryItem item = (MediaLibraryItem) it.next();
            if (item instanceof MediaItem) {
                mediaItems.add((MediaItem) item);
            }
        }
        return mediaItems;
    }

    /**
     * Reads the title and options, so isCollectionDelete, items and options must be set first. The
     * one button, set with 0, is the one onDialogHidden treats as cancel.
     */
    private void showDialog() {
        String buttonLabel = App.getInstance().getActivity().getResources().getString(R.string.dialog_button_cancel);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getTitle());
        dialog.setButtonLabel(buttonLabel, 0);
        dialog.setItems(options);
        dialog.setMultiChoice(true);
        dialog.setChoiceMode(3);
        dialog.showDialog(this);
    }

    /**
     * Example: 3 devices give rows (3, index 0), (3, 1), (3, 2) and a final value-4 row worded for
     * all; 2 devices give the same pattern with a final row worded for both; 1 device gives a
     * single row and no value-4 row.
     */
    private ArrayList<ListEntry> buildSelectionOptions() {
        int n;
        ArrayList<ListEntry> entries = new ArrayList();
        int i = 0;
        Resources res = App.getInstance().getResources();
        int numContainers = collections.size();
        Iterator it = collections.iterator();
        while (it.hasNext()) {
            Device device = (Device) it.next();
            String deviceName = device.getName();
            // Mask-3 devices get a generic label without a name; other devices are named in the
            // label.
            ListEntry option = (device.getType() & 3) != 0 ? new ListEntry(res.getString(R.string.delete_from_this), false)  : new ListEntry(res.getString(R.string.delete_from, deviceName), false) ;
            option.setValue(3);
            option.setLines(1);
            n = i + 1;
            option.setData(Integer.valueOf(i));
            entries.add(option);
            i = n;
        }
        if (numContainers > 1) {
            int buttonLabel;
            if (numContainers == 2) {
                buttonLabel = R.string.delete_from_both;
            } else {
                buttonLabel = R.string.delete_from_all;
            }
            ListEntry fromAllOption = new ListEntry(buttonLabel, false);
            fromAllOption.setLines(1);
            fromAllOption.setValue(4);
            entries.add(fromAllOption);
        }
        return entries;
    }

    /**
     * Plural labels are used when more than one item is selected.
     */
    private ArrayList<ListEntry> buildCollectionOptions() {
        ArrayList<ListEntry> entries = new ArrayList();
        int onlyButton = R.string.delete_collection;
        int bothButton = R.string.delete_collection_and_videos;
        if (items.size() > 1) {
            onlyButton = R.string.delete_collections;
            bothButton = R.string.delete_collections_and_videos;
        }
        ListEntry deleteCollectionOnlyOption = new ListEntry(onlyButton, false);
        deleteCollectionOnlyOption.setLines(1);
        deleteCollectionOnlyOption.setValue(1);
        ListEntry deleteCollectionAndVideoOption = new ListEntry(bothButton, false);
        deleteCollectionAndVideoOption.setLines(1);
        deleteCollectionAndVideoOption.setValue(2);
        entries.add(deleteCollectionOnlyOption);
        entries.add(deleteCollectionAndVideoOption);
        return entries;
    }

    /**
     * options stays until the next start. items is the copy made in start, and the listener was
     * given its own new list, so clearing here changes nothing the caller holds.
     */
    private void clearState() {
        listener = null;
        if (items != null) {
            items.clear();
            items = null;
        }
        if (collections != null) {
            collections.clear();
            collections = null;
        }
    }

    protected String getTitle() {
        int optionCount = items.size();
        Resources res = App.getInstance().getResources();
        // For more than one item, the count is formatted into the string; for example, 5 items in
        // selection mode use delete_n_videos with 5.
        return isCollectionDelete ? optionCount == 1 ? res.getString(R.string.delete_collection) : String.format(res.getString(R.string.delete_n_collections), new Object[]{Integer.valueOf(items.size())}) : optionCount == 1 ? res.getString(R.string.delete_video) : String.format(res.getString(R.string.delete_n_videos), new Object[]{Integer.valueOf(items.size())});
    }

    @Override
    public void onDialogHidden(BaseDialog dialog, int buttonClicked) {
        if (listener != null) {
            if (buttonClicked != 0) {
                // Button 1002, for example, selects options.get(2).
                ListEntry selected = options.get(buttonClicked - 1000);
                int value = selected.getValue();
                if (isCollectionDelete) {
                    // Collection mode passes value 1 or 2 with no device list.
                    listener.onDeleteResult(value, null);
                } else {
                    List<Device> selectedCollections = new ArrayList();
                    // Value 4 passes every offered device; value 3 passes only the device whose
                    // index is stored as the row's data.
                    if (value == 4) {
                        selectedCollections.addAll(collections);
                    } else if (value == 3) {
                        selectedCollections.add(collections.get(((Integer) selected.getData()).intValue()));
                    }
                    listener.onDeleteResult(value, selectedCollections);
                }
            } else {
                listener.onDeleteResult(0, null);
            }
        }
        // Runs even when listener is null, so the state is cleared after every close.
        clearState();
    }

    /**
     * Throws IllegalArgumentException for a null or empty selection; the mode flag and items must
     * be set before showDialog, because getTitle reads them.
     */
    public void startCollectionDelete(Set<MediaLibraryItem> selection, DeleteListener callback) {
        if (selection == null || selection.size() == 0) {
            throw new IllegalArgumentException("DeleteOptionsController: itemsToDelete - null or empty");
        }
        isCollectionDelete = true;
        items = new HashSet(selection);
        listener = callback;
        options = buildCollectionOptions();
        showDialog();
    }

    public void startSelectionDelete(Set<MediaLibraryItem> selection, List<Device> candidates, DeleteListener callback) {
        if (selection == null || selection.size() == 0) {
            throw new IllegalArgumentException("DeleteSelectionController: itemsToDelete - null or empty");
        }
        isCollectionDelete = false;
        items = new HashSet(selection);
        listener = callback;
        // The resulting list fixes the row order and the indices stored in the value-3 rows.
        collections = findContainers(filterMediaItems(selection), candidates);
        options = buildSelectionOptions();
        showDialog();
    }
}
