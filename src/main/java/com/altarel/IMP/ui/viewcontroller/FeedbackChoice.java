package com.altarel.IMP.ui.viewcontroller;

import unnamed.ListEntry;

/**
 * One row of the feedback option list: a list entry with its label and checked state.
 */
public class FeedbackChoice extends ListEntry {
    public FeedbackChoice(String label, boolean checked) {
        super(label, checked);
    }
}
