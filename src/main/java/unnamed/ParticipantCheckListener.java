/*
 * Starts a block or unblock request for the participant stored in the tag of the check box that
 * changed.
 */
package unnamed;

import android.widget.CompoundButton;

import com.altarel.IMP.medialibrary.MediaShareParticipant;

class ParticipantCheckListener implements CompoundButton.OnCheckedChangeListener {
    ParticipantCheckListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MediaShareParticipant participant = (MediaShareParticipant)button.getTag();
        // The set holds the emails that have a request in flight. add returns false for a repeat,
        // so toggling again before the callback clears the email starts no second request.
        if (this.fragment.selectedParticipantIds.add(participant.getEmail())) {
            this.fragment.setParticipantBlocked(participant, button, checked);
        }

    }

    final SettingsFragment fragment;
}
