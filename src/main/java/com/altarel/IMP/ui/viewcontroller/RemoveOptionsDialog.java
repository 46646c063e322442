package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.RealPlayerCloud.R;

import java.util.Set;

/**
 * Asks before albums or folders are removed: their names, and Remove (RESULT_OK) or Cancel. Only
 * the groups go; the items in them stay.
 */
public class RemoveOptionsDialog extends AlertPresenter {

    public RemoveOptionsDialog() {
        addButton(R.string.action_remove, RESULT_OK);
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    public void setEntities(Set<MediaEntity> entities) {
        setTitle(entities.size() == 1 ? R.string.delete_collection : R.string.delete_collections);
        StringBuilder names = new StringBuilder();
        for (MediaEntity entity : entities) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(entity.getTitle());
        }
        setMessage(names.toString());
    }
}
