/*
 * Shows the display names of a share event's participants as a plain list, built once when the
 * content view is created from the event given to setShareEvent. With no event, or an event
 * without participants, the list is empty.
 */
package com.altarel.IMP.ui.viewcontroller.social;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.ArrayList;
import java.util.List;

/** Lists the people a (non-public) share went to, by their display names. */
public class ParticipantsViewController extends ViewController {
    private ShareEvent shareEvent;

    public void setShareEvent(ShareEvent shareEvent) {
        this.shareEvent = shareEvent;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> names = new ArrayList<String>();
        // Both null checks let the view open with an empty list instead of failing.
        if (shareEvent != null && shareEvent.getParticipants() != null) {
            for (ShareParticipant participant : shareEvent.getParticipants()) {
                // Names appear in the order the event returns its participants, and duplicates are
                // kept.
                names.add(participant.getDisplayName());
            }
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        return list;
    }
}
