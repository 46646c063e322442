/*
 * Finishes a participant request. On error it shows the block error and unchecks the box, and in
 * every case it removes the email from the in-flight set.
 */
package unnamed;

class ParticipantShareErrorRunnable implements Runnable {
    ParticipantShareErrorRunnable(ParticipantShareCallback parent, Exception error) {
        this.parent = parent;
        this.error = error;
    }

    @Override
    public void run() {
        if (this.error != null) {
            this.parent.fragment.showBlockError(this.parent.participant);
            this.parent.checkBox.setChecked(false);
        }

        // The email is removed only after setChecked, so the listener that the revert triggers
        // still finds it in the set and starts no new request.
        this.parent.fragment.selectedParticipantIds.remove(this.parent.participant.getEmail());
    }

    final ParticipantShareCallback parent;
    final Exception error;
}
