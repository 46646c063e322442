package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealPlayerCloud.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks for the text the shared entities go out under (a caption or a story's title): one text
 * field, filled with the entity's title when there is one entity, and Share (RESULT_OK) or Cancel.
 */
public class ShareOptionsDialog extends AlertPresenter {
    private Set<MediaEntity> entities = new HashSet<MediaEntity>();
    private EditText valueField;
    private String value = "";

    public ShareOptionsDialog() {
        setTitle(R.string.share);
        addButton(R.string.share, RESULT_OK);
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    public void setTitleResource(int resId) {
        setTitle(resId);
    }

    /**
     * Without singleItem the groups of a selection of several are left out; one entity is always
     * kept.
     */
    public void setEntities(Set<MediaEntity> entities, boolean singleItem) {
        this.entities = new HashSet<MediaEntity>();
        for (MediaEntity entity : entities) {
            if (singleItem || entities.size() == 1 || !(entity instanceof MediaItemGroup)) {
                this.entities.add(entity);
            }
        }
        if (this.entities.size() == 1) {
            String title = this.entities.iterator().next().getTitle();
            value = title != null ? title : "";
        }
    }

    public Set<MediaEntity> getEntities() {
        return entities;
    }

    /** The text entered. */
    public String getValue() {
        return valueField != null ? valueField.getText().toString() : value;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) super.onCreateContentView(inflater, container, savedInstanceState);
        valueField = new EditText(inflater.getContext());
        valueField.setSingleLine(true);
        valueField.setText(value);
        root.addView(valueField, root.getChildCount() - 1);
        return root;
    }

    @Override
    protected void willDismiss(int result) {
        value = getValue();
        valueField = null;
    }
}
