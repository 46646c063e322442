package com.altarel.IMP.ui.view;

import unnamed.ItemFilter;

/**
 * The soft-keyboard listener of a screen's edit fields (RPEditText, ShareRecipientEditTextView):
 * told when back is pressed while the keyboard shows, it moves the focus away and hides the
 * keyboard. True as the key was handled.
 */
public interface FocusRequestDelegate extends ItemFilter {
    boolean requestFocusAndHideKeyboard(Object sender);

    @Override
    default boolean accept(Object sender) {
        return requestFocusAndHideKeyboard(sender);
    }
}
