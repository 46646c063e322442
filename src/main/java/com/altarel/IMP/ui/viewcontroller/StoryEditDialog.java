/*
 * Keeps the story's title and caption as strings until the content view is built, then moves them
 * into two text fields. The getters read the fields while they exist and the strings otherwise,
 * and willDismiss copies the fields back before dropping them, so the values stay readable after
 * the dialog closes.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.RealPlayerCloud.R;

/**
 * Edits a story's details: its title and its caption, filled with the story's own, and Save
 * (RESULT_OK) or Cancel. getTitle and getCaption give what was entered; the story is not changed
 * here.
 */
public class StoryEditDialog extends AlertPresenter {
    private EditText titleField;
    private EditText captionField;
    private String storyTitle = "";
    private String caption = "";

    public StoryEditDialog() {
        // This sets the dialog heading; getTitle below is overridden to return the story title
        // instead, so the two are different values.
        super.setTitle(R.string.rvc_title_rtg);
        addButton(R.string.save, RESULT_OK);
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    public void setStory(RealTimesGroup story) {
        // The story must not be null. A missing title or description becomes an empty string, so
        // setText and the getters never see null.
        storyTitle = story.getTitle() != null ? story.getTitle() : "";
        caption = story.getDescription() != null ? story.getDescription() : "";
    }

    /** The story title entered (not the dialog's heading). */
    @Override
    public String getTitle() {
        // While the view exists the field holds the current text; before it is built or after
        // dismissal the saved string is returned.
        return titleField != null ? titleField.getText().toString() : storyTitle;
    }

    public String getCaption() {
        return captionField != null ? captionField.getText().toString() : caption;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) super.onCreateContentView(inflater, container, savedInstanceState);
        titleField = new EditText(inflater.getContext());
        titleField.setSingleLine(true);
        titleField.setText(storyTitle);
        captionField = new EditText(inflater.getContext());
        captionField.setText(caption);
        // Each insert uses the child count at that moment. With a root of 2 children, the title
        // goes to index 1, then the caption goes to index 2, both ahead of the last child.
        root.addView(titleField, root.getChildCount() - 1);
        root.addView(captionField, root.getChildCount() - 1);
        return root;
    }

    @Override
    protected void willDismiss(int result) {
        // The getters must run before the fields are nulled, or the entered text would be lost.
        storyTitle = getTitle();
        caption = getCaption();
        titleField = null;
        captionField = null;
    }
}
