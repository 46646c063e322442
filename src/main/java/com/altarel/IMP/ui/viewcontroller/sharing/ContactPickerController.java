/*
 * Shows a plain list of recipient entries. Tapping one records it as the selected recipient and
 * dismisses the controller with result 1, after which getSelectedRecipient returns it.
 * setRecipients has to be called before the content view is created, because the labels are built
 * from the list only there.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.ex.chips.RecipientEntry;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the extra recipients (name and address) the share view offers besides the typed ones;
 * picking one finishes with result 1.
 */
class ContactPickerController extends ViewController {
    private List<RecipientEntry> recipients = new ArrayList<RecipientEntry>();
    private RecipientEntry selectedRecipient;

    public void setRecipients(List<RecipientEntry> recipients) {
        // Keeps its own copy, so later changes to the caller's list do not reach the picker; null
        // gives an empty list.
        this.recipients = recipients != null ? new ArrayList<RecipientEntry>(recipients) : new ArrayList<RecipientEntry>();
    }

    public RecipientEntry getSelectedRecipient() {
        return selectedRecipient;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        List<String> labels = new ArrayList<String>();
        for (RecipientEntry entry : recipients) {
            String name = entry.getDisplayName();
            // A display name that differs from the address is shown with the address on a second
            // line; a null name, or a name equal to the address, shows the address alone.
            labels.add(name != null && !name.equals(entry.getDestination()) ? name + "\n" + entry.getDestination() : entry.getDestination());
        }
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes recipients directly because labels were built in the same
                // order, one per entry.
                selectedRecipient = recipients.get(position);
                dismiss(1);
            }
        });
        return list;
    }
}
