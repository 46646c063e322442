/*
 * Merges two participant sources into one list keyed by email. These are the participants the
 * device reports as shared and the full list from ParticipantUtils. The merged list goes to
 * ParticipantsLoadedRunnable through App.runOnActivity, and that runnable updates the progress bar
 * and the views held here. The error argument is not read, so a failed load is treated like an
 * empty shared list.
 */
package unnamed;

import android.view.View;

import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.ui.application.App;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class ParticipantsLoadCallback implements ShareParticipantsListener {
    ParticipantsLoadCallback(SettingsFragment fragment, FadingProgressBar progressBar, View participantList, View secondaryView, View emptyMessage, View loadingMessage) {
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.participantList = participantList;
        this.secondaryView = secondaryView;
        this.emptyMessage = emptyMessage;
        this.loadingMessage = loadingMessage;
    }

    @Override
    public void onSharesLoaded(MediaDevice device, List<MediaShareParticipant> shared, Exception error) {
        // Maps email to participant, so each email appears once in the result.
        HashMap participantsByEmail = new HashMap();
        Iterator iterator;
        MediaShareParticipant participant;
        // A null shared list is treated as empty, and the merge then uses only getAllParticipants.
        if (shared != null) {
            iterator = shared.iterator();

            while(iterator.hasNext()) {
                participant = (MediaShareParticipant)iterator.next();
                // If two shared entries have the same email, the later one replaces the earlier
                // one.
                participantsByEmail.put(participant.getEmail(), participant);
            }
        }

        iterator = ParticipantUtils.getAllParticipants().iterator();

        while(iterator.hasNext()) {
            participant = (MediaShareParticipant)iterator.next();
            // Shared entries win over the full list. With shared {a, b} and all {b, c}, the result
            // is {a, b, c}, and b is the shared object with setStatus(4) applied.
            MediaShareParticipant existing = (MediaShareParticipant)participantsByEmail.get(participant.getEmail());
            if (existing == null) {
                participantsByEmail.put(participant.getEmail(), participant);
            } else {
                existing.setStatus(4);
            }
        }

        // The order follows HashMap values, so it is not the order of either source list.
        ArrayList merged = new ArrayList(participantsByEmail.values());
        App.getInstance().runOnActivity(new ParticipantsLoadedRunnable(this, merged));
    }

    final SettingsFragment fragment;
    final FadingProgressBar progressBar;
    final View participantList;
    final View secondaryView;
    final View emptyMessage;
    final View loadingMessage;
}
