package com.altarel.IMP.ui.viewcontroller;

import unnamed.BaseDialog;
import unnamed.DialogHideListener;

/**
 * Maps how the feedback option list was closed to the option: a picked row (result 1000 + its
 * position) gives that row's option, anything else NONE.
 */
final class FeedbackResultHandler implements DialogHideListener {
    private final UISendFeedbackDialog dialog;
    private final FeedbackListener listener;

    FeedbackResultHandler(UISendFeedbackDialog dialog, FeedbackListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onDialogHidden(BaseDialog alertDialog, int resultCode) {
        int index = resultCode - 1000;
        if (index >= 0 && index < dialog.optionTypes.size()) {
            listener.onFeedbackSelected(dialog.optionTypes.get(index));
        } else {
            listener.onFeedbackSelected(FeedbackOption.NONE);
        }
    }
}
