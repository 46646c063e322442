/*
 * Shows a share event's note and its localized link in one text view, with web addresses made
 * tappable. The text is built once, when the content view is created, from the event set
 * beforehand.
 */
package com.altarel.IMP.ui.viewcontroller.social;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/** Shows how a public share was made: its note and its public link. */
public class ShareOptionsViewController extends ViewController {
    private ShareEvent shareEvent;

    public void setShareEvent(ShareEvent shareEvent) {
        this.shareEvent = shareEvent;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        if (shareEvent != null) {
            if (shareEvent.getShareNote() != null) {
                // A newline follows the note so the link starts on its own line; without a note
                // the text begins with the link.
                text.append(shareEvent.getShareNote()).append('\n');
            }
            if (shareEvent.getLocalizedUrl() != null) {
                text.append(shareEvent.getLocalizedUrl().toString());
            }
        }
        TextView view = new TextView(inflater.getContext());
        view.setText(text);
        // Web addresses in the text become clickable links; with no event the view is simply
        // empty.
        Linkify.addLinks(view, Linkify.WEB_URLS);
        return view;
    }
}
