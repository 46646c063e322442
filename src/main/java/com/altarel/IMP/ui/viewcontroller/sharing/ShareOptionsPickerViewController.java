/*
 * Shows the share options given to setOptions as a plain list of their labels; a tap stores the
 * tapped option and dismisses with result 1, so the caller reads getSelectedOption() after that
 * result. The rows are built from the options held when the content view is created, so setOptions
 * has to come before the view exists.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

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

/** Lists the share options that did not fit in the panel; picking one finishes with result 1. */
public class ShareOptionsPickerViewController extends ViewController {
    private List<ShareOption> options = new ArrayList<ShareOption>();
    private ShareOption selectedOption;

    public void setOptions(List<ShareOption> options) {
        // The copy keeps later changes to the caller's list from shifting the positions that the
        // click handler maps back to options.
        this.options = new ArrayList<ShareOption>(options);
    }

    public ShareOption getSelectedOption() {
        return selectedOption;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        List<String> labels = new ArrayList<String>();
        for (ShareOption option : options) {
            labels.add(getString(option.labelResourceId.intValue()));
        }
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes options directly because the labels were added in the
                // same order; tapping the second row picks options.get(1).
                selectedOption = options.get(position);
                dismiss(1);
            }
        });
        return list;
    }
}
