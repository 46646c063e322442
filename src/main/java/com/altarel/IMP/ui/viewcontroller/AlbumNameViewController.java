/*
 * Collects an album name in a single-line field above Create and Cancel buttons, all built in code
 * rather than inflated. The name can be preset with setAlbumName before or after the view exists.
 * getAlbumName reads the trimmed field text once the view is built, and the stored value before
 * that. Create dismisses with RESULT_OK only when that trimmed text is non-empty.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altarel.RealPlayerCloud.R;

/**
 * Asks for the name of a new album. Create closes it with RESULT_OK once a name is entered (a
 * blank name is refused); cancel closes it with RESULT_CANCEL. The name is read afterwards.
 */
public class AlbumNameViewController extends ViewController implements View.OnClickListener {
    private String albumName;
    private EditText nameField;
    private Button createButton;

    public String getAlbumName() {
        // Trimmed, so "  Trip " reads back as "Trip", and a field of only spaces reads back as "",
        // which onClick treats as blank.
        return nameField != null ? nameField.getText().toString().trim() : albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
        if (nameField != null) {
            nameField.setText(albumName);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        nameField = new EditText(context);
        nameField.setId(R.id.new_album_name);
        nameField.setSingleLine(true);
        // A name set before the view existed is applied here; a name set later goes straight into
        // the field through setAlbumName.
        if (albumName != null) {
            nameField.setText(albumName);
        }
        root.addView(nameField);
        createButton = new Button(context);
        createButton.setId(R.id.positive);
        createButton.setText(R.string.action_create);
        createButton.setOnClickListener(this);
        root.addView(createButton);
        Button cancelButton = new Button(context);
        cancelButton.setId(R.id.negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
        root.addView(cancelButton);
        return root;
    }

    @Override
    public void onClick(View view) {
        if (view == createButton) {
            // Pressing Create on "   " trims to length 0, so nothing happens and the dialog stays
            // up until a name is typed or Cancel is pressed.
            if (getAlbumName().length() > 0) {
                dismiss(RESULT_OK);
            }
        } else {
            dismiss(RESULT_CANCEL);
        }
    }
}
