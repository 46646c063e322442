/*
 * Extends the alert with a single-line text field preset to the person's display name, placed just
 * above the OK/Cancel row. getMessage reads the live field while it exists. After dismissal it
 * returns the copy saved in willDismiss, so the entered name outlives the view.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altarel.IMP.medialibrary.Person;
import com.altarel.RealPlayerCloud.R;

/**
 * Tells the people service who a detected person is: the person's picture name in a text field,
 * and OK (RESULT_OK) or Cancel. getMessage gives the name entered.
 */
public class CoViShareDialog extends AlertPresenter {
    private Person media;
    private EditText messageField;
    /**
     * Starts empty so getMessage never returns null, and setMedia keeps it that way for a null
     * person or name.
     */
    private String message = "";

    public CoViShareDialog() {
        setTitle(R.string.person_tile_view_default_name);
        addButton(R.string.ok, RESULT_OK);
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    public void setMedia(Person media) {
        this.media = media;
        String name = media != null ? media.getDisplayName() : null;
        message = name != null ? name : "";
    }

    public Person getMedia() {
        return media;
    }

    public String getMessage() {
        return messageField != null ? messageField.getText().toString() : message;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) super.onCreateContentView(inflater, container, savedInstanceState);
        messageField = new EditText(inflater.getContext());
        messageField.setSingleLine(true);
        messageField.setText(message);
        // getChildCount() - 1 is the position of the button row, which the superclass adds last,
        // so the field lands just above the buttons.
        root.addView(messageField, root.getChildCount() - 1);
        return root;
    }

    @Override
    protected void willDismiss(int result) {
        // The text is captured before the field reference is dropped, so later getMessage calls
        // still see what was typed.
        message = getMessage();
        messageField = null;
    }
}
