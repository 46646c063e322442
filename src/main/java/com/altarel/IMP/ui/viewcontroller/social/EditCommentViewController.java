/*
 * Lets the user change a comment's text in a field above an OK and a cancel button. OK copies the
 * field into text and dismisses with 1; cancel dismisses with 0 without touching text. setText
 * must come before the view is created for the field to start with that text, and getText reads
 * the live field once the view exists.
 */
package com.altarel.IMP.ui.viewcontroller.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

/** Edits a comment's text; saving finishes with result 1, cancelling with 0. */
public class EditCommentViewController extends ViewController {
    private String text = "";
    private EditText entry;

    public void setText(String text) {
        // Null becomes the empty string, so neither the field nor getText ever deals with null.
        this.text = text == null ? "" : text;
    }

    /** The edited text (the text given, until the view exists). */
    public String getText() {
        return entry != null ? entry.getText().toString() : text;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        entry = new EditText(inflater.getContext());
        entry.setText(text);
        layout.addView(entry);
        Button save = new Button(inflater.getContext());
        save.setText(R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is stored before dismissing, so text holds the saved value.
                text = entry.getText().toString();
                dismiss(1);
            }
        });
        layout.addView(save);
        Button cancel = new Button(inflater.getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No copy is made here, so text keeps the value given earlier.
                dismiss(0);
            }
        });
        layout.addView(cancel);
        return layout;
    }
}
