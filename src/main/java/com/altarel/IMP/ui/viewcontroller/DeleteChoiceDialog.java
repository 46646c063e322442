package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealPlayerCloud.R;

import java.util.Set;

/**
 * Asks before a delete: the entities' names, a "delete from all" choice for their copies on the
 * other devices, and Delete (RESULT_OK) or Cancel.
 */
public class DeleteChoiceDialog extends AlertPresenter {
    private CheckBox everywhereBox;
    private boolean deleteEverywhere;

    public DeleteChoiceDialog() {
        addButton(R.string.delete_video, RESULT_OK);
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    /** Titles the dialog for one entity by its kind, or for several by their count. */
    public void setEntities(Set<MediaEntity> entities) {
        if (entities.size() == 1) {
            MediaEntity entity = entities.iterator().next();
            setTitle(entity instanceof MediaItemGroup ? R.string.delete_collection
                    : entity.isPhoto() ? R.string.delete_photo : R.string.delete_video);
            setMessage(entity.getTitle());
        } else {
            boolean groups = false;
            for (MediaEntity entity : entities) {
                groups |= entity instanceof MediaItemGroup;
            }
            setTitle(groups ? R.string.delete_n_collections : R.string.delete_n_videos);
            setMessage(String.valueOf(entities.size()));
        }
    }

    /** True when the user asked to delete the copies on every device too. */
    public boolean isDeleteEverywhere() {
        return everywhereBox != null ? everywhereBox.isChecked() : deleteEverywhere;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) super.onCreateContentView(inflater, container, savedInstanceState);
        everywhereBox = new CheckBox(inflater.getContext());
        everywhereBox.setText(R.string.delete_from_all);
        everywhereBox.setChecked(deleteEverywhere);
        root.addView(everywhereBox, root.getChildCount() - 1);
        return root;
    }

    @Override
    protected void willDismiss(int result) {
        // The choice is read after the dialog's views are gone.
        deleteEverywhere = isDeleteEverywhere();
        everywhereBox = null;
    }
}
