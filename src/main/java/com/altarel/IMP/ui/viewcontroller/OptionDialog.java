package com.altarel.IMP.ui.viewcontroller;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialogFragment;
import unnamed.DialogHideListener;
import unnamed.ListEntry;

/**
 * Shows a titled list of options: the AlertDialogFragment list, single choice when singleChoice
 * is set (picking a row closes it with 1000 + the row's position).
 */
public final class OptionDialog {
    private OptionDialog() {
    }

    public static void show(String title, List<? extends ListEntry> options, boolean singleChoice, DialogHideListener listener) {
        AlertDialogFragment.show(title, new ArrayList<ListEntry>(options), singleChoice, listener);
    }
}
