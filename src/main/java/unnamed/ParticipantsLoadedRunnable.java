package unnamed;

import android.view.View;

import java.util.List;

/**
 * Shows the merged participant list once loading ends, or shows the empty message when there are
 * no participants.
 */
class ParticipantsLoadedRunnable implements Runnable {
    ParticipantsLoadedRunnable(ParticipantsLoadCallback parent, List participants) {
        this.parent = parent;
        this.participants = participants;
    }

    @Override
    public void run() {
        // The progress bar is hidden in both cases.
        this.parent.progressBar.hide();
        // With no participants, the list, the secondary view and the loading message are hidden
        // and the empty message is shown.
        if (this.participants.size() == 0) {
            this.parent.participantList.setVisibility(View.GONE);
            this.parent.secondaryView.setVisibility(View.GONE);
            this.parent.loadingMessage.setVisibility(View.GONE);
            this.parent.emptyMessage.setVisibility(View.VISIBLE);
        } else {
            // With participants, secondaryView and emptyMessage keep whatever visibility they
            // already had.
            this.parent.loadingMessage.setVisibility(View.GONE);
            this.parent.participantList.setVisibility(View.VISIBLE);
            this.parent.fragment.addParticipantRows(this.participants);
        }
    }

    final ParticipantsLoadCallback parent;
    final List participants;
}
